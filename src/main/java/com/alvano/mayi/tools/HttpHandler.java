/*
 * Routes request replies to the UI thread: bound to the main looper, handleMessage runs there
 * whatever thread sent the message, and subclasses override succeed to act on each reply.
 */
package com.alvano.mayi.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

/**
 * Receives the replies of HttpConnectionUtils on the main thread and hands each to succeed with
 * the number of its request.
 */
public class HttpHandler<T extends Context> extends Handler {

	/**
	 * The screen may be null: the fragments build their handler before they are attached.
	 */
	public HttpHandler(T context) {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		// The cast holds for every message HttpConnectionUtils sends, since it only ever sends a
		// JSONObject.
		succeed((JSONObject) msg.obj, msg.what);
	}

	/**
	 * 请求成功，json为返回的JSON对象，number为请求编号
	 */
	protected void succeed(JSONObject json, int number) {

	}
}
