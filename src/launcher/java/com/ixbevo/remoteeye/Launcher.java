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
 * -Dlauncher.seconds (default 60), prints what the app shows and writes a screenshot of the
 * window to -Dlauncher.screenshot (default target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String url = System.getProperty("launcher.server");
        StandInServer server = null;
        if (url == null) {
            server = StandInServer.start(Integer.getInteger("launcher.port", 8090));
            url = server.url();
        }
        System.setProperty("remoteeye.server", url);
        Host.phone(RuntimeEnvironment.getApplication());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println("[app] started against " + url);
        System.out.println("[app] main screen: " + describe(activity.getWindow().getDecorView()));

        String shown = "";
        String snackbar = "";
        int toasts = 0;
        Dialog dialog = null;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launcher.seconds", 60);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            String status = ((TextView) activity.findViewById(R.id.connectionStatus)).getText().toString();
            if (!status.equals(shown)) System.out.println("[app] status: " + (shown = status));
            List<Toast> shownToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < shownToasts.size(); toasts++) {
                System.out.println("[app] toast: " + ShadowToast.getTextOfLatestToast());
            }
            TextView bar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            String snack = bar != null && bar.isShown() ? bar.getText().toString() : "";
            if (!snack.equals(snackbar)) System.out.println("[app] snackbar: " + ((snackbar = snack).isEmpty() ? "(closed)" : snack));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) System.out.println("[app] opens: " + started.getAction() + " " + started.getData() + " " + started.getType());
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != dialog && latest != null && latest.isShowing()) {
                dialog = latest;
                System.out.println("[app] dialog: " + describe(dialog.getWindow().getDecorView()));
            }
        }
        System.out.println("[app] main screen: " + describe(activity.getWindow().getDecorView()));

        View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("launcher.screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[app] screenshot: " + file);
        controller.pause().stop().destroy();
        if (server != null) server.stop();
    }

    /** The texts of the visible views, in layout order. */
    private static String describe(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            texts.add("[" + view.getContentDescription() + "]");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap image = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            texts.add("[image " + image.getWidth() + "x" + image.getHeight() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
