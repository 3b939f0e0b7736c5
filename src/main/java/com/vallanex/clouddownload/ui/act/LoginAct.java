/*
 * Signs the user in through WeChat, QQ or an account screen and stores the resulting session in
 * SPUtils. For WeChat, the button sends an auth request and onEventWeChatLogin receives the
 * returned code as a WeiXin event. It swaps the code for a token and then a profile, and hands the
 * profile to weChatLogin. QQ login gets its profile through BaseUiListener and feeds it to the
 * same weChatLogin. Both paths end in loginOK, which saves the user fields, posts a success Result
 * and forwards to the screen named by the launching intent's className extra. The EventBus
 * registration in initData is matched by the unregister in onDestroy.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.kongzue.dialog.v3.TipDialog;
import com.kongzue.dialog.v3.WaitDialog;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.model.MessageEvent;
import com.vallanex.clouddownload.model.WeChatInfo;
import com.vallanex.clouddownload.model.WeChatToken;
import com.vallanex.clouddownload.model.WeiXin;
import com.vallanex.clouddownload.model.YQUserLogin;
import com.vallanex.clouddownload.sync.BookmarkSyncManager;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.utils.APICommon;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.model.Result;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.LogcatHelper;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.ToastUtil;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LoginAct extends BaseActivity {
    private IWXAPI api;
    @BindView(R.id.btn_wechat_login)
    ImageView btn_wechat_login;
    @BindView(R.id.iv_acc_login)
    ImageView iv_acc_login;
    @BindView(R.id.iv_qq_login)
    ImageView iv_qq_login;
    @BindView(R.id.elect_tv)
    TextView elect_tv;
    @BindView(R.id.iv_head)
    ImageView iv_head;
    @BindView(R.id.ac_test_login_tv)
    TextView ac_test_login_tv;
    String initTestLogin;

    TimerTask task;
    Timer timer;

    /**
     * mQQTencent and mBaseUiListener are only created in initView when the QQ button is shown;
     * otherwise they stay null. The QQ click handler and onActivityResult both use them.
     */
    Tencent mQQTencent;
    private UserInfo mUserInfo;
    BaseUiListener mBaseUiListener;

    /**
     * Forwards to the activity named in the className extra, reusing the launching intent so its
     * other extras, vip_card_data included, travel along. The className extra is removed first so
     * the forwarded intent no longer carries it. A name equal to this class is skipped, so the
     * login screen never relaunches itself. In every case this screen finishes, even when the
     * class is unknown and only a stack trace is printed.
     */
    private void startActivity() {
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("className") != null) {
            String className = getIntent().getExtras().getString("className");
            getIntent().removeExtra("className");
            if (className != null && !className.equals(getClass().getName())) {
                try {
                    ComponentName component = new ComponentName(this, Class.forName(className));
                    final Intent intent = getIntent().setComponent(component);
                    String vip_card_data = intent.getStringExtra("vip_card_data");
                    if (StringUtils.isNotBlank(vip_card_data)) {
                        intent.putExtra("vip_card_data", vip_card_data);
                    }
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        finish();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Without this registration neither onEventWeChatLogin nor loginOK receives anything from
        // the bus.
        EventBus.getDefault().register(this);

        // Creates the WeChat API handle used by the WeChat button and registers the app id with it
        // before any sendReq call.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    public void initView() {
        // The QQ button is shown only when a navigation value is stored; a blank value or the
        // literal text "null" hides it and skips creating the QQ instance.
        String data = SPUtils.getData("NAVIGATION_KEY");
        if (StringUtils.isBlank(data) || data.equals("null")) {
            findViewById(R.id.iv_qq_login).setVisibility(View.GONE);
        } else {
            findViewById(R.id.iv_qq_login).setVisibility(View.VISIBLE);
            //QQ登录配置
            try {
                // A creation failure is only logged and the screen carries on.
                mQQTencent = Tencent.createInstance("YOUR_QQ_APP_ID", LoginAct.this, "com.vallanex.clouddownload.fileProvider");
            } catch (Exception e) {
                Log.w("Lxh", "QQ 登录异常error: " + e.getMessage());
            }
            // Marks permission as granted to the QQ SDK before any login call is made.
            Tencent.setIsPermissionGranted(true);
            mBaseUiListener = new BaseUiListener();
        }

        // The test-login label is visible only when a non-blank initTestLogin value is stored.
        initTestLogin = SPUtils.getData("initTestLogin");
        if (StringUtils.isBlank(initTestLogin)) {
            ac_test_login_tv.setVisibility(View.GONE);
        } else {
            ac_test_login_tv.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void initListen() {
        btn_wechat_login.setOnClickListener(v -> {
            // Without the WeChat client installed, a toast is shown and no request is sent.
            if (!api.isWXAppInstalled()) {
                ToastUtil.showToast(this, "未安装微信，无法使用微信登录");
                return;
            }
            // Asks for the snsapi_userinfo scope, which the later profile request in
            // onEventWeChatLogin uses. The returned code is handled by onEventWeChatLogin when it
            // arrives as a WeiXin event.
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "test";
            api.sendReq(req);
        });

        iv_qq_login.setOnClickListener(v -> {
            // Any exception thrown while starting QQ login is only printed. The outcome arrives
            // later in mBaseUiListener, through onActivityResult.
            try {
                HashMap<String, Object> params = new HashMap<>();
                params.put(Constants.KEY_RESTORE_LANDSCAPE, true);                //是否支持横屏
                params.put(Constants.KEY_SCOPE, "all");                           //要求的权限
                params.put(Constants.KEY_QRCODE, false);                          //是否支持二维码登录
                params.put(Constants.KEY_ENABLE_SHOW_DOWNLOAD_URL, false);        //是否显示下载链接
                mQQTencent.login(this, mBaseUiListener, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        iv_acc_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccLoginAct.startAct(LoginAct.this);
            }
        });

        elect_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AccHelperAct.class);
            }
        });
    }

    @Override
    public void processLogic() {

    }

    /**
     * Makes two chained POSTs. First the WeChat code is exchanged for an access token and openid;
     * on errcode 0 those are used to fetch the user profile. A non-zero errcode shows the
     * service's errmsg instead. The wait dialog is closed in onError, in onFinished or when
     * parsing fails. Only a profile with a non-blank openid goes on to weChatLogin, after its
     * avatar is loaded into iv_head.
     */
    @Subscribe
    public void onEventWeChatLogin(WeiXin weiXin) {
        TipDialog waitDialog = WaitDialog.show(this, "登录中...");
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                + "YOUR_WECHAT_APP_ID"
                + "&secret=" + "YOUR_WECHAT_APP_SECRET" + "&code="
                + weiXin.getCode() + "&grant_type=authorization_code";
        RequestParams params = new RequestParams(url);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    Log.w("Lxh", "onSuccess: 微信返回值");
                    WeChatToken weChatToken = DataParseTools.gson.fromJson(result, WeChatToken.class);
                    // Any errcode other than 0 skips the profile request.
                    if (weChatToken.getErrcode() == 0) {
                        final String url = "https://api.weixin.qq.com/sns/userinfo?access_token="
                                + weChatToken.getAccess_token() + "&openid="
                                + weChatToken.getOpenid();
                        RequestParams params = new RequestParams(url);
                        x.http().post(params, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    Log.w("Lxh", "onSuccess: 获取用户信息---->" + result);
                                    WeChatInfo weChatInfo = DataParseTools.gson.fromJson(result, WeChatInfo.class);
                                    Glide.with(LoginAct.this).load(weChatInfo.getHeadimgurl()).into(iv_head);
                                    if (!StringUtils.isBlank(weChatInfo.getOpenid())) {
                                        waitDialog.doDismiss();
                                        weChatLogin(weChatInfo);
                                    } else {
                                        ToastUtil.showToast(LoginAct.this, "登录失败");
                                    }
                                } catch (Exception ex) {
                                    // Errors in the profile stage are tagged "1" and errors in the
                                    // token stage "2", so the toast shows which stage failed; both
                                    // are also logged through LogcatHelper.
                                    ToastUtil.showToast(LoginAct.this, "连接异常1" + ex.getMessage());
                                    LogcatHelper.getInstance().log(ex);
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                if (waitDialog != null && waitDialog.isShow) {
                                    waitDialog.doDismiss();
                                }
                                ToastUtil.showToast(LoginAct.this, "网络错误");
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException cex) {
                            }

                            @Override
                            public void onFinished() {
                                if (waitDialog != null && waitDialog.isShow) {
                                    waitDialog.doDismiss();
                                }
                            }
                        });
                    } else {
                        ToastUtil.showToast(LoginAct.this, "" + weChatToken.getErrmsg());
                    }
                } catch (Exception e) {
                    if (waitDialog != null && waitDialog.isShow) {
                        waitDialog.doDismiss();
                    }
                    ToastUtil.showToast(LoginAct.this, "连接异常2" + e.getMessage());
                    LogcatHelper.getInstance().log(e);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (waitDialog != null && waitDialog.isShow) {
                    waitDialog.doDismiss();
                }
                ToastUtil.showToast(LoginAct.this, "网络错误");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
                if (waitDialog != null && waitDialog.isShow) {
                    waitDialog.doDismiss();
                }
            }
        });
    }

    /**
     * Sends the profile to the app's login endpoint: openid as username, avatar URL as remark,
     * nickname as remark1, unionid as password, plus the stored userid from SPUtils. The raw
     * result is wrapped as an acc_login MessageEvent and passed straight to loginOK, not over
     * EventBus.
     */
    private void weChatLogin(WeChatInfo weChatInfo) {
        String url = APICommon.USER_LOGIN;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("username", weChatInfo.getOpenid());
        params.addBodyParameter("remark", weChatInfo.getHeadimgurl());
        params.addBodyParameter("remark1", weChatInfo.getNickname());
        params.addBodyParameter("password", weChatInfo.getUnionid());
        params.addBodyParameter("userid", SPUtils.getSingleValue());

        NetWorkHelper.getInstance().requestByXutilsNotCheckResult(this, params, false, result -> {
            loginOK(new MessageEvent("acc_login", result));
        });
    }

    /**
     * Reached directly from weChatLogin and also from any acc_login MessageEvent posted on
     * EventBus, delivered on the main thread; other message names are ignored. A successful Result
     * is parsed into YQUserLogin and its fields are written to SPUtils, with loginStatus set to
     * "1". If the parse yields null, nothing is stored and no message is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loginOK(MessageEvent event) {
        if (!event.getMessage().equals("acc_login")) {
            return;
        }

        Result result = (Result) event.getObj();
        if (result.isSuccess()) {
            YQUserLogin yqUserLogin = new Gson().fromJson(result.getData(), YQUserLogin.class);
            if (yqUserLogin != null) {
                SPUtils.putData("loginStatus", "1");
                SPUtils.putData("username", yqUserLogin.getUsername());
                SPUtils.putData("head_img", yqUserLogin.getRemark());
                SPUtils.putData("name", yqUserLogin.getRemark1());
                // Only the text before the first underscore of remark2 is stored, so "a1_b2" is
                // saved as "a1"; a value without "_" is saved whole. Bookmarks are pulled and
                // merged only when this value is present.
                String acc_data = yqUserLogin.getRemark2();
                if (StringUtils.isNotBlank(acc_data)) {
                    SPUtils.putData("acc_data", acc_data.split("_")[0]);
                    BookmarkSyncManager.pullAndMerge();
                }
                // Broadcasts a Result carrying the success text so other subscribers can react to
                // the completed login.
                Result messageEvent = new Result();
                messageEvent.setData("登录成功");
                EventBus.getDefault().post(messageEvent);
                ToastUtil.showToast(this, "登录成功");
                finish();
                // Hands over to the className target, if the launching intent named one.
                startActivity();
            }
        } else {
            ToastUtil.showToast(this, "登录失败");
        }
    }

    /**
     * Handles the QQ authorisation result. onComplete copies the openid, access token and expiry
     * into the Tencent instance, then requests the QQ profile with that token. The profile is
     * mapped into a WeChatInfo with the openid as both openid and unionid, so weChatLogin receives
     * the same value for username and password. The QQ thumbnail becomes the avatar. A missing
     * JSON key shows an authorisation failure, while failures in the profile request are only
     * logged.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            Toast.makeText(LoginAct.this, "授权成功", Toast.LENGTH_SHORT).show();
            JSONObject jsonObject = (JSONObject) o;
            try {
                String openID = jsonObject.getString("openid");
                String accessToken = jsonObject.getString("access_token");
                String expires = jsonObject.getString("expires_in");

                mQQTencent.setOpenId(openID);
                mQQTencent.setAccessToken(accessToken, expires);
                QQToken qqToken = mQQTencent.getQQToken();
                mUserInfo = new UserInfo(getApplicationContext(), qqToken);

                mUserInfo.getUserInfo(new IUiListener() {
                    @Override
                    public void onComplete(Object userInfoResponse) {
                        JSONObject jsonObject = (JSONObject) userInfoResponse;
                        try {
                            WeChatInfo wechatUserInfo = new WeChatInfo();
                            String nickName = jsonObject.getString("nickname");
                            String gender = jsonObject.getString("gender");
                            String thumbHead = jsonObject.getString("figureurl_qq_2");
                            wechatUserInfo.setNickname(nickName);
                            wechatUserInfo.setHeadimgurl(thumbHead);
                            wechatUserInfo.setSex(gender);
                            wechatUserInfo.setOpenid(openID);
                            wechatUserInfo.setUnionid(openID);
                            weChatLogin(wechatUserInfo);
                            Glide.with(LoginAct.this).load(thumbHead).into(iv_head);
                        } catch (Exception e) {
                            Log.e("lxh", "授权失败");
                        }
                    }

                    @Override
                    public void onError(UiError uiError) {
                        Log.e("lxh", "用户消息获取失败");
                    }

                    @Override
                    public void onCancel() {
                        Log.e("lxh", "用户消息获取取消");
                    }

                    @Override
                    public void onWarning(int i) {

                    }
                });
            } catch (Exception e) {
                Toast.makeText(LoginAct.this, "授权失败", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onError(UiError uiError) {
            Toast.makeText(LoginAct.this, "授权失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(LoginAct.this, "取消授权", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onWarning(int i) {

        }
    }

    /**
     * The QQ SDK delivers its login result through the activity result, so this forwarding is what
     * reaches mBaseUiListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, mBaseUiListener);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getWeChatUserInfo(WeChatToken weChatToken) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops bus events from reaching this activity once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getContentId() {
        return R.layout.activity_login;
    }
}
