/*
 * Follows the app start under Robolectric through the `StartApp` helpers. One test covers a first
 * launch that asks for privacy consent, then syncs and reaches `MainAct`. One covers a later
 * launch with consent already stored, which skips the dialog. One shows that a missing server
 * answer still leads to `MainAct`. The last switches `MainAct`'s three tabs. Each test begins from
 * cleared preferences.
 */
package com.vallanex.clouddownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.vallanex.clouddownload.ui.base.BaseFragment;
import com.vallanex.clouddownload.ui.dialog.PriDialog;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.DownloadInit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Answers;

/** The start, from the launcher through the privacy consent to MainAct and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs before each test, so every test starts as a fresh install with no stored consent or
     * synced settings.
     */
    @Before
    public void freshInstall() {
        SPUtils.sp.edit().clear().commit(); // SPUtils keeps its preferences across tests
    }

    @Test
    public void firstLaunchAsksConsentThenSyncsAndOpensMain() {
        // With no consent stored, launching the splash must show the privacy dialog before
        // anything else.
        Activity splash = StartApp.launchSplash();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PriDialog && dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.dialog_pri_ck)).setChecked(true);
        // The box is ticked before the button is clicked, as a user would do before agreeing.
        dialog.findViewById(R.id.dialog_pri_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(CommonUtils.isPri());
        // After agreeing, the download library's global context is the Robolectric application
        // itself.
        assertSame(RuntimeEnvironment.getApplication(), DownloadInit.globalContext);

        MainAct main = StartApp.followToMain(splash);
        // Both values are stored while the splash syncs with the server, so they are only checked
        // after `MainAct` has been reached.
        assertEquals("1", SPUtils.getData("IS_WW", ""));
        assertFalse(SPUtils.getData("IS_TB", "").isEmpty());
        assertTrue(AppTestSupport.texts(main.getWindow().getDecorView()).contains("哔哩哔哩"));
    }

    @Test
    public void laterLaunchGoesStraightToMain() {
        SPUtils.putData("one_opne_app", "1");
        // The consent flag is written first, then `onCreate` runs again, so this startup sees the
        // stored consent as the next process would.
        RuntimeEnvironment.getApplication().onCreate(); // the next process start, consent stored
        assertSame(RuntimeEnvironment.getApplication(), DownloadInit.globalContext);
        Activity splash = StartApp.launchSplash();
        // A null latest dialog shows the splash went on without asking for consent.
        assertNull(ShadowDialog.getLatestDialog());
        StartApp.followToMain(splash);
    }

    @Test
    public void splashOpensMainWhenTheSettingHasNoAnswer() {
        AppTestSupport.consent();
        // `Answers.set` returns the previous answer, and the `finally` block puts it back so later
        // tests see the usual server reply.
        String isWw = Answers.set("sys.is_ww", null);
        try {
            StartApp.followToMain(StartApp.launchSplash());
            // With no answer for the setting, `IS_WW` stays unset and reads back as the default
            // empty string.
            assertEquals("", SPUtils.getData("IS_WW", ""));
        } finally {
            Answers.set("sys.is_ww", isWw);
        }
    }

    @Test
    public void tabsSwitchAndBackAsksAgain() {
        AppTestSupport.consent();
        // Built with no intent extras, so `MainAct` opens on its first tab.
        ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class).setup();
        MainAct main = controller.get();
        assertTab(main, main.mExceptionFg, main.mRb0, main.mIndexIconChecked, "去水印");
        main.mRb1.performClick();
        assertTab(main, main.mDownloadFg, main.mRb1, main.mDownloadIconChecked, "已完成");
        main.mRb2.performClick();
        assertTab(main, main.mMyFg, main.mRb2, main.mMyIconChecked, "使用帮助");
        // Redelivering an intent with `open_download` switches to the download tab; the text "下载中"
        // tells this view apart from the "已完成" text seen on the earlier click.
        controller.newIntent(new Intent(main, MainAct.class).putExtra("open_download", true));
        assertTab(main, main.mDownloadFg, main.mRb1, main.mDownloadIconChecked, "下载中");
        main.mRb0.performClick();
        assertTab(main, main.mExceptionFg, main.mRb0, main.mIndexIconChecked, "书签");
        main.onBackPressed();
        // The first back press only shows a toast asking for a second press.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Idles the looper so fragment transactions commit. It then checks that exactly the given
     * fragment is visible, and that the tab's radio button is checked. The button's top compound
     * drawable (index 1) must be the same instance as the selected icon. Finally, the given text
     * must appear on screen.
     */
    private static void assertTab(MainAct main, BaseFragment shown, RadioButton rb, Drawable selectedIcon, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (BaseFragment fg : new BaseFragment[]{main.mExceptionFg, main.mDownloadFg, main.mMyFg}) {
            assertEquals(fg == shown, fg.isVisible());
        }
        assertTrue(rb.isChecked());
        assertSame(selectedIcon, rb.getCompoundDrawables()[1]);
        assertTrue(AppTestSupport.texts(main.getWindow().getDecorView()).contains(text));
    }
}
