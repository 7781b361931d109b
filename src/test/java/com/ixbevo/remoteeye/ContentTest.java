/*
 * Drives the worker app against a test hub server and checks how the messages, images and
 * documents the expert sends are shown, and what the app reports back. Each test first awaits the
 * device's connection and then pushes a hub call from the server. It then awaits the hub calls or
 * HTTP requests the app makes in reply and inspects dialogs, toasts and started activities. put
 * uploads bytes so that pushed calls can carry a URL the app downloads from the same server, and
 * png builds image bytes of a chosen size.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.R.id;
import com.ixbevo.remoteeye.image.ImageDownloaderShowTask;
import com.ixbevo.remoteeye.ui.BtnAddChat;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** A7 chat, A8 images, A10 documents: what the expert sends reaches the screen and the hub. */
public class ContentTest extends AppTest {
    /**
     * The assertions compare this value against the first argument of the app's hub calls.
     */
    static final String UID = "5f3a9c0e12b4d678";

    /** Serves a file as the expert does; returns its URL. */
    String put(String name, byte[] bytes) throws Exception {
        // The upload goes to the server's operator/files path, and the response body, trimmed of
        // whitespace, is the URL the tests push to the app.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "operator/files/" + name).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(bytes);
        return new String(c.getInputStream().readAllBytes()).trim();
    }

    /** A white PNG. */
    static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Returns null until a message bar exists in the window, so callers check for null before
     * isShown.
     */
    private TextView snackbar() {
        return activity.getWindow().getDecorView().findViewById(id.snackbar_text);
    }

