package com.vallanex.clouddownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.vallanex.clouddownload.ui.act.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README "Start"): launches the app as Android would, from its launcher intent, against the backend
 * stand-in, agrees to the privacy dialog as a user would and follows the app to MainAct, printing each screen's
 * activity and visible texts and saving its picture as target/start-N.png. Not a *Test, so the test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static int shot;

    @Test
    public void start() throws Exception {
        Activity splash = launchSplash();
        Dialog pri = ShadowDialog.getLatestDialog();
        show(splash, pri);
        ((CheckBox) pri.findViewById(R.id.dialog_pri_ck)).setChecked(true);
        pri.findViewById(R.id.dialog_pri_btn).performClick();
        show(splash, null);
        MainAct main = followToMain(splash);
        show(main, null);
        for (int id : new int[]{R.id.new_main_1_rb, R.id.new_main_2_rb}) {
            main.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            show(main, null);
        }
    }

    /** Launches SplashActivity with the launcher intent; AppTestSupport has started the backend stand-in. */
    static Activity launchSplash() {
        AppTestSupport.waitUntil("backend", () -> true); // touching AppTestSupport starts the stand-in
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(ApplicationData.globalContext, SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** Runs the looper until the splash, done with its server syncs, starts MainAct; then starts it. */
    static MainAct followToMain(Activity splash) {
        // the splash opens MainAct 1 s after its syncs: let the looper's clock run as well
        AppTestSupport.waitUntil("MainAct", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (!MainAct.class.getName().equals(next.getComponent().getClassName())) throw new AssertionError(next);
        MainAct main = Robolectric.buildActivity(MainAct.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static void show(Activity activity, Dialog dialog) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + (dialog == null ? "" : " + " + dialog.getClass().getSimpleName()));
        System.out.println("   " + AppTestSupport.texts(decor));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View dv = dialog.getWindow().getDecorView();
            System.out.println("   dialog: " + AppTestSupport.texts(dv));
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        File png = new File("target/start-" + (++shot) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   " + png);
    }
}
