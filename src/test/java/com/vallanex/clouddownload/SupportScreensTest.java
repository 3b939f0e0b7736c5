/*
 * Drives the support screens under Robolectric after consent is stored before each test. The
 * screens covered are reporting a link, feedback and chat, sharing, the update dialog and support
 * contact, the privacy pages and consent revocation, and the offer to open a copied link. Requests
 * to the server are checked by polling with `AppTestSupport.waitUntil` until their answers show up
 * as dialogs, stored data or views. Server answers are swapped through `Answers.set` and restored
 * in `finally`, so later tests see the usual replies. The screens are opened from the intents
 * their callers start, so extras arrive as they would in the app.
 */
package com.vallanex.clouddownload;

import static com.vallanex.clouddownload.AppTestSupport.backend;
import static com.vallanex.clouddownload.AppTestSupport.channel;
import static com.vallanex.clouddownload.AppTestSupport.click;
import static com.vallanex.clouddownload.AppTestSupport.clipboard;
import static com.vallanex.clouddownload.AppTestSupport.idle;
import static com.vallanex.clouddownload.AppTestSupport.next;
import static com.vallanex.clouddownload.AppTestSupport.open;
import static com.vallanex.clouddownload.AppTestSupport.text;
import static com.vallanex.clouddownload.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallanex.clouddownload.chaui.activity.ChatActivity;
import com.vallanex.clouddownload.db.DbReportHelper;
import com.vallanex.clouddownload.ui.act.BrowAct;
import com.vallanex.clouddownload.ui.act.GRAct;
import com.vallanex.clouddownload.ui.act.HelpAct;
import com.vallanex.clouddownload.ui.act.HelpFeedBackAct;
import com.vallanex.clouddownload.ui.act.HintWebAct;
import com.vallanex.clouddownload.ui.act.PSDkAct;
import com.vallanex.clouddownload.ui.act.PriAct;
import com.vallanex.clouddownload.ui.act.ReportAct;
import com.vallanex.clouddownload.ui.act.ShareAct;
import com.vallanex.clouddownload.ui.act.SplashActivity;
import com.vallanex.clouddownload.ui.act.StatementAct;
import com.vallanex.clouddownload.ui.act.YSSettingAct;
import com.vallanex.clouddownload.ui.dialog.ClipboardOpenDialog;
import com.vallanex.clouddownload.ui.dialog.PriDialog;
import com.vallanex.clouddownload.ui.dialog.RgDialog;
import com.vallanex.clouddownload.utils.ClipboardOpenPrompt;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.clouddownload.utils.UpdateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Answers;

