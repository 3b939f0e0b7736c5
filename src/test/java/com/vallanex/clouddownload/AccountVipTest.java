/*
 * Robolectric tests drive the account and VIP screens end to end against a local backend. They use
 * AppTestSupport helpers to click views, follow started activities and wait for background
 * requests. backend(path, key, value…) calls a backend endpoint and returns its JSON; the tests
 * use it both to seed records and to check them. Each test checks the stored SPUtils values,
 * screen text, toasts and dialogs after login, account binding, logout, account closing, plan
 * choice and payment attempts.
 */
package com.vallanex.clouddownload;

import static com.vallanex.clouddownload.AppTestSupport.backend;
import static com.vallanex.clouddownload.AppTestSupport.channel;
import static com.vallanex.clouddownload.AppTestSupport.click;
import static com.vallanex.clouddownload.AppTestSupport.clickInDialog;
import static com.vallanex.clouddownload.AppTestSupport.idle;
import static com.vallanex.clouddownload.AppTestSupport.next;
import static com.vallanex.clouddownload.AppTestSupport.open;
import static com.vallanex.clouddownload.AppTestSupport.started;
import static com.vallanex.clouddownload.AppTestSupport.text;
import static com.vallanex.clouddownload.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.vallanex.clouddownload.model.MessageEvent;
import com.vallanex.clouddownload.ui.act.AccHelperAct;
import com.vallanex.clouddownload.ui.act.AccLoginAct;
import com.vallanex.clouddownload.ui.act.BDAccAct;
import com.vallanex.clouddownload.ui.act.LoginAct;
import com.vallanex.clouddownload.ui.act.SplashActivity;
import com.vallanex.clouddownload.ui.act.UserInfoAct;
import com.vallanex.clouddownload.ui.act.VipTopupAct;
import com.vallanex.clouddownload.utils.PayHelper;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.model.Result;
import com.vallanex.download.tool.DataParseTools;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** Login, user info, VIP top-up and card code against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountVipTest {

    @Before
    public void setUp() {
        // Every test begins from the same recorded consent.
        AppTestSupport.consent();
    }

    /** The start as the splash runs it: navigation and the card code value come from the backend. */
    static void startApp() {
        // setup() takes the splash through create, start and resume. Its start requests fill IS_WW
        // and IS_TB in the background, hence the wait on both values.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppTestSupport.waitUntil("start data", () -> SPUtils.getData("IS_WW") != null && !SPUtils.getData("IS_TB", "").isEmpty());
        // Runs main-looper tasks posted up to one second ahead, so the splash can go on to MainAct
        // before next checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        next(splash, MainAct.class);
    }

    @Test
    public void accountLoginStoresLoginRefreshesMyTabAndGoesOnToTopup() throws Exception {
        // Seeds the openid-1 account with nickname 小张 and the account data zhang_pw1; the later
        // attempt with pw1 matches it and the attempt with "wrong" does not.
        backend("user/login", "username", "openid-1", "password", "union-1", "remark1", "小张");
        backend("user/updateRemark2", "username", "openid-1", "acc_data", "zhang_pw1");
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        // While logged out, the nickname view on the tab shown by mRb2 starts LoginAct.
        main.mRb2.performClick();
        click(main, R.id.nickname);
        next(main, LoginAct.class);

        // the download gate, logged out, opens login naming the top-up screen to go on to
        PayHelper.getInstance().isThrough(false, main, "", "", 1, result -> {
        });
        // started fetches the intent the gate just fired, so this LoginAct carries the top-up
        // target that is checked at the end.
        LoginAct login = open(LoginAct.class, started(main, LoginAct.class));
        click(login, R.id.elect_tv);
        assertEquals("登录教程", text(open(AccHelperAct.class, next(login, AccHelperAct.class)), R.id.title_name_tv));

        click(login, R.id.iv_acc_login);
        AccLoginAct acc = open(AccLoginAct.class, next(login, AccLoginAct.class));
        type(acc, R.id.et_user_name, "zhang");
        type(acc, R.id.et_psw, "wrong");
        click(acc, R.id.btn_login);
        // A wrong password must end in the 登录失败 toast.
        AppTestSupport.waitUntil("refused login", () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        // An acc_login event with code 200 but no profile data must neither finish login nor start
        // another screen.
        Result noProfile = new Result();
        noProfile.setCode(200);
        EventBus.getDefault().post(new MessageEvent("acc_login", noProfile));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        // With the right password, login finishes both screens and stores the status, openid and
        // account name. It then opens VipTopupAct with plan data, because the gate asked for it.
        type(acc, R.id.et_psw, "pw1");
        click(acc, R.id.btn_login);
        AppTestSupport.waitUntil("login", login::isFinishing);
        assertTrue(acc.isFinishing());
        assertEquals("1", SPUtils.getData("loginStatus"));
        assertEquals("openid-1", SPUtils.getData("username"));
        assertEquals("zhang", SPUtils.getData("acc_data"));
        assertTrue(next(login, VipTopupAct.class).getStringExtra("vip_card_data").contains("年卡VIP"));
        // MainAct's tab refreshes after login: the title shows the nickname and the login prompt
        // is hidden.
        assertEquals("小张", text(main, R.id.tv_title));
        assertEquals(View.GONE, main.findViewById(R.id.nickname).getVisibility());
    }

    @Test
    public void weChatAndQqSignInSayTheyAreUnavailable() {
        // Runs the full start so the login screen sees the same backend flags as a real launch.
        startApp();
        LoginAct login = open(LoginAct.class, null);
        // In this test environment the WeChat path reports that it is not installed, the QQ path
        // reports failed authorization, and login stays open.
        click(login, R.id.btn_wechat_login);
        assertEquals("未安装微信，无法使用微信登录", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.iv_qq_login).getVisibility());
        click(login, R.id.iv_qq_login);
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void userInfoShowsDeviceAndUnpaidVipPaysBindsLogsOutAndCloses() throws Exception {
        startApp();
        // The logged-in state is written straight to SPUtils instead of going through login; this
        // openid has no paid plan.
        backend("user/login", "username", "openid-2", "password", "union-2");
        SPUtils.putData("loginStatus", "1");
        SPUtils.putData("username", "openid-2");
        ActivityController<UserInfoAct> controller = Robolectric.buildActivity(UserInfoAct.class).setup();
        UserInfoAct info = controller.get();
        // The machine row shows SPUtils.getSingleValue(), and the version row adds the
        // manufacturer the test environment reports.
        assertEquals(SPUtils.getSingleValue(), text(info, R.id.ac_vip_info_machine_tv));
        assertEquals("Version 20.01\nhuawei", text(info, R.id.ac_vip_info_version_tv));

        assertEquals(View.VISIBLE, info.findViewById(R.id.Linear_pay).getVisibility());
        // While unpaid, the pay button opens top-up with 永久VIP in its plan data, and the labels
        // keep the not-a-member text.
        click(info, R.id.start_pay);
        assertTrue(started(info, VipTopupAct.class).getStringExtra("vip_card_data").contains("永久VIP"));
        assertEquals("未开通会员", text(info, R.id.pay_dateils));
        assertEquals("开通会员", text(info, R.id.start_pay));

        // With no account bound, the click opens BDAccAct for this openid.
        click(info, R.id.ac_uf_ph);
        Intent bind = next(info, BDAccAct.class);
        assertEquals("openid-2", bind.getStringExtra("extra_id"));
        BDAccAct bd = open(BDAccAct.class, bind);
        type(bd, R.id.et_user_name, "li");
        type(bd, R.id.et_psw, "pw2");
        type(bd, R.id.et_psw_t, "pw2");
        click(bd, R.id.btn_login);
        AppTestSupport.waitUntil("account bound", bd::isFinishing);
        assertEquals("li", SPUtils.getData("acc_data"));
        // Logging in as li on the backend returns openid-2, which shows the binding reached the
        // server, not only SPUtils.
        assertEquals("openid-2", DataParseTools.gson.fromJson(backend("user/loginacc", "username", "li", "password", "pw2"), Map.class).get("username"));
        // pause/resume makes UserInfoAct reload, so the bound account is shown and a second click
        // only shows a toast.
        controller.pause().resume();
        assertEquals("账号：li", text(info, R.id.tv_like));
        click(info, R.id.ac_uf_ph);
        assertEquals("已绑定账号", ShadowToast.getTextOfLatestToast());

        // Logout confirms through a dialog; confirming finishes the screen and sets loginStatus to
        // empty, not null.
        click(info, R.id.Linear6);
        clickInDialog("确定");
        assertTrue(info.isFinishing());
        assertEquals("", SPUtils.getData("loginStatus"));

        // Account closing runs on a fresh screen after marking the user logged in again; the
        // AlertDialog's positive button clears the stored openid.
        SPUtils.putData("loginStatus", "1");
        UserInfoAct again = open(UserInfoAct.class, null);
        click(again, R.id.ac_user_info_close_tv);
        assertEquals("是否确认注销账号？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(again.isFinishing());
        assertEquals("", SPUtils.getData("username"));
    }

    @Test
    public void topupShowsPlansPaysUnpaidAndAsksBeforeLeaving() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VipTopupAct.class)
                .putExtra("vip_card_data", backend("vip/isthrough", "username", "nobody"));
        VipTopupAct topup = open(VipTopupAct.class, intent);
        // 300ms of main-looper time lets the plan grid lay out its three items.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecyclerView grid = topup.findViewById(R.id.rv_pay_type_list);
        assertEquals(3, grid.getChildCount());
        assertEquals("年卡VIP", text(grid.getChildAt(0), R.id.tv_vip_name));
        assertEquals("原价１９８元", text(grid.getChildAt(0), R.id.ac_vip_old_tv3));
        assertEquals("立即支付118元", text(topup, R.id.button_pay));
        assertEquals("现在购买立享优惠，平均每月仅需9.8元", text(topup, R.id.ac_vip_hint_vip_tv));

        // Picking the third plan moves the pay amount, the hint and the item_vip_40 marker from
        // the first item to the third.
        grid.getChildAt(2).performClick();
        assertEquals("永久VIP", text(grid.getChildAt(2), R.id.tv_vip_name));
        assertEquals("立即支付298元", text(topup, R.id.button_pay));
        assertEquals("享受应用永久VIP功能，限时折扣", text(topup, R.id.ac_vip_hint_vip_tv));
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.item_vip_40).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.item_vip_40).getVisibility());

        // A back press asks before leaving, and 继续 keeps the screen open.
        topup.onBackPressed();
        idle();
        clickInDialog("继续");
        assertFalse(topup.isFinishing());

        click(topup, R.id.button_pay); // WeChat, the method chosen at first
        // The waiting dialog opened for the WeChat order must close once that request answers.
        Dialog waiting = ShadowDialog.getLatestDialog();
        AppTestSupport.waitUntil("WeChat order", () -> !waiting.isShowing());
        click(topup, R.id.ac_vip_zfb_re);
        click(topup, R.id.button_pay);
        // Any log under the msp tag marks the Alipay attempt as answered.
        AppTestSupport.waitUntil("Alipay answer", () -> !ShadowLog.getLogsForTag("msp").isEmpty());
        idle();
        assertSame(waiting, ShadowDialog.getLatestDialog()); // no success dialog: both answer unpaid
        assertFalse(topup.isFinishing());

        // only a test makes a payment succeed: the app's own WeChat pay-result event
        EventBus.getDefault().post(new MessageEvent("code", "200"));
        // The success dialog's 确定 finishes top-up and, with nobody logged in, goes on to LoginAct.
        clickInDialog("确定");
        assertTrue(topup.isFinishing());
        next(topup, LoginAct.class);
    }

    @Test
    public void cardCodeNeverPasses() throws Exception {
        // Under channel km, the fg_km card-code entry is visible on the second tab.
        channel("km");
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        main.mRb2.performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fg_km).getVisibility());
        // Every code, empty or not, must end in the same failure toast. startApp runs between
        // tries only while IS_TB is missing, so the first try runs without the start data.
        for (String code : new String[]{"", "", "ABCD-1234"}) {
            click(main, R.id.fg_km);
            Dialog input = ShadowDialog.getLatestDialog();
            ((EditText) input.findViewById(R.id.dialog_ed)).setText(code);
            input.findViewById(R.id.dialog_common_yes_tv).performClick();
            idle();
            assertEquals(code, "卡密绑定失败", ShadowToast.getTextOfLatestToast());
            if (SPUtils.getData("IS_TB") == null) startApp(); // the second try has the start's value
        }
        // No card-code attempt logs anyone in, because loginStatus was never written.
        assertNull(SPUtils.getData("loginStatus"));
    }
}

