// Stand-in for the Alipay SDK's PayTask: answers unpaid; paid only after a test's setPaid(true), then tells the stand-in server the order is paid.
package com.alipay.sdk.app;

import android.app.Activity;

import com.velrerex.server.BookServer;

public class PayTask {

	private static boolean paid = false;

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public PayTask(Activity activity) {
	}

	/**
	 * Unlike Alipay's PayTask, this shows no payment screen and answers at once from the static
	 * flag, which stays set across tests.
	 */
	public String pay(String payInfo) {
		if (!paid) {
			return "resultStatus={6001};memo={用户中途取消};result={}";
		}
		int i = payInfo.indexOf("out_trade_no=\"") + 14;
		if (i < 14 || !BookServer.markPaid(payInfo.substring(i, payInfo.indexOf('"', i)))) {
			return "resultStatus={4000};memo={订单支付失败};result={}";
		}
		return "resultStatus={9000};memo={};result={" + payInfo + "&success=\"true\"}";
	}
}
