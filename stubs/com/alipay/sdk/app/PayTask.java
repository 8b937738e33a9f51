// Stand-in for the Alipay SDK (com.alipay.sdk.app): the payment is not made (resultStatus 6001, the
// user cancelled) unless a test has called setPaid(true), then resultStatus 9000. The answer has
// the form resultStatus={..};memo={..};result={..}.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static boolean paid;

	/** For tests only: whether a payment is made from now on. Unpaid until a test says otherwise. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public PayTask(Activity activity) {
	}

	/** Called off the main thread; answers at once. */
	public String pay(String payInfo) {
		if (paid) {
			return "resultStatus={9000};memo={};result={" + payInfo + "}";
		}
		return "resultStatus={6001};memo={};result={}";
	}
}
