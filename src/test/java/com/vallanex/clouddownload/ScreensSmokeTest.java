/*
 * Checks that every activity the app's manifest declares can be built under Robolectric and shows
 * a layout whose Butterknife views are all bound. Activities with their own static starters are
 * started from a plain host activity, and the intents the host recorded are kept so each screen
 * gets the extras its callers pass. Two further intents are built by hand. Each declared activity
 * is then built, its looper is run for a second, and it is checked for an empty content frame and
 * for null `@BindView` fields in it and in all its nested fragments. Every failure is collected,
 * so one run lists every broken screen.
 */
package com.vallanex.clouddownload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.vallanex.clouddownload.dlan.ui.DLANAct;
import com.vallanex.clouddownload.ui.act.BDAccAct;
import com.vallanex.clouddownload.ui.act.BatchTaskDetailAct;
import com.vallanex.clouddownload.ui.act.BrowAct;
import com.vallanex.clouddownload.ui.act.CreatorBatchAct;
import com.vallanex.clouddownload.ui.act.ImgDetailAct;
import com.vallanex.clouddownload.ui.act.ImgListAct;
import com.vallanex.clouddownload.ui.act.PlayAct;
import com.vallanex.clouddownload.ui.act.PlayDetailAct;
import com.vallanex.clouddownload.ui.act.RecordAct;
import com.vallanex.clouddownload.ui.act.ReportAct;
import com.vallanex.clouddownload.ui.act.TaskDetailAct;
import com.vallanex.clouddownload.ui.act.TestAct;
import com.vallanex.clouddownload.ui.act.VipTopupAct;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.tool.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import butterknife.BindView;

