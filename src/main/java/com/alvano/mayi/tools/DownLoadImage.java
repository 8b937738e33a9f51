/*
 * Fetches a URL's bytes on a new thread through HttpUtil.getBytes, which also applies
 * HttpUtil.url's host rewrite.
 */
package com.alvano.mayi.tools;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Downloads a file on its own thread and hands its bytes to the callback on the main thread.
 * A failed download calls nothing.
 */
public class DownLoadImage {

	public interface LoadImageCallback {
		void loadImage(byte[] result);
	}

	public static void downLoad(final String url, final LoadImageCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final byte[] result = HttpUtil.getBytes(url);
					// Posting to the main looper lets the callback touch views; result holds the
					// whole body and is empty for an empty reply.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callback.loadImage(result);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
