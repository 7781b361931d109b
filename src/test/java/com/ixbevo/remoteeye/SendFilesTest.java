/*
 * Drives the send-files flow end to end. choose clicks the send-files button and one item of the
 * chooser dialog and returns the intent MainActivity started. open builds SendFilesActivity from
 * that intent, waits for its expert list, selects the first row and hands the file over through
 * Host.pick. The test then awaits the upload request the server recorded. Photos must be stored
 * rotated as their EXIF orientation says, videos over 250 MB must be refused, and a pushed call
 * must close the screen.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.exifinterface.media.ExifInterface;

import com.ixbevo.remoteeye.ui.SendFilesActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

/** A18 send files: the chooser, the camera, SendFilesActivity's expert list, gallery pick and uploads. */
public class SendFilesTest extends AppTest {

    /** The chooser's option, and what MainActivity started for it. */
    private IntentForResult choose(int item) {
        activity.findViewById(R.id.btnSendFiles).performClick();
        // As the tests use them, item 0 is a camera photo, 1 a camera video and 2 a file picked
        // from the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        assertTrue(activity.isSendFilesActivityOpen());
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** SendFilesActivity as the system starts it; its first row (the connected expert, third in the server's data) picks the file. */
    private ActivityController<SendFilesActivity> open(IntentForResult started, File file) throws Exception {
        assertEquals(SendFilesActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request code 1 identifies SendFilesActivity; the camera intents use 3 for a photo and 4
        // for a video.
        assertEquals(1, started.requestCode);
        ActivityController<SendFilesActivity> controller = Robolectric.buildActivity(SendFilesActivity.class, started.intent).setup();
        ListView list = controller.get().findViewById(R.id.linked_experts_list);
        // The expert list fills asynchronously from the server, so the test waits until the
        // adapter exists and holds all three experts.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // getView builds the first row and clicking it selects that expert before the file
        // arrives.
        list.getAdapter().getView(0, null, list).performClick();
        Host.pick(controller.get(), file);
        return controller;
    }

    private void toast(String text) {
        runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void photoFromTheCameraThenAPickedImageIsStoredUpright() throws Exception {
        IntentForResult camera = choose(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(3, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.pointmedia.remotesupport.provider", output.getAuthority());
        // A RESULT_OK from the camera makes MainActivity start SendFilesActivity, which the next
        // getNextStartedActivityForResult picks up.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        File photo = File.createTempFile("photo", ".jpg");
        // The image is 40 wide and 20 high and tagged ROTATE_90, so the stored file must come out
        // 20 wide and 40 high.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        ActivityController<SendFilesActivity> sendFiles = open(shadowOf(activity).getNextStartedActivityForResult(), photo);
        // Element 1 of the recorded request is its body; the photo endpoint gets userId as a
        // number (7L), while the video endpoint below gets it as the string "7".
        Map<?, ?> body = (Map<?, ?>) await("/ExternalApps/SendFileToServer").get(1);
        assertEquals(7L, body.get("userId"));
        BufferedImage stored = ImageIO.read(new File((String) body.get("file")));
        assertEquals(20, stored.getWidth());
        assertEquals(40, stored.getHeight());
        toast("The image was sent to Laura Expert.");
        assertTrue(sendFiles.get().isFinishing());
    }

    @Test
    public void videosUpTo250MegabytesAreUploadedAndACallClosesTheScreen() throws Exception {
        IntentForResult camera = choose(1);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        assertEquals(4, camera.requestCode);

        File video = File.createTempFile("clip", ".mp4");
        // 300,000 bytes is far under the limit, and the uploaded file must keep that exact length.
        Files.write(video.toPath(), new byte[300_000]);
        ActivityController<SendFilesActivity> first = open(choose(2), video);
        Map<?, ?> fields = (Map<?, ?>) await("/ExternalApps/SendVideoFileToServer").get(1);
        assertEquals("7", fields.get("userId"));
        assertEquals(300_000, new File((String) fields.get("file")).length());
        toast("The video was sent to Laura Expert.");
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        // Destroying the finished screen must unregister it from the default EventBus, so later
        // events do not reach a dead activity.
        assertFalse(EventBus.getDefault().isRegistered(first.get()));

        File large = File.createTempFile("large", ".mp4");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            // 251 × 1024 × 1024 bytes gives getFileMegabytes 251, which is over the 250 limit, so
            // the upload is refused and the screen stays open.
            file.setLength(251L * 1024 * 1024);
        }
        ActivityController<SendFilesActivity> second = open(choose(2), large);
        toast(activity.getString(R.string.video_too_large));
        assertNull(server.await("/ExternalApps/SendVideoFileToServer", 0));
        assertFalse(second.get().isFinishing());
        // The pushed call data closes SendFilesActivity even though it is still waiting for a
        // valid file.
        server.push("getCallOT", "key", "session-a18", "token", "{}", 1);
        runUntil(() -> second.get().isFinishing());
    }

    @Test
    public void mimeTypesAndMegabytes() {
        assertEquals("image/jpeg", Utils.getMimeType("/Pictures/Remote Help Photo 1.JPG"));
        assertEquals("video/mp4", Utils.getMimeType("/Movies/clip.mp4"));
        // A path with no extension gets an empty type, not null.
        assertEquals("", Utils.getMimeType("/Movies/clip"));
        // Megabytes are rounded down: one byte short of 251 × 1024 × 1024 counts as 250, so a file
        // is refused only from exactly 251 MB.
        assertEquals(250, Utils.getFileMegabytes(251L * 1024 * 1024 - 1));
        assertEquals(251, Utils.getFileMegabytes(251L * 1024 * 1024));
    }
}
