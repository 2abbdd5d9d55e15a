/*
 * Wraps a cause together with an integer type code. The constructor is private, so instances come
 * only from the static factories, which use codes -1, 1–6, 9 and 16. AppExceptionHander maps the
 * code to a message and shows it through UIHelper.
 */
package com.velrerex.reader.app;

import android.content.Context;

import com.velrerex.reader.R;
import com.velrerex.reader.utils.UIHelper;

/** 服务器返回的错误，type 即 errorCode */
public class AppException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * handleMessage reads this code to choose the message.
	 */
	public int type;

	private AppException(int type, Exception e) {
		super(e);
		this.type = type;
	}

	public static AppException connFailed(Exception e) { return new AppException(-1, e); }
	public static AppException deviceAuthFailed(Exception e) { return new AppException(1, e); }
	public static AppException userAuthFailed(Exception e) { return new AppException(2, e); }
	public static AppException sessionExpired(Exception e) { return new AppException(3, e); }
	public static AppException requestFailed(Exception e) { return new AppException(4, e); }
	public static AppException unknownServer(Exception e) { return new AppException(5, e); }
	public static AppException paramError(Exception e) { return new AppException(6, e); }
	public static AppException noID(Exception e) { return new AppException(9, e); }
	public static AppException noData(Exception e) { return new AppException(16, e); }

	public static class AppExceptionHander {
		/** flag 1: 首次加载，0: 加载更多 */
		public void handleMessage(Context ctx, AppException e, int flag) {
			String msg;
			switch (e.type) {
			case 1:
				msg = "设备认证失败";
				break;
			case 2:
				msg = "用户登录验证失败，请重新登录";
				break;
			case 3:
				msg = ctx.getString(R.string.session_expired);
				break;
			case 4:
				msg = "请求认证失败";
				break;
			case 5:
				msg = "未知的服务器";
				break;
			case 6:
				msg = "请求参数错误";
				break;
			case 9:
			case 16:
				// Codes 9 and 16 both mean nothing was returned. When loading more (flag 0) the
				// user is told everything is loaded; otherwise the user is told there is no data.
				msg = flag == 0 ? "已经全部加载完毕" : "暂无相关数据";
				break;
			// -1 and any code not listed fall through to the socket error string.
			default:
				msg = ctx.getString(R.string.socket_exception_error);
				break;
			}
			UIHelper.showFriendlyMsg(ctx, msg);
		}
	}
}
