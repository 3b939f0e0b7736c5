/*
 * Shows VIP plans taken from a JSON map in the launching intent, lets the user pick a plan and a
 * payment channel, and asks PayHelper for an order. initData parses the map into three plan
 * entries and builds the grid. initListen wires the clicks and, after a short delay, marks the
 * first plan as selected. selectVipType holds the chosen plan name, which the hint text and both
 * order requests read. Results come back as mHandler messages and as EventBus MessageEvents, and a
 * success on either path leads to paySuccess.
 */
package com.vallanex.clouddownload.ui.act;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.baidu.mobstat.StatService;
import com.blankj.utilcode.util.ObjectUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.reflect.TypeToken;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.model.MessageEvent;
import com.vallanex.clouddownload.model.PayResult;
import com.vallanex.clouddownload.model.VipType;
import com.vallanex.clouddownload.ui.adapter.PayTypeAdapter;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.utils.MapUtils;
import com.vallanex.clouddownload.utils.PayHelper;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.clouddownload.utils.ThemeUtils;
import com.vallanex.download.model.Result;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.DialogUtils;
import com.vallanex.download.tool.ToastUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipTopupAct extends BaseActivity {

    private boolean bIsLoginOnVipAct=false;

    /**
     * Maps plan name to price string as parsed from the intent extra; changeHintTv reads the
     * yearly price from it again.
     */
    Map<String, String> cardMap;
    @BindView(R.id.ac_vip_zfb_iv)
    ImageView mZfbIv;
    @BindView(R.id.ac_vip_wx_iv)
    ImageView mWxIv;
    @BindView(R.id.ac_vip_wx_re)
    RelativeLayout mWxRe;
    @BindView(R.id.ac_vip_zfb_re)
    RelativeLayout mZfbRe;
    @BindView(R.id.button_pay)
    Button mTopUpBtn;
    @BindView(R.id.ac_vip_head)
    ImageView mHeadIv;
    @BindView(R.id.ac_vip_name)
    TextView mNameTv;
    @BindView(R.id.ac_vip_hint_vip_tv)
    TextView mHintTv;
    RecyclerView rvPayList;
    /**
     * Holds exactly three plan entries, created empty and filled by initData from the sorted card
     * map.
     */
    List<VipType> mData;
    List<LinearLayout> mVipTypeLins = new ArrayList<>();
    /**
     * Current plan name; it starts as the first plan and changes on each grid tap.
     */
    String selectVipType;
    private TimeCount time;
    private Button btnPositive;
    GridLayoutManager layoutManager;
    AlertDialog builder = null;

    @Override
    public boolean fitsSystemWindows() {
        return false;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread creating the activity, and it is
     * passed to both PayHelper order requests.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // what 0 carries an order Result: any code other than 200 shows a failure toast,
                // and success shows nothing here.
                case 0x000:
                    String code = String.valueOf(((Result) msg.obj).getCode());
                    if (!TextUtils.equals(code, "200")) {
                        ToastUtil.showToast(VipTopupAct.this, "下单失败");
                    }
                    break;
                case 1: {
                    // what 1 carries a String map, which is wrapped in PayResult to read its
                    // status.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);

                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        paySuccess();
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected int getContentId() {
        return R.layout.ac_new_pay;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        rvPayList = findViewById(R.id.rv_pay_type_list);
        EventBus.getDefault().register(this);
        String vipCardStr = getIntent().getStringExtra("vip_card_data");
        cardMap = DataParseTools.gson.fromJson(vipCardStr,new TypeToken<Map<String, String>>() {}.getType());
        mData = new ArrayList<VipType>();
        VipType vipType1 = new VipType();
        VipType vipType2 = new VipType();
        VipType vipType3 = new VipType();
        mData.add(vipType1);
        mData.add(vipType2);
        mData.add(vipType3);
        // Entries are walked in key order. Positions 0 to 2 set the name and price of the three
        // plans, and positions 3 to 5 set remark1 of plans 0 to 2 from the key alone. Any later
        // entries are ignored. For example, the fifth key becomes remark1 of the second plan.
        int index = 0;
        for (Map.Entry<String, String> ls : MapUtils.sortMapByKey(cardMap)) {
            if (index == 0 || index == 1 || index == 2) {
                mData.get(index).setName(ls.getKey());
                mData.get(index).setMoney(ls.getValue());
            } else if (index == 3 || index == 4 || index == 5) {
                mData.get(index - 3).setRemark1(ls.getKey());
            }
            index++;
        }
        // This default selection matches the first grid item that initListen highlights after its
        // delay.
        selectVipType = mData.get(0).getName();
        PayTypeAdapter payTypeAdapter = new PayTypeAdapter(mData, this);
        // Three columns place the three plans in one row.
        layoutManager = new GridLayoutManager(this, 3);
        rvPayList.setLayoutManager(layoutManager);
        rvPayList.setAdapter(payTypeAdapter);

        changeHintTv(selectVipType);

        payTypeAdapter.setOnItemClickListener((view, position) -> {
            // Every touchable view is treated as a plan item. Items whose name contains 永 keep
            // their item_vip_40 badge visible and all others hide it. Every item is then reset to
            // the unselected background and text color before the tapped one is highlighted.
            List<View> touchables = rvPayList.getTouchables();
            VipType vipType = mData.get(position);
            for (View childAt : touchables) {
                TextView itemVipName = childAt.findViewById(R.id.tv_vip_name);
                if (itemVipName.getText().toString().contains("永")) {
                    View view40 = childAt.findViewById(R.id.item_vip_40);
                    view40.setVisibility(View.VISIBLE);
                } else {
                    View view40 = childAt.findViewById(R.id.item_vip_40);
                    view40.setVisibility(View.GONE);
                }
                View unCheckBg = childAt.findViewById(R.id.item_vip_bg);
                unCheckBg.setBackground(getResources().getDrawable(R.drawable.bg_test));
                TextView unCheckView = childAt.findViewById(R.id.item_vip_hint);
                unCheckView.setTextColor(ThemeUtils.color(VipTopupAct.this, R.attr.textPrimary));
            }

            //已选中的类型
            View checkedBg = view.findViewById(R.id.item_vip_bg);
            checkedBg.setBackground(getResources().getDrawable(R.drawable.bg_test1));
            TextView checkView = view.findViewById(R.id.item_vip_hint);
            checkView.setTextColor(Color.parseColor("#ffffff"));

            // NumberFormat drops trailing zeros, so a price of "30.00" parses to 30.0 and the
            // button reads 立即支付30元.
            NumberFormat nf = NumberFormat.getInstance();
            mTopUpBtn.setText("立即支付" + nf.format(Float.valueOf(vipType.getMoney())) + "元");
            selectVipType = vipType.getName();
            changeHintTv(selectVipType);
        });

    }

    @Override
    public void initView() {
        setImgAndName();
    }

    @Override
    public void initListen() {
        // The 300 ms delay lets the RecyclerView lay out its first item. If position 0 still has
        // no view, the empty check skips the highlight, and the catch below absorbs any failure,
        // such as a non-numeric price.
        rvPayList.postDelayed(() -> {
            try {
                View view = layoutManager.findViewByPosition(0);
                if (!ObjectUtils.isEmpty(view)) {

                    //已选中的类型
                    View checkedBg = view.findViewById(R.id.item_vip_bg);
                    checkedBg.setBackground(getResources().getDrawable(R.drawable.bg_test1));
                    TextView checkView = view.findViewById(R.id.item_vip_hint);
                    checkView.setTextColor(Color.parseColor("#ffffff"));

                    View view40 = view.findViewById(R.id.item_vip_40);
                    view40.setVisibility(View.VISIBLE);

                    VipType vipType = mData.get(0);
                    if (!ObjectUtils.isEmpty(vipType)) {
                        NumberFormat nf = NumberFormat.getInstance();
                        mTopUpBtn.setText("立即支付" + nf.format(Float.valueOf(vipType.getMoney())) + "元");
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }, 300);

        findViewById(R.id.title_left_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chanceDialog();
            }
        });
        findViewById(R.id.ac_vip_xy_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VipTopupAct.this, HintWebAct.class));
            }
        });
        // The tags "y" and "n" record the chosen channel, and the pay button reads them later.
        mWxRe.setOnClickListener(view -> {
            mWxRe.setTag("y");
            mZfbRe.setTag("n");
            mWxIv.setImageResource(R.drawable.cm_blue_check_checked);
            mZfbIv.setImageResource(R.drawable.cm_blue_check_uncheck);
        });
        mZfbRe.setOnClickListener(view -> {
            mWxRe.setTag("n");
            mZfbRe.setTag("y");
            mZfbIv.setImageResource(R.drawable.cm_blue_check_checked);
            mWxIv.setImageResource(R.drawable.cm_blue_check_uncheck);
        });
        mTopUpBtn.setOnClickListener(view -> {
            // The channel is decided by the zfb row's tag alone: "y" requests that order, and any
            // other value sends the WeChat request.
            if (mZfbRe.getTag().equals("y")) {
                PayHelper.getInstance().reqZfbOrderInfo(VipTopupAct.this, selectVipType, mHandler);
            } else {
                PayHelper.getInstance().reqWeChatOrderInfo(VipTopupAct.this, selectVipType, mHandler);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The VIP check runs only when the stored loginStatus is "1". A successful result shows a
        // toast and closes the screen.
        String data = SPUtils.getData("loginStatus", "0");
        if ("1".equals(data)) {
            PayHelper.getInstance().isVIP(result -> {
                if (result.isSuccess()) {
                    ToastUtil.showToast(VipTopupAct.this, "您已经是VIP");
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the retention dialog instead of closing the screen directly.
        chanceDialog();
    }

    /**
     * 挽留对话框
     */
    private void chanceDialog() {
        // The first callback finishes the activity. The second leaves the screen open and logs the
        // c_pay_id statistics event on every channel except tencent.
        DialogUtils.getCommonDialog(VipTopupAct.this, "#999999", true, false, "现在购买即可享受优惠，并可使用VIP高速下载通道，您确定要退出吗", "放弃", "继续", () -> {
            VipTopupAct.this.finish();
        }, () -> {
            if (!SPUtils.getChannel().equals("tencent")) {
                StatService.onEvent(VipTopupAct.this, "c_pay_id", "无", 1);
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This balances the register call in initData, so checkWeChatPay stops receiving events
        // once the activity is gone.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void processLogic() {

    }

    /**
     * 改变支付提示文案
     */
    public void changeHintTv(String name) {
        // A null name throws in the switch, and a missing or non-numeric yearly price throws in
        // the parse. The catch absorbs both and leaves the hint text as it was.
        try {
            switch (name) {
                case "月卡VIP":
                    mHintTv.setText("月卡体验，特价高级版");
                    break;
                case "年卡VIP":
                    // The monthly average is the yearly price divided by 12, shown with one
                    // decimal: 198 gives 16.5元, and 100 gives 8.333, shown as 8.3元.
                    float v = Float.valueOf(cardMap.get("年卡VIP")) / 12;
                    DecimalFormat decimalFormat = new DecimalFormat("0.0");
                    mHintTv.setText(Html.fromHtml("现在购买立享优惠，平均每月仅需<font color='#E0BC66'>" + decimalFormat.format(v) + "元</font>"));
                    break;
                case "周卡VIP":
                    mHintTv.setText("超值周卡体验，现在购买立享优惠");
                    break;
                case "天卡VIP":
                    mHintTv.setText("超值天卡体验，现在购买立享优惠");
                    break;
                case "季卡VIP":
                    mHintTv.setText("现在购买立享优惠");
                    break;
                case "永久VIP":
                    mHintTv.setText("享受应用永久VIP功能，限时折扣");
                    break;
                default:
                    mHintTv.setText("现在购买即可享受活动优惠");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Drives the countdown on btnPositive. Each tick disables it and shows the remaining seconds,
     * and finishing re-enables it with the text 知道了 and the brand color.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }
        @Override
        public void onFinish() {//计时完毕时触发
            btnPositive.setText("知道了");
            btnPositive.setClickable(true);
            btnPositive.setTextColor(ThemeUtils.color(VipTopupAct.this, R.attr.colorBrand));
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            btnPositive.setClickable(false);
            btnPositive.setTextColor(ThemeUtils.color(VipTopupAct.this, R.attr.textTertiary));
            // Integer division truncates, so 4500 ms remaining shows 4秒.
            btnPositive.setText("倒计时(" + millisUntilFinished / 1000 + "秒)");
        }
    }

    /**
     * Has three outcomes. An existing builder dialog is shown again. A logged-in user gets a plain
     * success dialog that closes the screen from either button. Otherwise the dialog offers login:
     * accepting opens LoginAct, logs open_login_loc with type paySuccess except on the tencent
     * channel, and closes the screen.
     */
    public void paySuccess() {
        if (builder != null) {
            builder.show();
        } else if ("1".equals(SPUtils.getData("loginStatus", "0"))) {
            DialogUtils.getCommonDialog(this,true,false, "支付成功", "确定", "取消", () -> {
                finish();
            }, () -> {
                finish();
            }).show();

        } else {

            DialogUtils.getCommonDialog(this, true, false, "支付成功，是否立即登陆账号，同步vip信息？", "确定", "取消", () -> {
                startActivity(LoginAct.class);
                Map<String, String> map = new HashMap<>();
                map.put("type", "paySuccess");
                if (!SPUtils.getChannel().equals("tencent")) {
                    StatService.onEvent(VipTopupAct.this, "open_login_loc", "无", 1, map);
                }
                finish();
            }, () -> {
                finish();
            }).show();

        }
    }

    /**
     * MAIN thread mode delivers on the UI thread, so paySuccess can build and show dialogs
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkWeChatPay(MessageEvent event) {
        // Events whose message does not start with "code" are ignored. For the rest, obj is cast
        // to String, and only "200" counts as paid.
        if (!event.getMessage().startsWith("code")) return;
        String code = (String) event.getObj();
        if (code.equals("200")) {
            paySuccess();
        }
    }

    /**
     * Only a stored loginStatus of "1" shows the greeting and avatar. Glide loads head_img cropped
     * to a circle and falls back to the launcher icon on error.
     */
    public void setImgAndName() {
        String data = SPUtils.getData("loginStatus", "0");
        String headImgUrl = SPUtils.getData("head_img", "");
        String nick = SPUtils.getData("name", "");
        if ("1".equals(data)) {
            mNameTv.setText("尊敬的 " + nick);
            Glide.with(this).load(headImgUrl).error(R.mipmap.ic_launcher).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mHeadIv);
        }
    }
}
