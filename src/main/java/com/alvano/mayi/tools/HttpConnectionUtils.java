/*
 * Runs HTTP requests for a screen: the four public verbs all go through request, which opens a
 * connection on a new thread and sends the parsed reply to the handler given at construction.
 * Every request from one instance carries the same number, so a screen uses one instance per
 * number to tell its kinds of reply apart.
 */
package com.alvano.mayi.tools;

import android.os.Handler;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request on its own thread. The JSON object of the reply goes to the handler as a
 * Message whose what is the number given here; a request that fails, or whose reply is not a
 * JSON object, sends nothing.
 */
public class HttpConnectionUtils {

	private Handler handler;

	private int number;

	public HttpConnectionUtils(Handler handler, int number) {
		this.handler = handler;
		this.number = number;
	}

	public void get(String url, String token) {
		request("GET", url, null, token);
	}

	public void post(String url, HttpEntity entity, String token) {
		request("POST", url, entity, token);
	}

	public void put(String url, HttpEntity entity, String token) {
		request("PUT", url, entity, token);
	}

	public void delete(String url, String token) {
		request("DELETE", url, null, token);
	}

	private void request(final String method, final String url, final HttpEntity entity, final String token) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(HttpUtil.url(url)).openConnection();
					conn.setRequestMethod(method);
					if (token != null) {
						conn.setRequestProperty("X-XSRF-TOKEN", token);
					}
					// Headers must be set before getOutputStream opens the connection, and
					// setDoOutput must come before it; GET and DELETE pass no entity and skip this
					// block.
					if (entity != null) {
						if (entity.getContentType() != null) {
							conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
						}
						conn.setDoOutput(true);
						OutputStream out = conn.getOutputStream();
						entity.writeTo(out);
						out.close();
					}
					// HttpUtil.read disconnects afterwards; an error status makes getInputStream
					// throw IOException, so such a reply sends no message.
					String body = new String(HttpUtil.read(conn), "UTF-8");
					JSONObject json = new JSONObject(body);
					// obtainMessage puts number in what and the JSONObject in obj, the pair
					// HttpHandler.handleMessage reads.
					handler.sendMessage(handler.obtainMessage(number, json));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
