/*
 * Shows the account page and routes its rows to other screens. initData reads the login flag,
 * nickname and avatar URL from SPUtils and fills the header, and events() repeats that whenever a
 * Result carrying the login-success text arrives over EventBus. initData registers with EventBus
 * and onDestroy unregisters, so the subscription spans the fragment's life. initListen attaches
 * each row to an activity or an InputDialog, and an AppBarLayout listener shows the collapsed-bar
 * buttons only when the header is fully collapsed. onBackPressed sends MainAct back to the index
 * fragment unless its first tab is already checked.
 */
package com.vallanex.clouddownload.ui.fg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ButtonBarLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.gyf.barlibrary.ImmersionBar;
import com.vallanex.clouddownload.MainAct;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.creator.CreatorRouter;
import com.vallanex.clouddownload.enums.FragmentEnum;
import com.vallanex.clouddownload.ui.act.HelpAct;
import com.vallanex.clouddownload.ui.act.HelpFeedBackAct;
import com.vallanex.clouddownload.ui.act.LoginAct;
import com.vallanex.clouddownload.ui.act.ReportAct;
import com.vallanex.clouddownload.ui.act.ShareAct;
import com.vallanex.clouddownload.ui.act.UserInfoAct;
import com.vallanex.clouddownload.ui.act.YSSettingAct;
import com.vallanex.clouddownload.ui.base.BaseFragment;
import com.vallanex.clouddownload.ui.dialog.InputDialog;
import com.vallanex.clouddownload.utils.DensityUtil;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.clouddownload.utils.StatusBarUtil;
import com.vallanex.download.model.Result;
import com.vallanex.download.tool.ToastUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyFg extends BaseFragment {

    /**
     * Both views stay visible only on the "km" channel; initView hides them on any other channel,
     * so the dialog on fg_km cannot be reached there.
     */
    @BindView(R.id.fg_kmv)
    View fg_kmv;
    @BindView(R.id.fg_km)
    LinearLayout fg_km;

    /**
     * Only the offset listener flips this pair: isblack becomes true and iswhite false at full
     * collapse when the status bar supports dark font, and they swap back at any other offset.
     */
    boolean isblack = false;
    boolean iswhite = true;


    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.appbar)
    AppBarLayout appbar;

    @BindView(R.id.iv_back)
    ImageView iv_back;

    @BindView(R.id.iv_parallax)
    ImageView iv_parallax;

    @BindView(R.id.buttonBarLayout)
    ButtonBarLayout buttonBarLayout;

    @BindView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsing_toolbar;

    @BindView(R.id.iv_head_image)
    CircleImageView iv_head_image;

    @BindView(R.id.iv_head)
    CircleImageView iv_head;

    @BindView(R.id.nickname)
    TextView nickname;

    @BindView(R.id.tv_title)
    TextView tv_title;

    @BindView(R.id.tv_edit)
    TextView tv_edit;

    @BindView(R.id.tv_sign)
    TextView tv_sign;

    @BindView(R.id.tv_like)
    TextView tv_like;

    @BindView(R.id.tv_share)
    TextView tv_share;
    @BindView(R.id.tv_setting)
    TextView tv_setting;
    @BindView(R.id.tv_feedback)
    TextView tv_feedback;

    @BindView(R.id.tv_good)
    TextView tv_good;

    @BindView(R.id.tv_creator_batch)
    LinearLayout tv_creator_batch;

    /**
     * Scrim colour resource for the collapsing toolbar; while it is null the listener uses
     * R.color.app_def.
     */
    Integer colorId = null;

    @Override protected int getContentId() {
        return R.layout.fg_my;
    }

    @Override
    public void applyStatusBarForThisFragment() {
        // getActivity() is null once the fragment is detached, and both status bar calls need an
        // activity, so there is nothing to style.
        if (getActivity() == null) {
            return;
        }
        // Any Throwable from the status bar helpers is swallowed, so a styling failure cannot
        // crash the fragment.
        try {
            StatusBarUtil.setStatusBarColor(getActivity(), ContextCompat.getColor(getActivity(), R.color.app_def));
            StatusBarUtil.setStatusBarDarkTheme(getActivity(), false);
        } catch (Throwable e) {
        }
    }

    @Override
    public void processLogic() {
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Needed before events() can receive anything; paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        // The login flag is stored as a string; only exactly "1" counts as logged in, and a
        // missing key reads as "0".
        String isLogin = SPUtils.getData("loginStatus","0");
        String headImgUrl = SPUtils.getData("head_img","");
        String nickName = SPUtils.getData("name","");
        if ("1".equals(isLogin)){
            // Logged in: the nickname prompt is hidden, the stored name goes into tv_title and the
            // avatar loads, with ic_launcher shown if Glide fails.
            nickname.setVisibility(View.GONE);
            tv_title.setText(nickName);
            Glide.with(getActivity())
                    .load(headImgUrl)
                    .error(R.mipmap.ic_launcher)
                    .into(iv_head_image);
        }else {
            // Logged out: the nickname view stays visible, and its click listener sends the user
            // to LoginAct.
            nickname.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void initView() {
        if (!SPUtils.getChannel().equals("km")){
            fg_km.setVisibility(View.GONE);
            fg_kmv.setVisibility(View.GONE);
        }

    }

    @Override
    public void initListen() {

        // The entered text, delivered as videoUrl, is checked by SPUtils.isTbVip, and that boolean
        // alone picks the success or failure toast.
        fg_km.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialog dialog = new InputDialog(getContext());
                dialog.setmMessage("请输入卡密");
                dialog.setmICommonListen(new InputDialog.IInputCall() {
                    @Override
                    public void onClick(String videoUrl) {

                        if (SPUtils.isTbVip(videoUrl)){
                            ToastUtil.showToast(getContext(), "卡密绑定成功");
                        }else {
                            ToastUtil.showToast(getContext(), "卡密绑定失败");
                        }
                    }
                });
                dialog.show();
            }
        });
        // Each row starts one fixed activity: tv_edit opens UserInfoAct, tv_like opens ShareAct,
        // tv_share opens HelpAct and tv_feedback opens HelpFeedBackAct.
        tv_edit.setOnClickListener(view -> startActivity(new Intent(getActivity(), UserInfoAct.class)));
        tv_like.setOnClickListener(view -> startActivity(new Intent(getActivity(), ShareAct.class)));
        tv_share.setOnClickListener(view -> startActivity(new Intent(getActivity(), HelpAct.class)));
        tv_feedback.setOnClickListener(view -> startActivity(new Intent(getActivity(), HelpFeedBackAct.class)));

        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset runs from 0 when expanded down to minus the scroll range, so
                // translating by it moves the image up in step with the bar.
                iv_parallax.setTranslationY(verticalOffset);
                // Full collapse is an exact match against 200dp minus the toolbar height: if
                // dp2px(200) gives 600 and the toolbar is 168px tall, only an offset of -432
                // matches, and every other offset takes the else branch.
                if (Math.abs(verticalOffset) == DensityUtil.dp2px(200) - toolbar.getHeight()) {
                    if (iswhite && ImmersionBar.isSupportStatusBarDarkFont()) {
                        isblack = true;
                        iswhite = false;
                    }
                    // The button bar is shown only at full collapse; INVISIBLE in the else branch
                    // keeps its layout space so the toolbar does not shift.
                    buttonBarLayout.setVisibility(View.VISIBLE);
                } else {
                    if (isblack) {
                        isblack = false;
                        iswhite = true;
                    }
                    buttonBarLayout.setVisibility(View.INVISIBLE);
                }
                // The scrim and the back icon are set again on every offset callback, whichever
                // branch ran.
                collapsing_toolbar.setContentScrimResource(colorId != null ? colorId : R.color.app_def);
                iv_back.setBackgroundResource(R.drawable.back_mtrl_am_alpha);
            }
        });

        tv_good.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ReportAct is opened with an empty string argument.
                ReportAct.startAct(getContext(),"");
            }
        });

        // Opens a dialog for a profile link; blank or null input only shows a toast, and otherwise
        // the trimmed link goes to CreatorRouter with the host activity.
        tv_creator_batch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputDialog dialog = new InputDialog(getContext());
                dialog.setmMessage("粘贴博主/UP主主页链接（支持抖音/B站/快手/小红书）");
                dialog.setbMesCenter(true);
                dialog.setmICommonListen(new InputDialog.IInputCall() {
                    @Override
                    public void onClick(String videoUrl) {
                        if (videoUrl == null || videoUrl.trim().isEmpty()) {
                            ToastUtil.showToast(getContext(), "请输入链接");
                            return;
                        }
                        CreatorRouter.dispatch(getActivity(), videoUrl.trim());
                    }
                });
                dialog.show();
            }
        });

        nickname.setOnClickListener(view ->{
            // The flag is read again at click time instead of reusing initData's value, so a login
            // that happened after setup routes to UserInfoAct rather than LoginAct.
            String isLogin = SPUtils.getData("loginStatus","0");
            if ("1".equals(isLogin)){
                startActivity(new Intent(getActivity(), UserInfoAct.class));

            }else {
                startActivity(new Intent(getActivity(), LoginAct.class));

            }
        });

        tv_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =  new Intent(getActivity(), YSSettingAct.class);
                startActivity(intent);
            }
        });
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the register in initData; without it EventBus would keep delivering to a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns true when it handled the back press by switching MainAct to FragmentEnum.index. It
     * returns false when mRb0 is already checked, or when any exception occurs, such as a host
     * that is not MainAct, so the caller can handle the press.
     */
    public boolean onBackPressed() {
        try {
            if (!((MainAct) getActivity()).mRb0.isChecked()){
                ((MainAct) getActivity()).showFragment(FragmentEnum.index);
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the main thread and reacts only when getData() equals the login-success text. The
     * logged-out branch resets the avatar to ic_launcher and shows the nickname prompt again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void events(Result event) {

        if ("登录成功".equals(event.getData())){
            String isLogin = SPUtils.getData("loginStatus","0");
            String headImgUrl = SPUtils.getData("head_img","");
            String nickName = SPUtils.getData("name","");
            if ("1".equals(isLogin)){
                nickname.setVisibility(View.GONE);
                tv_title.setText(nickName);
                Glide.with(getActivity())
                        .load(headImgUrl)
                        .error(R.mipmap.ic_launcher)
                        .into(iv_head_image);
            }else {
                Glide.with(getActivity()).load(R.mipmap.ic_launcher).into(iv_head_image);
                nickname.setVisibility(View.VISIBLE);               iv_head_image.setClickable(true);
            }
        }
    }
}