    @Test
    public void chatShowsTheExpertsMessagesAndSendsTheWorkersText() {
        await("deviceconnected");
        // The HTML markup is dropped on display, so the bar reads "Valve 3", and messageReceived
        // is reported with no arguments.
        server.push("showMessage", "<b>Valve</b> 3");
        assertEquals(List.of(), await("messageReceived"));
        runUntil(() -> snackbar() != null && snackbar().isShown());
        assertEquals("Valve 3", snackbar().getText().toString());
        // Tapping the bar's action hides the message and reports hideMessageFromDevice with the
        // device id.
        activity.getWindow().getDecorView().findViewById(id.snackbar_action).performClick();
        assertEquals(List.of(UID), await("hideMessageFromDevice"));

        activity.findViewById(R.id.btnChatLayout).performClick();
        AlertDialog chat = ShadowAlertDialog.getLatestAlertDialog();
        // An empty text is not sent, so the chat dialog stays open.
        chat.findViewById(R.id.btnSendChat).performClick();
        assertTrue(chat.isShowing());
        ((EditText) chat.findViewById(R.id.etChat)).setText("Done");
        chat.findViewById(R.id.btnSendChat).performClick();
        assertFalse(chat.isShowing());
        assertEquals(List.of(UID, "Done"), await("sendTextMessage"));
        runUntil(() -> activity.getString(R.string.messageSentOk).equals(ShadowToast.getTextOfLatestToast()));
        // the hub's thread that reported the send does not stay inside the chat button
        runUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(BtnAddChat.class.getName())));

        // on glasses a dialog: back tells the hub, the expert's hideMessage closes it
        ShadowBuild.setManufacturer("EPSON");
        ShadowBuild.setModel("BT-300");
        server.push("showMessage", "Open it");
        await("messageReceived");
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Open it", ((TextView) dialog.findViewById(R.id.tvmsg)).getText().toString());
        dialog.onBackPressed();
        assertEquals(List.of(UID), await("hideMessageFromDevice"));
        server.push("showMessage", "Again");
        // A second showMessage shows the same dialog object again.
        runUntil(dialog::isShowing);
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first shows that closing the dialog on hideMessage sets immersive
        // sticky mode again.
        decor.setSystemUiVisibility(0);
        server.push("hideMessage");
        runUntil(() -> !dialog.isShowing());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    @Test
    public void imageIsShownFullScreenUntilClosedAndABadUrlIsReported() throws Exception {
        await("deviceconnected");
        // For a plain image, deviceLoadsDocument carries true, where documents and editable images
        // carry false.
        server.push("showImage", put("photo.png", png(400, 200)));
        assertEquals(List.of(UID, true), await("deviceLoadsDocument"));
        Dialog image = ShadowDialog.getLatestDialog();
        assertTrue(image.isShowing());
        // no drawing on a plain image
        long t = SystemClock.uptimeMillis();
        // A touch on a plain image is not consumed, because it has no drawing layer.
        assertFalse(image.findViewById(android.R.id.content).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0)));
        image.findViewById(R.id.cancel_button).performClick();
        assertEquals(List.of(UID), await("hideImageFromDevice"));
        assertFalse(image.isShowing());

        // This file was never uploaded, so the download fails, and the app reports
        // errorDownloadingImage with the device id and shows a toast.
        server.push("showImage", server.url() + "files/missing.png");
        assertEquals(UID, await("errorDownloadingImage").get(0));
        runUntil(() -> activity.getString(R.string.error_downloading_image).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void documentIsStoredOpenedInAViewerAndDeletedWhenTheCallEndsAndOnExit() throws Exception {
        await("deviceconnected");
        String url = put("manual.pdf", "%PDF-1.4".getBytes());
        server.push("showDocument", url);
        assertEquals(List.of(UID, false), await("deviceLoadsDocument"));
        assertEquals("Document downloaded: manual.pdf", ShadowToast.getTextOfLatestToast());
        // The document goes to a viewer through an ACTION_VIEW intent with a content URI under
        // documents, the PDF MIME type taken from the .pdf name, and read permission granted.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content://com.pointmedia.remotesupport.provider/external_files/documents/manual.pdf", viewer.getDataString());
        assertEquals("application/pdf", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stored file keeps the name from its URL in the app's PDF directory and holds the
        // uploaded bytes.
        File file = new File(Directories.getPDFFilePath(activity), "manual.pdf");
        assertEquals("%PDF-1.4", Files.readString(file.toPath()));

        // Ending the call deletes the stored document, and pushing the same URL again downloads it
        // anew.
        activity.disconnect();
        assertFalse(file.exists());
        server.push("showDocument", url);
        await("deviceLoadsDocument");
        assertTrue(file.exists());
        // Destroying the activity deletes the stored document as well.
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(file.exists());
    }

    @Test
    public void aDocumentThatCannotBeDownloadedIsReported() {
        await("deviceconnected");
        server.push("showDocument", server.url() + "files/missing.pdf");
        runUntil(() -> activity.getString(R.string.error_problem_downloading).equals(ShadowToast.getTextOfLatestToast()));
        // A zero wait checks that no deviceLoadsDocument was sent after the failed download.
        assertNull(server.await("deviceLoadsDocument", 0));
    }

    @Test
    public void documentNameIsTheUrlsLastNonEmptySegment() throws Exception {
        // saveDocument is private, so it is called by reflection on the activity's own
        // downloadDocument instance.
        Method save = DownloadDocument.class.getDeclaredMethod("saveDocument", String.class);
        save.setAccessible(true);
        Object documents = DrawingTest.field(activity, "downloadDocument");
        // The name is the last non-empty path segment: docs/manual.pdf gives manual.pdf, and in
        // guide.pdf/ the empty segment after the slash is skipped.
        assertEquals("manual.pdf", save.invoke(documents, put("docs/manual.pdf", new byte[1])));
        assertEquals("guide.pdf", save.invoke(documents, put("guide.pdf/", new byte[1])));
    }

    @Test
    public void imagesAreDecodedAtTheLargestHalvingThatStillCoversTheScreen() throws Exception {
        Method sample = ImageDownloaderShowTask.class.getDeclaredMethod("calculateInSampleSize", BitmapFactory.Options.class, int.class, int.class);
        sample.setAccessible(true);
        ImageDownloaderShowTask task = new ImageDownloaderShowTask(activity, null, null);
        // Each row holds width, height and the expected sample size for a 1000 by 750 target. For
        // 4000 by 3000, dividing by 4 gives exactly 1000 by 750, and 8 would fall below it. For
        // 1999 by 1499, halving gives 999 by 749, which is too small, so the size is 1. An image
        // under the target on either side, such as 4000 by 700, stays at 1.
        int[][] cases = {{4000, 3000, 4}, {8000, 6000, 8}, {1999, 1499, 1}, {800, 600, 1}, {4000, 700, 1}};
        for (int[] c : cases) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = c[0];
            options.outHeight = c[1];
            assertEquals(c[0] + "x" + c[1], c[2], sample.invoke(task, options, 1000, 750));
        }
    }
}
