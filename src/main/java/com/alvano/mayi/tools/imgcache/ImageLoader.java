/*
 * Loads images for ImageViews through three levels: a synchronized in-memory map, files under the
 * app's cache directory, and the network. display records which URL each view (held weakly) should
 * show, serves a memory hit at once, and otherwise fetches on a new thread and posts the bitmap
 * back to the main thread. getBitmap does the lookup for both display and getBitmapHeight and
 * fills both caches as it goes; clearCache empties them.
 */
package com.alvano.mayi.tools.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.ViewBean;
import com.alvano.mayi.tools.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 图片加载：内存缓存 + 文件缓存（应用的缓存目录），后台下载，主线程显示
 */
public class ImageLoader {

	private Context context;

	/** 内存缓存 */
	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	/** 文件缓存目录 */
	private File cacheDir;

	/** 每个ImageView最后要显示的地址 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		// The application context is kept so the loader holds no activity, and getBitmapHeight
		// casts it to AntApplication.
		this.context = context.getApplicationContext();
		cacheDir = new File(context.getCacheDir(), "imgcache");
		cacheDir.mkdirs();
	}

	/**
	 * 按原图显示
	 */
	public void DisplayImage(String url, ImageView imageView) {
		display(url, imageView, 0, false);
	}

	/**
	 * 按宽度等比缩放后显示
	 */
	public void DisplayImage(String url, ImageView imageView, int width) {
		display(url, imageView, width, false);
	}

	/**
	 * 按宽度等比缩放后显示，并把控件的LinearLayout参数设为图片的宽高
	 */
	public void DisplayImageLin(String url, ImageView imageView, int width) {
		display(url, imageView, width, true);
	}

	/**
	 * 图片是否已缓存
	 */
	public boolean getPictures(String url) {
		// Checks only memory and disk, never the network, so it does not block on a download.
		return memoryCache.containsKey(url) || getFile(url).exists();
	}

	/**
	 * 读取图片，把它在屏幕宽度下的宽高保存到AntApplication（在后台线程调用）
	 */
	public void getBitmapHeight(String url) {
		Bitmap bitmap = getBitmap(url);
		if (bitmap != null) {
			int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			// Multiplying before dividing keeps integer precision: a 640 by 320 image on a
			// 1080-pixel screen gives 320 * 1080 / 640 = 540.
			int height = bitmap.getHeight() * screenWidth / bitmap.getWidth();
			((AntApplication) context).setViewBean(new ViewBean(screenWidth, height));
		}
	}

	/**
	 * 清空内存缓存和文件缓存
	 */
	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private void display(final String url, final ImageView imageView, final int width, final boolean lin) {
		// Recording the URL first makes the newest call for a view win, even when an older
		// download finishes later.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			show(bitmap, imageView, width, lin);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 控件已改为显示其他图片时不再显示
						if (url.equals(imageViews.get(imageView))) {
							show(bitmap, imageView, width, lin);
						}
					}
				});
			}
		}).start();
	}

	private void show(Bitmap bitmap, ImageView imageView, int width, boolean lin) {
		if (width > 0) {
			// Keeps the aspect ratio: a 400 by 300 bitmap at width 200 becomes 200 by 150; width 0
			// shows the bitmap unscaled.
			int height = bitmap.getHeight() * width / bitmap.getWidth();
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			if (lin) {
				// The cast requires the view's parent to be a LinearLayout, since the layout
				// params come from the parent.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
				params.width = width;
				params.height = height;
				imageView.setLayoutParams(params);
			}
		}
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * 依次从内存、文件、网络取图片，取不到时返回null
	 */
	private Bitmap getBitmap(String url) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		File file = getFile(url);
		if (!file.exists()) {
			try {
				byte[] data = HttpUtil.getBytes(url);
				// 先写临时文件再改名，同一图片同时下载时不会读到写了一半的文件
				File tmp = new File(cacheDir, file.getName() + "." + Thread.currentThread().getId());
				FileOutputStream out = new FileOutputStream(tmp);
				out.write(data);
				out.close();
				tmp.renameTo(file);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		// A file that fails to decode gives null and is not put into the memory cache.
		bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null) {
			memoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	private File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
