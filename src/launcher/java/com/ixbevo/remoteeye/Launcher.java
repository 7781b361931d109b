/*
 * Runs the app on a Robolectric phone as a live session. run picks or starts a server, points the
 * app at it through a system property, sets up the phone through Host and builds MainActivity. It
 * then ticks the main looper in 50 ms steps of simulated and real time until the deadline; each
 * tick logs screen changes with a numbered screenshot, new toasts, started activities and newly
 * shown dialogs. The last dialog seen is kept so screenshots show it while it is open, and
 * describe and collect turn a view tree into one line used both to detect changes and to log them.
 */
package com.ixbevo.remoteeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellatec.smartglass.service.TellatecService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The start, doing the host's part: starts the stand-in server in-process (port
 * -Dlauncher.port, default 8090) unless -Dlauncher.server names one, runs MainActivity under
 * Robolectric with the setting pointed at it, keeps the main looper running for
 * -Dlauncher.seconds (default 60), prints what the app shows whenever it changes and writes a
 * screenshot of the window then, numbered, beside -Dlauncher.screenshot (default
 * target/screenshot.png), which gets the last one. -Dlauncher.usbCamera=true plugs a USB camera in
 * once the app runs. With -Dlauncher.headset=true the phone has the headset service stand-in with
 * its headset attached, unplugged after -Dlauncher.detachHeadsetAfter seconds when given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi", shadows = {HostCamera.class, HostYuvImage.class})
public class Launcher {

    public static void main(String[] args) {
        // Turns off Robolectric's preinstrumented Android jars before the test runs; the exit code
        // is 0 only when the test passed.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String url = System.getProperty("launcher.server");
        StandInServer server = null;
        if (url == null) {
            // Without launcher.server a server is started in-process here and stopped at the end;
            // an external one is left alone.
            server = StandInServer.start(Integer.getInteger("launcher.port", 8090));
            url = server.url();
        }
        // Set before the activity is built, so the app finds the server address when it starts.
        System.setProperty("remoteeye.server", url);
        TellatecService headset = Host.phone(RuntimeEnvironment.getApplication(), Boolean.getBoolean("launcher.headset"));
        if (headset != null) System.out.println("[host] headset attached");
        Integer detachAfter = Integer.getInteger("launcher.detachHeadsetAfter");
        // Without launcher.detachHeadsetAfter the deadline is Long.MAX_VALUE and the headset
        // stays; with 5 it falls 5000 ms from now.
        long detach = detachAfter == null ? Long.MAX_VALUE : System.currentTimeMillis() + 1000L * detachAfter;

        // setup() drives create, start, resume and visible, so the window is laid out before the
        // first screenshot.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println("[app] started against " + url);
        if (Boolean.getBoolean("launcher.usbCamera")) Host.attachUsbCamera(RuntimeEnvironment.getApplication());

        String file = System.getProperty("launcher.screenshot", "target/screenshot.png");
        String screen = "";
        int screenshots = 0;
        int toasts = 0;
        Dialog dialog = null;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launcher.seconds", 60);
        while (System.currentTimeMillis() < end) {
            // Advancing the looper clock by 50 ms and sleeping as long keeps simulated time close
            // to wall time, so delayed posts such as the camera's 66 ms frames run at about real
            // pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            if (headset != null && System.currentTimeMillis() > detach) {
                headset.detachHeadset();
                // Cleared so the detach happens only once.
                headset = null;
                System.out.println("[host] headset detached");
            }
            // The prefix makes a switch between main screen and call count as a change even when
            // the texts are the same.
            String now = (activity.isStreaming() ? "in call: " : "main screen: ") + describe(activity.getWindow().getDecorView());
            if (!now.equals(screen)) {
                System.out.println("[app] " + (screen = now));
                // With target/screenshot.png the third change is written to
                // target/screenshot-3.png.
                screenshot(activity, dialog, file.replace(".png", "-" + ++screenshots + ".png"));
            }
            List<Toast> shownToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            // toasts counts the toasts already printed, so only ones shown since the last tick
            // print a line.
            for (; toasts < shownToasts.size(); toasts++) {
                System.out.println("[app] toast: " + ShadowToast.getTextOfLatestToast());
            }
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // printed once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) System.out.println("[app] opens: " + started.getAction() + " " + started.getData() + " " + started.getType());
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only a newly shown dialog is logged and remembered; once it is dismissed, screenshot
            // falls back to the activity.
            if (latest != dialog && latest != null && latest.isShowing()) {
                dialog = latest;
                System.out.println("[app] dialog: " + describe(dialog.getWindow().getDecorView()));
            }
        }
        // The final state goes to the unnumbered file.
        screenshot(activity, dialog, file);
        System.out.println("[app] screenshots: " + file + " and its " + screenshots + " numbered ones");
        // Takes the activity through pause, stop and destroy before stopping a server started
        // here.
        controller.pause().stop().destroy();
        if (server != null) server.stop();
    }

    /** The top window: an open dialog, else the activity. */
    private static void screenshot(MainActivity activity, Dialog dialog, String file) throws Exception {
        View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
        // The decor view must already have a nonzero size; createBitmap rejects a width or height
        // of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the visible views in layout order; named views without text by their id. */
    private static String describe(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, which is then not walked.
        if (view.getVisibility() != View.VISIBLE) return;
        // Checks run in priority order: non-empty text, then a leaf's content description, a
        // bitmap image, a leaf's id name, and otherwise a leaf's class and size; e.g. a 48x48
        // bitmap ImageView without description reads [image 48x48]. ViewGroups add only their
        // children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            texts.add("[" + view.getContentDescription() + "]");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap image = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            texts.add("[image " + image.getWidth() + "x" + image.getHeight() + "]");
        } else if (!(view instanceof ViewGroup) && view.getId() != View.NO_ID) {
            texts.add("#" + view.getResources().getResourceEntryName(view.getId()));
        } else if (!(view instanceof ViewGroup)) {
            texts.add(view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