/** Every activity of the manifest opens with its layout, started as its callers start it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensSmokeTest {

    /**
     * All activities are checked in one test so that a single failing assertion at the end reports
     * the complete list, not just the first broken screen.
     */
    @Test
    public void everyActivityOpensWithItsLayoutAndBindings() throws Exception {
        AppTestSupport.consent();
        // On this bare host each `startAct` call only records its intent on the Robolectric
        // shadow; no target activity is created until the loop below.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The video and image tasks differ in type and extension, so `task` takes its file branch
        // for one and its directory branch for the other, and each detail screen finds a matching
        // stored record.
        String video = task("v1", "normal", "mp4");
        String img = task("i1", "img", "jpg");
        ImgDetailAct.startAct(host, img);
        PlayDetailAct.startAct(host, video);
        TaskDetailAct.startAct(host, video);
        TestAct.startAct(host, task("z1", "zm", "mp4"));
        ImgListAct.startAct(host, Arrays.asList("http://127.0.0.1:9/a.jpg", "http://127.0.0.1:9/b.jpg"));
        PlayAct.startAct(host, "http://127.0.0.1:9/v.mp4");
        DLANAct.startAct(host, "http://127.0.0.1:9/v.mp4");
        BrowAct.startBrow(host, "http://127.0.0.1:9/");
        ReportAct.startAct(host, "http://127.0.0.1:9/");
        BDAccAct.startAct(host, "user1");
        BatchTaskDetailAct.start(host, "b1", "小红书批量·1 条");
        CreatorBatchAct.start(host, "http://127.0.0.1:9/xiaohongshu.com/user/profile/1", "小红书");
        // Keyed by class name in insertion order; a second intent for the same class would replace
        // the first, so each activity is built at most once with its last recorded intent.
        Map<String, Intent> intents = new LinkedHashMap<>();
        // `getNextStartedActivity` removes the intent it returns, so the loop drains the host's
        // recorded starts and stops at null.
        for (Intent it; (it = shadowOf(host).getNextStartedActivity()) != null; ) {
            intents.put(it.getComponent().getClassName(), it);
        }
        // These two activities are not started through a starter above, so their extras are set
        // directly: a default tab for `RecordAct` and a JSON price table for `VipTopupAct`.
        intents.put(RecordAct.class.getName(), new Intent().putExtra(RecordAct.EXTRA_DEFAULT_TAB, "download"));
        intents.put(VipTopupAct.class.getName(),
                new Intent().putExtra("vip_card_data", "{\"年卡VIP\":\"118\",\"月卡VIP\":\"15\",\"永久VIP\":\"298\","
                        + "\"１９８\":\"\",\"３０\":\"\",\"５９８\":\"\"}"));

        List<String> failures = new ArrayList<>();
        // `GET_ACTIVITIES` fills `activities` with every activity the manifest declares, including
        // ones never started above.
        ActivityInfo[] all = host.getPackageManager()
                .getPackageInfo(host.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : all) {
            if (!info.name.startsWith(BuildConfig.APPLICATION_ID)) continue; // the test's own host
            // Activities with no recorded intent get an empty one; the component is set on the
            // intent itself, so a stored intent is changed in place.
            Intent it = intents.containsKey(info.name) ? intents.get(info.name) : new Intent();
            it.setComponent(new ComponentName(host, info.name));
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
                // `setup()` takes the activity through create, start, post-create, resume and
                // visible, so a crash in any of these is caught below.
                Activity act = Robolectric.buildActivity(type, it).setup().get();
                View tabs = act.findViewById(R.id.contentLayout);
                if (tabs != null) {
                    // WaterMarkAct shows its tab pages once a link is parsed.
                    tabs.setVisibility(View.VISIBLE);
                }
                // Running the main looper's clock for one second lets posted and briefly delayed
                // work finish before the layout and bindings are inspected.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // The WeChat callback activities show nothing: they hand the reply on and finish.
                if (!info.name.contains(".wxapi.")
                        && ((ViewGroup) act.findViewById(android.R.id.content)).getChildCount() == 0) {
                    // `android.R.id.content` is the frame `setContentView` fills, so zero children
                    // means the activity never set a layout.
                    failures.add(info.name + ": no content view");
                }
                checkBound(info.name, act, failures);
                if (act instanceof FragmentActivity) {
                    // The fragment check runs only for `FragmentActivity` subclasses, because only
                    // they expose a support fragment manager.
                    checkFragments(info.name, ((FragmentActivity) act).getSupportFragmentManager().getFragments(), failures);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                // Catching `Throwable` also catches errors such as a failed class load or
                // `AssertionError`, so one broken screen is recorded and the loop moves on to the
                // rest.
                failures.add(info.name + ": " + t);
            }
        }
        // Comparing against the empty string makes the failure message show every collected
        // problem, one per line.
        assertEquals("", String.join("\n", failures));
    }

    /**
     * Stores a completed download record with today's time and creates its file on disk, then
     * returns the id the detail screens are started with. For an image task, the save path is made
     * as a directory and a 4-byte `1.jpg` is written inside it. Otherwise only the parent
     * directory is made and the save path itself becomes the 4-byte file.
     */
    private static String task(String id, String type, String ext) throws Exception {
        DownloadInfo info = new DownloadInfo(id, id, type, ext, "http://127.0.0.1:9/" + id + "." + ext,
                "http://127.0.0.1:9/", "页面", 4);
        info.setStatus("complete");
        info.setUpdateTime(DateUtils.getFullTodayTime());
        DBDownloadHelper.getInstance().addOrUpdate(info);
        File file = new File(info.getFileSavePath());
        (info.isImg() ? file : file.getParentFile()).mkdirs();
        if (info.isImg()) file = new File(file, "1.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4]);
        }
        return id;
    }

    /**
     * Walks fragments depth first, checking each fragment and then its child fragments; failures
     * are labelled with the activity name and the fragment's simple class name.
     */
    private static void checkFragments(String name, List<Fragment> fragments, List<String> failures) throws Exception {
        for (Fragment f : fragments) {
            checkBound(name + "/" + f.getClass().getSimpleName(), f, failures);
            checkFragments(name, f.getChildFragmentManager().getFragments(), failures);
        }
    }

    /**
     * Fields are checked up the whole superclass chain because `getDeclaredFields` returns only
     * the fields a class itself declares. `setAccessible` lets private bound fields be read.
     */
    private static void checkBound(String name, Object target, List<String> failures) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                if (f.isAnnotationPresent(BindView.class) && f.get(target) == null) {
                    failures.add(name + ": " + f.getName() + " not bound");
                }
            }
        }
    }
}