/** Reports, feedback, chat, sharing, help, privacy pages, update check and clipboard prompt. */
@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest {

    /**
     * The Robolectric application, used to read clipboard, assets and preferences, and to control
     * whether started activities must resolve.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.consent();
    }

    /**
     * Reads the message of the latest alert dialog; it assumes one has been shown.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The page activities all show their content in the `statement_wv` web view, so one helper
     * reads the last loaded URL for each.
     */
    private static String loadedUrl(Activity act) {
        return shadowOf((WebView) act.findViewById(R.id.statement_wv)).getLastLoadedUrl();
    }

    @Test
    public void reportNeedsConsentAndBothFieldsIsPostedKeptAndThanked() throws Exception {
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        // `ReportAct` is opened with the intent its starter recorded, so the link field is
        // pre-filled exactly as a caller passes it.
        ReportAct.startAct(player, "https://www.bad.example/v/Ab1");
        ReportAct report = open(ReportAct.class, next(player, ReportAct.class));
        assertEquals("https://www.bad.example/v/Ab1", text(report, R.id.relation_et));
        click(report, R.id.commit_tv);
        // With the problem field empty, the submit is refused with a toast before consent is
        // looked at.
        assertEquals("举报内容不能为空", ShadowToast.getTextOfLatestToast());

        type(report, R.id.problem_et, "盗版视频");
        // Clearing the consent flag makes the next submit show the consent alert, whose positive
        // button leads back to `SplashActivity`.
        SPUtils.putData("one_opne_app", "");
        click(report, R.id.commit_tv);
        assertEquals("您尚未同意隐私政策，请您同意隐私政策后使用应用主体功能", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        next(report, SplashActivity.class);

        SPUtils.putData("one_opne_app", "1");
        click(report, R.id.commit_tv);
        // The report is posted to the server, so the test polls until the thank-you alert replaces
        // the earlier one.
        AppTestSupport.waitUntil("report answer", () -> alertMessage().equals("举报成功，感谢您为净网行动做出的贡献！"));
        // The report is kept locally; the lookup here matches by the host part of the link.
        assertTrue(DbReportHelper.urlExists("bad.example"));
        // Querying the server's stored reports confirms the post reached it with the full link.
        assertTrue(backend("report/query", "index", "0").contains("https://www.bad.example/v/Ab1"));

        click(report, R.id.copy_qq_group);
        assertEquals("123456789", clipboard());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        click(report, R.id.ac_fb_rg);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RgDialog);
        assertEquals("截图后使用微信扫一扫", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackIsPostedOnceAndChatSendsAndShowsMessages() throws Exception {
        // The channel is set through `AppTestSupport` before the feedback screen is built.
        channel("vivo");
        HelpFeedBackAct fb = open(HelpFeedBackAct.class, null);
        click(fb, R.id.commit_tv);
        assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
        type(fb, R.id.problem_et, "下载很慢");
        type(fb, R.id.relation_et, "qq 10002");
        click(fb, R.id.commit_tv);
        // The feedback post answers asynchronously, so the test waits until an alert appears.
        AppTestSupport.waitUntil("feedback answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("提交成功", alertMessage());
        // A second submit after the success shows the already-submitted message instead of the
        // success alert.
        click(fb, R.id.commit_tv);
        assertEquals("您已经反馈成功啦，我们会尽快处理，请勿重复提交~", alertMessage());
        click(fb, R.id.copy_qq_group);
        assertEquals("987654321", clipboard());
        click(fb, R.id.ac_fb_rg);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RgDialog);

        assertEquals(View.VISIBLE, fb.findViewById(R.id.ac_feedback_message).getVisibility());
        click(fb, R.id.ac_feedback_message);
        ChatActivity chat = open(ChatActivity.class, next(fb, ChatActivity.class));
        type(chat, R.id.chat_et, "你好，请问怎么投屏");
        click(chat, R.id.chat_send_tv);
        RecyclerView list = chat.findViewById(R.id.chat_rv);
        // The sent message reaches the list asynchronously, so the test polls until exactly one
        // item is shown.
        AppTestSupport.waitUntil("message shown", () -> list.getChildCount() == 1);
        assertEquals("你好，请问怎么投屏", text(list.getChildAt(0), R.id.item_chat_content_tv));
        // After sending, the input box is empty again.
        assertEquals("", text(chat, R.id.chat_et));
    }

    @Test
    public void shareGoesByWeChatQqOrSms() {
        ShareAct share = open(ShareAct.class, null);
        click(share, R.id.activity_message_iv);
        // Before any check is enabled, the SMS button starts an `smsto:` intent whose body ends
        // with the app's download page link.
        Intent sms = shadowOf(share).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("https://sj.qq.com/appdetail/com.vallanex.clouddownload"));
        // With activity checking on, starting an intent that no installed activity handles fails.
        // All three share buttons then show their failure toasts, including SMS, which succeeded
        // just above.
        shadowOf(app).checkActivities(true); // neither app is installed here
        click(share, R.id.activity_wechat_iv);
        assertEquals("打开微信分享失败", ShadowToast.getTextOfLatestToast());
        click(share, R.id.activity_qq_iv);
        assertEquals("打开QQ分享失败", ShadowToast.getTextOfLatestToast());
        click(share, R.id.activity_message_iv);
        assertEquals("打开短信分享失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateDialogAndSupportQqComeFromTheServerAtStart() throws Exception {
        // The server is made to offer version 20.02, with a remark listing 19.9 and 20.01.
        String update = Answers.set("update", "{\"coerceVersion\":\"20.02\",\"updateUrl\":\"http://127.0.0.1/yun.apk\","
                + "\"message\":\"修复了投屏问题\",\"remark\":\"19.9,20.01\"}");
        String qq = Answers.set("sys.feedback_qq", "10001");
        try {
            MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
            AppTestSupport.waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("更新", shadowOf(dialog).getTitle().toString());
            assertEquals("修复了投屏问题", alertMessage());
            assertEquals("退出", dialog.getButton(Dialog.BUTTON_NEGATIVE).getText().toString()); // forced: 20.01 is in the remark
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
            // The positive button starts an intent whose data is the update URL from the answer.
            assertEquals("http://127.0.0.1/yun.apk", shadowOf(main).getNextStartedActivity().getDataString());

            // Now the remark lists only 19.9, so the version named in the first remark is absent.
            // The next dialog offers "取消" rather than the forced "退出".
            Answers.set("update", "{\"coerceVersion\":\"20.02\",\"updateUrl\":\"\",\"message\":\"新版\",\"remark\":\"19.9\"}");
            UpdateUtils.update(main);
            // The test waits for a dialog instance different from the first, because the first
            // remains the latest until the new answer arrives.
            AppTestSupport.waitUntil("second dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
            assertEquals("取消", ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).getText().toString());

            // The support contact is synced into preferences while `MainAct` starts, and `HelpAct`
            // then shows that stored value.
            AppTestSupport.waitUntil("support QQ", () -> "10001".equals(SPUtils.getData("feedback_qq")));
            HelpAct help = open(HelpAct.class, null);
            assertEquals("使用帮助", text(help, R.id.title_name_tv));
            assertTrue(text(help, R.id.ac_help_qq_tv).contains("客服QQ：10001"));
        } finally {
            Answers.set("update", update);
            Answers.set("sys.feedback_qq", qq);
        }
    }

    @Test
    public void privacyPagesOpenAndRevokingConsentRestartsAtTheSplash() throws Exception {
        YSSettingAct settings = open(YSSettingAct.class, null);
        click(settings, R.id.ac_ys_set_statement_tv);
        StatementAct statement = open(StatementAct.class, next(settings, StatementAct.class));
        assertEquals("用户协议", text(statement, R.id.title_name_tv));
        // The agreement pages load bundled assets, with the app name, and for the privacy page a
        // contact number, passed as query parameters.
        assertEquals("file:///android_asset/s.html?n=云下载", loadedUrl(statement));
        click(settings, R.id.ac_ys_set_pri_tv);
        PriAct pri = open(PriAct.class, next(settings, PriAct.class));
        assertEquals("隐私政策", text(pri, R.id.title_name_tv));
        assertEquals("file:///android_asset/l.html?n=云下载&q=123456789", loadedUrl(pri));
        // Opening `l.html` throws if the asset is missing, so this proves the privacy page is
        // bundled.
        app.getAssets().open("l.html").close();
        click(settings, R.id.ac_ys_set_gr_tv);
        GRAct gr = open(GRAct.class, next(settings, GRAct.class));
        assertEquals("个人信息清单", text(gr, R.id.title_name_tv));
        assertTrue(loadedUrl(gr).endsWith("/pri_html/gr.html"));
        click(settings, R.id.ac_ys_set_sdk_tv);
        PSDkAct sdk = open(PSDkAct.class, next(settings, PSDkAct.class));
        assertEquals("SDK及信息共享清单", text(sdk, R.id.title_name_tv));
        assertTrue(loadedUrl(sdk).endsWith("/pri_html/psdk.html"));
        HintWebAct vip = open(HintWebAct.class, null);
        assertEquals("会员协议", text(vip, R.id.title_name_tv));
        assertTrue(loadedUrl(vip).endsWith("/pri_html/yqvip.html"));

        // The dialog is shown with an empty callback; only its three links are exercised, each
        // starting its own activity.
        new PriDialog(settings, () -> {
        }).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_pri_service_text).performClick();
        next(settings, StatementAct.class);
        dialog.findViewById(R.id.dialog_pri_pri_text).performClick();
        next(settings, PriAct.class);
        dialog.findViewById(R.id.dialog_pri_close_btn).performClick();
        next(settings, HelpFeedBackAct.class);

        // the consent as the app keeps it (SPUtils holds this file; under Robolectric its object outlives a test)
        SharedPreferences prefs = app.getSharedPreferences("initData", Context.MODE_PRIVATE);
        // The consent is written straight into the `initData` file and committed synchronously
        // before revoking it.
        prefs.edit().putString("one_opne_app", "1").commit();
        click(settings, R.id.ac_ys_set_revoke_tv);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Intent splash = next(settings, SplashActivity.class);
        // Revoking restarts at the splash with `FLAG_ACTIVITY_CLEAR_TASK`, so the earlier screens
        // are dropped from the task.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Revoking removes the consent key entirely, not just blanks it.
        assertNull(prefs.getString("one_opne_app", null));
    }

    @Test
    public void linkCopiedBeforeOpeningIsOfferedOnce() {
        // The copied link is put on the clipboard before any launch is counted.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", "https://v.example/watch/1"));
        ClipboardOpenPrompt.onAppLaunched(); // an earlier launch and this one (consent() starts from empty settings)
        ClipboardOpenPrompt.onAppLaunched();
        ActivityController<MainAct> main = Robolectric.buildActivity(MainAct.class).setup();
        idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof ClipboardOpenDialog);
        // Accepting the offer opens the browser screen with the copied link in `open_url`.
        offer.findViewById(R.id.clip_dialog_ok).performClick();
        assertEquals("https://v.example/watch/1", next(main.get(), BrowAct.class).getStringExtra("open_url"));
        // After a pause and resume, the latest dialog is still the same instance, so the link is
        // not offered a second time.
        main.pause().resume();
        idle();
        assertSame(offer, ShadowDialog.getLatestDialog());
    }
}
