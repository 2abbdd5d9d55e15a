// Stand-in for the Baidu OAuth SDK: grants a local access token at once.
package com.baidu.oauth;

import android.content.Context;

public class BaiduOAuth {
	public interface OAuthListener {
		void onException(String msg);
		void onComplete(BaiduOAuthResponse response);
		void onCancel();
	}

	public static class BaiduOAuthResponse {
		private final String accessToken;

		public BaiduOAuthResponse(String accessToken) {
			this.accessToken = accessToken;
		}

		public String getAccessToken() {
			return accessToken;
		}
	}

	/**
	 * Completes at once, whereas the SDK first shows a Baidu sign-in.
	 */
	public void startOAuth(Context context, String apiKey, String[] scopes, OAuthListener listener) {
		listener.onComplete(new BaiduOAuthResponse("pcs-" + Long.toHexString(System.currentTimeMillis())));
	}
}
