/*
 * Tests drawing on an image shared with the expert: the worker's strokes become path messages sent
 * to the hub, and the expert's canvas objects are painted onto the image. Pixel checks read the
 * DrawingView's bitmap, which is why the native graphics mode is set. Helpers build touch strokes,
 * wrap the expert's JSON in a CanvasObjectEvent and read private fields by reflection. Some tests
 * go through the hub, while others drive a DrawingManager directly over a white bitmap.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.signalr4j.client.hubs.HubProxy;
import com.ixbevo.remoteeye.events.CanvasObjectEvent;
import com.ixbevo.remoteeye.image.DrawingManager;
import com.ixbevo.remoteeye.image.DrawingView;
import com.opentok.android.PublisherKit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

/** A9 drawing on an image with the expert, and the drawing rules; pixels need native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest extends AppTest {

    /**
     * Reads a private field declared by the object's own class, since getDeclaredField does not
     * see inherited fields; ContentTest uses it as well.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A finger stroke through the points (x, y, ...), then lifted at the last one. */
    private static void stroke(View view, float... xy) {
        // All events share one timestamp: the first point is a press, the rest are moves, and the
        // lift repeats the last point, so xy must hold at least one pair.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    /** The expert's canvas object: type, colour, stroke width, cap, join, canvas size and the rest. */
    private static CanvasObjectEvent object(String type, String color, int width, String cap, String join, int canvasWidth, String more) throws Exception {
        // The canvas height is always half its width, matching the two-to-one images used here,
        // and the params string becomes the only element of array A.
        String params = "{\"action\":\"ADD\",\"id\":1,\"type\":\"" + type + "\",\"stroke\":\"" + color + "\",\"fill\":\"" + color
                + "\",\"strokeWidth\":" + width + ",\"strokeLineCap\":\"" + cap + "\",\"strokeLineJoin\":\"" + join
                + "\",\"strokeMiterLimit\":10,\"canvasWidth\":" + canvasWidth + ",\"canvasHeight\":" + canvasWidth / 2 + "," + more + "}";
        return new CanvasObjectEvent(new JSONObject().put("A", new JSONArray().put(params)));
    }

    /**
     * Assumes the view is a DrawingView whose drawable is a BitmapDrawable.
     */
    private static int pixel(View view, int x, int y) {
        return ((BitmapDrawable) ((DrawingView) view).getDrawable()).getBitmap().getPixel(x, y);
    }

    /**
     * These are expert canvas units: at the scale of two used below, the rect spans x 20 to 80 and
     * y 20 to 60 in image pixels.
     */
    private static final String RECT = "\"left\":10,\"top\":10,\"width\":30,\"height\":20";

    @Test
    public void expertAndWorkerDrawOnTheImageWhileTheVideoPauses() throws Exception {
        await("deviceconnected");
        // getCallOT starts a call, which creates the video publisher that the image then pauses.
        server.push("getCallOT", "key", "draw", "token", "{}", 0);
        await("zoomLevels");
        PublisherKit publisher = (PublisherKit) field(field(activity, "tokboxManager"), "otPublisher");
        server.push("showImageRealtimeEdit", Base64.encodeToString(ContentTest.png(200, 100), Base64.NO_WRAP));
        assertEquals(List.of(ContentTest.UID, false), await("deviceLoadsDocument"));
        assertFalse(publisher.getPublishVideo());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // A worker stroke reaches the hub as SendPathObject with the device id first.
        stroke(view, 100, 200, 150, 250);
        assertEquals(ContentTest.UID, await("SendPathObject").get(0));

        // The expert's canvas is 100 wide against a 200 pixel image, so the rect's left edge lands
        // at x 20 with a 4 pixel stroke, and pixel (20, 40) turns red.
        server.push("sendCanvasObject", object("rect", "#ff0000", 2, "butt", "miter", 100, RECT).getParams().toString());
        runUntil(() -> pixel(view, 20, 40) == Color.RED);
        server.push("removeAllObjectsOnCanvas");
        runUntil(() -> pixel(view, 20, 40) == Color.WHITE);
        dialog.findViewById(R.id.cancel_button).performClick();
        await("hideImageFromDevice");
        assertTrue(publisher.getPublishVideo());
        // Closing the image resumes video and leaves no CanvasObjectEvent subscriber on the event
        // bus.
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(CanvasObjectEvent.class));
    }

    @Test
    public void imageDataThatIsNoImageIsReportedAsAnError() throws Exception {
        await("deviceconnected");
        // Text that is not base64 and base64 that is not an image both end in
        // errorDownloadingImage.
        for (String data : new String[]{"no base64!", Base64.encodeToString("no image".getBytes(), Base64.NO_WRAP)}) {
            server.push("showImageRealtimeEdit", data);
            assertEquals(ContentTest.UID, await("errorDownloadingImage").get(0));
        }
    }

    @Test
    public void strokesAreSentRelativeToTheLetterboxedImageAndClampedToIt() throws Exception {
        await("deviceconnected");
        // These views use the hub directly, outside any dialog, and are laid out at 300 by 300.
        HubProxy hub = ((HubManager) field(activity, "hubManager")).getHub();
        // a wide image gets bars above and below: the image lies at (0, 75)-(300, 225)
        DrawingView wide = new DrawingView(activity, true, hub, 200, 100);
        wide.layout(0, 0, 300, 300);
        // Y is clamped into 75 to 225 and shifted up by 75, so (30, 100) becomes (30, 25) and (60,
        // 299) becomes (60, 150). Inner points become quadratic control points, and each curve
        // ends midway to the next point, such as (45, 87.5) between (30, 25) and (60, 150). A line
        // ends at the last point, and the width sent is the image's 300.
        stroke(wide, 10, 0, 30, 100, 60, 299);
        assertEquals("{\"width\":300,\"path\":[[\"M\",10,0],[\"Q\",10,0,20,12.5],[\"Q\",30,25,45,87.5],[\"L\",60,150]]}", await("SendPathObject").get(1));
        // A single touch gives a move and a line to the same point, with (50, 100) mapped to (50,
        // 25).
        stroke(wide, 50, 100);
        assertEquals("{\"width\":300,\"path\":[[\"M\",50,25],[\"L\",50,25]]}", await("SendPathObject").get(1));
        // a tall one left and right: (75, 0)-(225, 300)
        DrawingView tall = new DrawingView(activity, true, hub, 100, 200);
        tall.layout(0, 0, 300, 300);
        // X is clamped into 75 to 225 and shifted, so 0, 100, 110 and 299 give 0, 25, 35 and 150,
        // and the width sent is the image's on-screen 150.
        stroke(tall, 0, 10, 100, 20, 110, 30, 299, 40);
        assertEquals("{\"width\":150,\"path\":[[\"M\",0,10],[\"Q\",0,10,12.5,15],[\"Q\",25,20,30,25],[\"Q\",35,30,92.5,35],[\"L\",150,40]]}", await("SendPathObject").get(1));
    }

    @Test
    public void rectsPathsAndTextScaleFromTheExpertsCanvas() throws Exception {
        // No hub or dialog is involved: events go straight to DrawingManager over a 200 by 100
        // white bitmap.
        DrawingView view = new DrawingView(activity);
        DrawingManager drawing = new DrawingManager(activity, white(200, 100), view, (TokboxManager) field(activity, "tokboxManager"));
        // the expert's canvas is half the image's size
        drawing.onEventMainThread(object("rect", "#ff0000", 2, "butt", "miter", 100, RECT));
        drawing.onEventMainThread(object("path", "#0000ff", 2, "butt", "miter", 100, "\"pathOffset\":{\"x\":0,\"y\":0},\"path\":[[\"M\",0,45],[\"L\",50,45]]"));
        drawing.onEventMainThread(object("i-text", "#00ff00", 1, "butt", "miter", 100, "\"fontSize\":10,\"left\":60,\"top\":40,\"text\":\"WW\""));
        // a closed triangle: Z draws its closing edge
        drawing.onEventMainThread(object("path", "#0000ff", 2, "butt", "miter", 100, "\"pathOffset\":{\"x\":0,\"y\":0},\"path\":[[\"M\",85,5],[\"L\",95,5],[\"L\",95,15],[\"Z\"]]"));
        // The triangle scales to (170, 10), (190, 10) and (190, 30), and only the closing edge
        // from (190, 30) back to (170, 10) passes (180, 20).
        assertEquals(Color.BLUE, pixel(view, 180, 20));
        assertEquals(Color.RED, pixel(view, 20, 40));
        // The rect is stroked but not filled despite its fill colour, so its inside at (50, 40)
        // stays white.
        assertEquals(Color.WHITE, pixel(view, 50, 40));
        assertEquals(Color.WHITE, pixel(view, 10, 15));
        // The line at canvas y 45 lands at image y 90 from x 0 to 100, so (90, 90) is blue and the
        // unscaled spot (40, 45) stays white.
        assertEquals(Color.BLUE, pixel(view, 90, 90));
        assertEquals(Color.WHITE, pixel(view, 40, 45));
        // The text anchor scales to (120, 80) and the font size to 20, so green glyph pixels are
        // counted in the 30 by 20 box starting at (120, 60).
        int green = 0;
        for (int x = 120; x < 150; x++) {
            for (int y = 60; y < 80; y++) if (pixel(view, x, y) == Color.GREEN) green++;
        }
        assertTrue(green > 20);
    }

    @Test
    public void capsAndJoinsFollowTheExpertsStyleWithSquareCapsAndRoundJoinsOtherwise() throws Exception {
        DrawingView view = new DrawingView(activity);
        DrawingManager drawing = new DrawingManager(activity, white(200, 100), view, (TokboxManager) field(activity, "tokboxManager"));
        String[] caps = {"butt", "round", "other"};
        for (int i = 0; i < 3; i++) {
            // A canvas width of 200 matches the image, so nothing is scaled, and each 10 wide line
            // runs from x 20 to 40 on its own row.
            int y = 20 + 30 * i;
            drawing.onEventMainThread(object("path", "#ff0000", 10, caps[i], "round", 200,
                    "\"pathOffset\":{\"x\":0,\"y\":0},\"path\":[[\"M\",20," + y + "],[\"L\",40," + y + "]]"));
        }
        // A butt cap ends at x 40, so (43, 20) is white. A round cap of radius 5 reaches (43, 50)
        // but not (44, 54), which lies about 5.7 from the end (40, 50). The unknown value falls
        // back to a square cap, whose corner covers (44, 84).
        assertEquals(Color.WHITE, pixel(view, 43, 20));
        assertEquals(Color.RED, pixel(view, 43, 50));
        assertEquals(Color.WHITE, pixel(view, 44, 54));
        assertEquals(Color.RED, pixel(view, 44, 84));
        String[] joins = {"miter", "bevel", "other"};
        for (int i = 0; i < 3; i++) {
            drawing.onEventMainThread(object("rect", "#ff0000", 10, "butt", joins[i], 200,
                    "\"left\":" + (80 + 40 * i) + ",\"top\":20,\"width\":20,\"height\":20"));
        }
        // outer corners at x 75, 115, 155, y 15: only the mitred one is square
        assertEquals(Color.RED, pixel(view, 75, 15));
        assertEquals(Color.WHITE, pixel(view, 115, 15));
        assertEquals(Color.WHITE, pixel(view, 155, 15));
        // the round join covers what the bevel cuts off
        assertEquals(Color.WHITE, pixel(view, 116, 17));
        assertEquals(Color.RED, pixel(view, 156, 17));
    }

    private static Bitmap white(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }
}
