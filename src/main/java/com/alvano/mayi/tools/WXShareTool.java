/*
 * Both share methods wrap their content in a WXMediaMessage and pass it to send, which builds the
 * request and hands it to a WeChat API object made from Constants.APP_ID.
 */
package com.alvano.mayi.tools;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信分享；flag 0 分享到朋友圈，1 分享给好友
 */
public class WXShareTool {

	/**
	 * 分享网页
	 */
	public static void shareWebPage(Context context, String url, String title, String description, Bitmap thumb, int flag) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		msg.setThumbImage(thumb);
		send(context, "webpage", msg, flag);
	}

	/**
	 * 分享图片
	 */
	public static void shareImage(Context context, Bitmap image, int flag) {
		WXMediaMessage msg = new WXMediaMessage(new WXImageObject(image));
		send(context, "img", msg, flag);
	}

	private static void send(Context context, String type, WXMediaMessage msg, int flag) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The type prefix plus the current milliseconds gives each request its own transaction
		// string.
		req.transaction = type + System.currentTimeMillis();
		req.message = msg;
		// Only 0 selects the timeline; 1 or any other value shares to a chat session.
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		// A new API object is made on every share, and nothing is kept between calls.
		IWXAPI api = WXAPIFactory.createWXAPI(context, Constants.APP_ID);
		api.sendReq(req);
	}
}
