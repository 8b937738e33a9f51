/*
 * Builds the "me" tab: a profile header, a set of entry rows and a customer-service phone line,
 * and keeps them in step with login and city changes. onViewCreated reads the user from
 * AntApplication, the avatar URL and name from the "login_info" preferences, and the phone from
 * the first current-supports entry. It then wires click listeners that open other screens, call
 * the WeChat SDK through msgApi, or dial the phone. MyHandler is registered with the application
 * so other code can post messages that refresh the header, send an invite request or show a toast,
 * and it is unregistered in onDestroyView. The invite reply comes back through httpHandler, keyed
 * by request code.
 */
package com.alvano.mayi.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvano.mayi.R;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.CurrentSupportsBean;
import com.alvano.mayi.bean.UserBean;
import com.alvano.mayi.tools.Constants;
import com.alvano.mayi.tools.DownLoadImage;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.WXShareTool;
import com.alvano.mayi.ui.CircleImageView;
import com.alvano.mayi.view.CommonAddressView;
import com.alvano.mayi.view.PreferentialEnvelopeView;
import com.alvano.mayi.view.RegisterView;
import com.alvano.mayi.view.ShareFriendView;
import com.alvano.mayi.view.SplashyView;
import com.alvano.mayi.view.TellFriendView;
import com.tencent.mm.sdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import org.json.JSONObject;

public class MeFragment extends Fragment {

    private View root;

    private ImageView img;
    private TextView tv_me_name;
    private UserBean userBean;
    private AntApplication application;
    /**
     * Registered with AntApplication in onViewCreated and cleared in onDestroyView; messages
     * posted to it drive header refreshes and the invite request.
     */
    private MyHandler handler;
    // 表示分享
    private static final int GET_SHARE = 1;
    // 表示邀请
    private static final int INVITE = 2;

    /**
     * Name of the preferences file from which the request token is read under the TOKEN key when
     * the invite is sent.
     */
    private final String ANT_NAME = "ant";
    private final String TOKEN = "token";
    private SharedPreferences appPrefs = null;

    private String login_id;
    private TextView wx_name;
    private IWXAPI msgApi;
    /**
     * Customer-service number shown in ph_number and dialled from the confirm dialog; set in
     * onViewCreated and refreshed in onResume.
     */
    private String phone;
    private TextView ph_number;

