/*
 * Finishes WeChat login and share round trips: the WeChat SDK delivers its result to this
 * activity, and the activity either completes a login or reports the share outcome, then closes
 * itself. For a login, the authorization code is exchanged on a worker thread for an access token
 * and openid. The user's profile is then fetched and stored in the "login_info" preferences, and
 * the main handler held by AntApplication is notified. For a share, the outcome goes to the share
 * handler that AntApplication holds, and that handler is cleared afterwards.
 */
package com.alvano.mayi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alvano.mayi.R;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.tools.Constants;
import com.alvano.mayi.tools.HttpUtil;
import com.alvano.mayi.view.MainActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private MainActivity.MyMainHandler handler;
    private AntApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app must be registered before handleIntent so the SDK can check and parse the
        // incoming intent and call onReq or onResp on this activity.
        api=WXAPIFactory.createWXAPI(this,Constants.APP_ID,false);
        api.registerApp(Constants.APP_ID);
        api.handleIntent(this.getIntent(),this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later getIntent calls in step with the response being
        // handled now.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        Message msg;
        // Stored in the field because the login thread in AccessToken reads and overwrites the
        // same field.
        application=(AntApplication)getApplication();
        switch(baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // type 1 is the response to a login (SendAuth) request
                if(baseResp.getType() == 1)
                {

                    Bundle bundle=new Bundle();
                    // The generic response is copied into a bundle and rebuilt as SendAuth.Resp,
                    // because only that subclass exposes the authorization code.
                    baseResp.toBundle(bundle);
                    SendAuth.Resp resp= new SendAuth.Resp(bundle);
                    AccessToken(resp.code);
                }else{
                    Handler shareHandler= application.getShareHandler();
                    if(shareHandler!=null){
                        msg=new Message();
                        msg.what=2;
                        // handleMessage runs the handler's code directly on this thread instead of
                        // queuing the message.
                        shareHandler.handleMessage(msg);
                    }
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(this,getResources().getString(R.string.share_refuse),Toast.LENGTH_LONG).show();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Handler shareHandler=application.getShareHandler();
                if(shareHandler!=null){
                    msg=new Message();
                    msg.what=4;
                    shareHandler.handleMessage(msg);
                }
                break;
        }
        // Runs for every error code, including ones no case matches, so a share handler never
        // outlives one response; the login thread started above keeps running after finish.
        application.setShareHandler(null);
        finish();
    }

    //获取openid accessToken值用于后期操作
    public void AccessToken(final String CODE){

        // Both HTTP calls and the preference writes run off the main thread; this method returns
        // right after starting the thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String login_type="2";
                    String path = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + Constants.APP_ID +
                            "&secret=" + Constants.APP_Secret + "&code=" + CODE + "&grant_type=authorization_code";
                String tokenResult = HttpUtil.doGet(path);

                try {
                    // A failed request, a reply that isn't JSON or any missing field throws here
                    // or in the getString calls below, which skips saving and notifying.
                    JSONObject jsonObject = new JSONObject(tokenResult);
                    String OPENID = jsonObject.getString("openid");
                    String ACCESS_TOKEN = jsonObject.getString("access_token");
                    String userInfoPath = "https://api.weixin.qq.com/sns/userinfo?access_token=" + ACCESS_TOKEN + "&openid=" + OPENID;
                    String userInfoResult = HttpUtil.doGet(userInfoPath);
                    JSONObject userInfo = new JSONObject(userInfoResult);
                    String login_name = userInfo.getString("nickname");
                    final String login_image = userInfo.getString("headimgurl");
                    final String login_id = userInfo.getString("openid");
                    final String union_id = userInfo.getString("unionid");
                    String sex = userInfo.getString("sex");
                    String login_sex;
                    // WeChat's sex value is remapped: "1" is stored as "0", "2" as "1", and
                    // anything else as the literal string "null".
                    switch(sex){
                        case "1":
                            login_sex="0";
                            break;
                        case "2":
                            login_sex="1";
                            break;
                        default:
                            login_sex="null";
                            break;
                    }

                    SharedPreferences sharedPreferences = getSharedPreferences("login_info", MODE_PRIVATE);
                    SharedPreferences.Editor sEditor = sharedPreferences.edit();
                    sEditor.putString("login_name", login_name);
                    sEditor.putString("login_image", login_image);
                    sEditor.putString("login_id", login_id);
                    sEditor.putString("login_type",login_type);
                    sEditor.putString("login_sex", login_sex);
                    sEditor.putString("union_id",union_id);
                    // apply writes asynchronously, so readers of "login_info" in this process see
                    // the new values at once, while disk persistence may lag.
                    sEditor.apply();
                    application=(AntApplication) getApplication();
                    handler=application.getMainHandler();
                    if(handler!=null) {
                        Message msg = new Message();
                        msg.what = 0;
                        // Unlike the share path, the message is queued with sendMessage, so the
                        // main handler processes it on its own looper thread.
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // 没有取到授权信息（回复出错、缺字段或请求失败）：告诉用户
                    e.printStackTrace();
                    // The toast is posted to the UI thread because this catch runs on the worker
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.share_refuse), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

}
