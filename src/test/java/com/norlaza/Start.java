/*
 * Plays the device's part around the app: boot starts the stub servers, mounts storage and
 * launches the launcher activity. step then runs the main looper and turns the activities the app
 * started or finished into a stack of Robolectric controllers. stack and intents stay
 * index-aligned, each intent the one that started the controller at the same index; forResult
 * marks intents that want a result, and outside collects intents naming classes not in the app.
 * start loops for the configured seconds, printing changed screen text and new toasts and saving
 * screenshots; StartJobsTest reuses boot, run and top.
 */
package com.norlaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubservers.StubServers;

/**
 * Stand-in for the device's host (run by the start profile): launches the manifest's launcher
 * activity, starts each activity the app starts, runs the main looper, prints the texts on screen
 * and writes a screenshot of the windows (native graphics, named by the start profile), for start.seconds seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The last element is the top activity.
     */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final List<Intent> intents = new ArrayList<>(), forResult = new ArrayList<>(),
            outside = new ArrayList<>();

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land") // a tablet in landscape, as the app is made for
    public void start() throws Exception {
        // start.seconds defaults to 60, so end lies 60 000 ms ahead.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("start.seconds", 60);
        String shot = System.getProperty("start.screenshot", "target/screen.png");
        boot();
        String texts = "", toast = null;
        for (int n = 0; System.currentTimeMillis() < end; n++) {
            step();
            String now = texts();
            // Only changes are printed, so a still screen prints nothing from step to step.
            if (!now.equals(texts))
                System.out.println("screen: " + (texts = now));
            if (ShadowToast.getLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast))
                System.out.println("toast: " + (toast = ShadowToast.getTextOfLatestToast()));
            try {
                // A screenshot every 20 steps (each at least 50 ms of sleep) and once at the end;
                // a failing draw is printed and the loop goes on.
                if (n % 20 == 0 || System.currentTimeMillis() >= end)
                    screenshot(shot);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** The host's part of a launch: the servers, the main thread's name, the storage mounted, the launcher activity. */
    void boot() {
        StubServers.start();
        Thread.currentThread().setName("main");
        // Robolectric's native graphics look up their JNI classes on the first file decode (its nativeIsSeekable)
        // and abort when two of the shelf's thumbnail threads make it at once: decode a file here, on the main thread.
        android.graphics.BitmapFactory.decodeFile("res/drawable/shelf_left.png");
        // Reports external storage as mounted, so the app's sdcard paths are usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), false);
    }

    /** Boots the app and runs it until the shelf shows. */
    NorlazaShelfActivity shelf() throws InterruptedException {
        boot();
        // Gives up after 20 s; if the shelf never shows, the cast below fails.
        run(20000, () -> top() instanceof NorlazaShelfActivity);
        return (NorlazaShelfActivity) top();
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the host until the condition holds, at most ms milliseconds. */
    void run(long ms, BooleanSupplier until) throws InterruptedException {
        // The condition is checked before each step, so one that already holds runs no step.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !until.getAsBoolean(); )
            step();
    }

    /** Runs the main looper for 50 ms, then ends the finished activities and starts the started ones. */
    void step() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
        List<Intent> started = new ArrayList<>(), results = new ArrayList<>();
        // Each intent is inserted at the front, reversing the order the shadow hands them out;
        // they are launched in that reversed order below.
        for (Intent in; (in = shadowOf(app).getNextStartedActivity()) != null; )
            started.add(0, in);
        // A negative request code means no result is wanted, as with startActivityForResult on
        // Android, so such starts are treated as plain ones.
        for (IntentForResult r; !stack.isEmpty()
                && (r = shadowOf(stack.get(0).get()).getNextStartedActivityForResult()) != null; )
            if (r.requestCode >= 0)
                results.add(r.intent);
        // Walks from the top down, so removing index i leaves the lower indexes valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            // Only finishing activities are torn down. Only the top one is resumed, so only it is
            // paused before stop; lower ones were paused when they were covered.
            if (!c.get().isFinishing())
                continue;
            (i == stack.size() - 1 ? c.pause() : c).stop().destroy();
            stack.remove(i);
            Intent in = intents.remove(i);
            System.out.println("finished: " + c.get().getClass().getName());
            // A result goes to the activity below only when the intent was launched for result;
            // remove makes sure it is delivered once.
            if (i > 0 && forResult.remove(in))
                shadowOf(stack.get(i - 1).get()).receiveResult(in,
                        shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            // The one below is resumed only when the finished activity was the top.
            if (i > 0 && i == stack.size())
                stack.get(i - 1).resume();
        }
        for (Intent in : started)
            launch(in, results.contains(in));
    }

    void launch(Intent intent, boolean bForResult) {
        Class<?> cls = null;
        try {
            // A class that can't be loaded, or an intent with no component (a caught
            // NullPointerException), counts as started outside the app.
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            System.out.println("started outside the app: " + intent);
            outside.add(intent);
            return;
        }
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).pause();
        System.out.println("start: " + cls.getName());
        if (bForResult)
            forResult.add(intent);
        intents.add(intent);
        stack.add(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup());
    }

    static String texts() {
        StringBuilder sb = new StringBuilder();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            texts(v, sb);
        return sb.toString();
    }

    static void texts(View v, StringBuilder sb) {
        // Hidden views and their whole subtrees are skipped; texts are joined by " | " in tree
        // order.
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), sb);
    }

    static void screenshot(String file) throws Exception {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Bitmap bm = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!v.isShown() || v.getWidth() == 0)
                continue;
            canvas.save();
            // Centres each window on the display, so a 400 px wide window on a 1280 px display is
            // drawn at x = 440.
            canvas.translate((dm.widthPixels - v.getWidth()) / 2, (dm.heightPixels - v.getHeight()) / 2);
            v.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