    /**
     * The int passed to succeed is the request code given to HttpConnectionUtils, so GET_SHARE and
     * INVITE pick the branch and any other code is ignored.
     */
    private Handler httpHandler = new HttpHandler(getActivity()) {

        @Override
        protected void succeed(JSONObject jObject, int number) {
            super.succeed(jObject, number);
            switch (number) {
                case GET_SHARE:
                    try {
                        // getString throws when the key is absent, which the catch below absorbs;
                        // a JSON null or the literal text "null" skips the download.
                        String image = jObject.getString("image");
                        if (image != null && !"null".equals(image)) {
                            // strip the query string from the image URL
                            if (image.lastIndexOf("?") != -1) {
                                // Cuts at the last '?', e.g. "a.png?v=2" becomes "a.png"; a URL
                                // without '?' is used unchanged.
                                image = image.substring(0, image.lastIndexOf("?"));
                            }
                            DownLoadImage.downLoad(image,new DownLoadImage.LoadImageCallback() {
                                @Override
                                public void loadImage(byte[] result) {
                                    // The downloaded bytes are decoded into a bitmap and handed to
                                    // WXShareTool together with GET_SHARE.
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                                    WXShareTool.shareImage(MeFragment.this.getActivity(), bitmap,
                                            GET_SHARE);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any failure while parsing the reply or starting the download is only
                        // logged, and the user sees nothing.
                        e.printStackTrace();
                    }

                    break;
                case INVITE:
                    // Only a toast is shown on a successful invite; the reply body is not read.
                    Toast.makeText(MeFragment.this.getActivity(), "成功告诉好友", Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateAndSetupView(inflater, container, savedInstanceState, R.layout.me_layout);
    }

    private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState, int layoutResourceId) {
        // Inflated without attaching, so the container only supplies layout params; root is kept
        // in a field because onViewCreated finds every child through it.
        root = inflater.inflate(layoutResourceId, container, false);
        ViewGroup parent = (ViewGroup) root.getParent();
        // A view that still has a parent cannot be handed to the fragment manager, so it is
        // detached first.
        if (parent != null) {
            parent.removeView(root);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The client is created and registered with the app id here, before any click handler can
        // call isWXAppInstalled or sendReq on it.
        msgApi = WXAPIFactory.createWXAPI(getActivity(),
                Constants.APP_ID, false);
        msgApi.registerApp(Constants.APP_ID);

        // application must be set here because onResume and onDestroyView both read it without a
        // null check.
        application = (AntApplication) getActivity().getApplication();
        userBean = application.getUserBean();

        // Handing the handler to the application lets code outside this fragment update the header
        // or trigger the invite request.
        handler = new MyHandler();
        application.setMeHandler(handler);

        appPrefs = getActivity().getSharedPreferences(ANT_NAME,
                Context.MODE_PRIVATE);

        img = (CircleImageView) root.findViewById(R.id.circle_pic);
        tv_me_name = (TextView) root.findViewById(R.id.tv_me_name);
        wx_name = (TextView) root.findViewById(R.id.wx_name);
        ph_number = (TextView) root.findViewById(R.id.phone_number);
        List<CurrentSupportsBean> currentSupportsBean = application
                .getCurrentSupportsBeans();
        // The first entry's phone wins; with a null or empty list the fixed fallback number is
        // shown, and onResume only overwrites it when a list is present.
        if (currentSupportsBean != null && !currentSupportsBean.isEmpty()) {
            phone = currentSupportsBean.get(0).getPhone();
        } else {
            phone = "400-000-0000";
        }
        ph_number.setText(phone);

        SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences("login_info", Context.MODE_PRIVATE);
        // When an avatar URL is stored, it is downloaded and the bitmap is set on the header image
        // in the callback.
        String wxtx = sharedPreferences.getString("login_image", null);
        if (wxtx != null) {
            DownLoadImage.downLoad(wxtx,new DownLoadImage.LoadImageCallback() {
                @Override
                public void loadImage(byte[] result) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                    img.setImageBitmap(bitmap);
                }
            });
        }

        // The header shows the phone only when it is non-null and not the text "null"; otherwise
        // the layout's own text stays.
        if (userBean != null && userBean.getPhone() != null
                && !"null".equals(userBean.getPhone())) {
            tv_me_name.setText(userBean.getPhone());
        }

        String wxname = sharedPreferences.getString("login_name", null);
        if (wxname != null) {
            wx_name.setVisibility(View.VISIBLE);
            wx_name.setText(wxname);
        }

        tv_me_name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The user is re-read at click time because login may have changed since the view
                // was built; RegisterView opens when there is no user or its phone is null, empty
                // or "null", and the click does nothing otherwise.
                userBean = application.getUserBean();
                if (userBean != null) {
                    if (userBean.getPhone() == null
                            || "".equals(userBean.getPhone())
                            || "null".equals(userBean.getPhone())) {
                        Intent intent = new Intent(getActivity(),
                                RegisterView.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(getActivity(), RegisterView.class);
                    startActivity(intent);
                }

            }
        });

        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same rule as the name label, so tapping the avatar also leads an unregistered
                // user to RegisterView.
                userBean = application.getUserBean();
                if (userBean != null) {
                    if (userBean.getPhone() == null
                            || "".equals(userBean.getPhone())
                            || "null".equals(userBean.getPhone())) {
                        Intent intent = new Intent(getActivity(),
                                RegisterView.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(getActivity(), RegisterView.class);
                    startActivity(intent);
                }
            }
        });

        // The share, tell, address and envelope rows each just open their screen without passing
        // any extras.
        RelativeLayout share = (RelativeLayout) root
                .findViewById(R.id.share_friend);
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), ShareFriendView.class);
                startActivity(intent);
            }
        });

