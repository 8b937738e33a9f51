/*
 * Pulls only the resultStatus value out of a semicolon-separated payment result; memo and result
 * parts are skipped, and resultStatus stays null when no part matches.
 */
package com.alvano.mayi.bean;

/**
 * The result string of an Alipay payment, resultStatus={…};memo={…};result={…}.
 */
public class PayResultBean {

	private String resultStatus;
	
	public PayResultBean(String rawResult) {
		super();
		if (rawResult == null) {
			return;
		}
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus=")) {
				// Takes the text between the first "{" and the last "}", so "resultStatus={1234}"
				// yields "1234"; the part must hold both braces.
				resultStatus = part.substring(part.indexOf("{") + 1, part.lastIndexOf("}"));
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