        RelativeLayout tell = (RelativeLayout) root
                .findViewById(R.id.tell_friend);
        tell.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), TellFriendView.class);
                startActivity(intent);
            }
        });

        RelativeLayout address = (RelativeLayout) root
                .findViewById(R.id.address);
        address.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(),
                        CommonAddressView.class);
                startActivity(intent);
            }
        });

        RelativeLayout envelope = (RelativeLayout) root
                .findViewById(R.id.envelope);
        envelope.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        PreferentialEnvelopeView.class);
                startActivity(intent);
            }
        });

        RelativeLayout weiChat = (RelativeLayout) root
                .findViewById(R.id.wei_chat);
        weiChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order, first whether the app is installed and then whether it
                // supports the API, each failing case ending in a toast; only when both pass is a
                // request sent.
                if (!msgApi.isWXAppInstalled()) {
                    Toast.makeText(getActivity(), "抱歉，您还没有安装微信",
                            Toast.LENGTH_LONG).show();
                } else if (!msgApi.isWXAppSupportAPI()) {
                    Toast.makeText(getActivity(), "抱歉，您的微信版本不支持",
                            Toast.LENGTH_LONG).show();
                } else {

                    SharedPreferences sharedPreferences = getActivity()
                            .getSharedPreferences("login_info",
                                    Context.MODE_PRIVATE);
                    // A stored login_id is the only test of being logged in here.
                    login_id = sharedPreferences.getString("login_id", null);
                    // logged in: open the official account profile, otherwise request authorization
                    if (login_id != null) {
                        JumpToBizProfile.Req req = new JumpToBizProfile.Req();
                        req.profileType = 0;
                        req.checkArgs();
                        req.toUserName = "YOUR_WX_BIZ_USERNAME";
                        req.extMsg = "extMsg";
                        msgApi.sendReq(req);
                    } else {
                        // With no login_id an authorization request for the user-info scope is
                        // sent; the state string is returned with the authorization response.
                        SendAuth.Req sreq = new SendAuth.Req();
                        sreq.scope = "snsapi_userinfo";
                        sreq.state = "wechat_sdk_demo_test";
                        msgApi.sendReq(sreq);
                    }

                }
            }
        });

        RelativeLayout customer = (RelativeLayout) root
                .findViewById(R.id.custom);
        customer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The message and the dial both use phone as it is at click time, so a number
                // refreshed in onResume is the one offered.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setMessage("是否拨打" + phone + "号码");

                builder.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // ACTION_CALL places the call directly rather than opening the
                                // dialer, e.g. phone "400-000-0000" gives the URI
                                // "tel:400-000-0000".
                                Intent intent = new Intent(
                                        Intent.ACTION_CALL, Uri
                                        .parse("tel:"
                                                + phone));
                                startActivity(intent);
                                // 隐式意图
                            }
                        });

                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            // Cancel only closes the dialog.
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });

                // The dialog cannot be dismissed by back or an outside tap; the user must pick
                // confirm or cancel.
                builder.setCancelable(false);
                builder.show();
            }

        });

    }

    @Override
    public void onDestroyView() {
        // 视图销毁后应用不再持有本页的handler
        application.setMeHandler(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 选择城市后（MainActivity.onActivityResult）客服电话随当前城市更新
        List<CurrentSupportsBean> currentSupportsBean = application.getCurrentSupportsBeans();
        // A null or empty list keeps the current number, so the fallback set in onViewCreated
        // stays on screen.
        if (currentSupportsBean != null && !currentSupportsBean.isEmpty()) {
            phone = currentSupportsBean.get(0).getPhone();
            ph_number.setText(phone);
        }
    }

    /**
     * Created with no arguments on the UI thread in onViewCreated, so it runs on the main looper
     * and may touch views; msg.what selects the action.
     */
    public final class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // what 0 refreshes the header with the current user's phone from the application.
                UserBean userBean = application.getUserBean();
                tv_me_name.setText(userBean.getPhone());
            } else if (msg.what == 2) {

                // what 2 sends a PUT to the invite endpoint for SplashyView.uuid with the stored
                // token; the outcome arrives in httpHandler under INVITE.
                String url = "https://api.app.example/app/users/"
                        + SplashyView.uuid + "/invite";
                new HttpConnectionUtils(httpHandler, INVITE).put(url, null,
                        appPrefs.getString(TOKEN, null));

            } else if (msg.what == 3) {

                // what 3 carries "img" (avatar URL) and "name" in its bundle; each is applied only
                // when present, as on the startup path.
                Bundle b = msg.getData();
                String wxtx = b.getString("img");
                if (wxtx != null) {
                    DownLoadImage.downLoad(wxtx,new DownLoadImage.LoadImageCallback() {
                        @Override
                        public void loadImage(byte[] result) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                            img.setImageBitmap(bitmap);
                        }
                    });
                }
                String wxname = b.getString("name");
                if (wxname != null) {
                    wx_name.setVisibility(View.VISIBLE);
                    wx_name.setText(wxname);
                }
            } else if (msg.what == 4) {
                // what 4 only reports that sharing was cancelled.
                Toast.makeText(getActivity(), "取消分享", Toast.LENGTH_LONG).show();
            }
        }
    }
}
