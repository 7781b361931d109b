/*
 * Checks the headset display's lifecycle through a listener that records each callback as a string
 * in calls and keeps the last opened Display. A Presentation shown on that display must stop
 * showing once the headset closes the display. Opening a surface while a display is open closes
 * the display with reason 0. Detaching the headset closes with reason 1, and a later open on the
 * detached headset yields only another close.
 */
package com.tellatec.smartglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Presentation;
import android.view.Display;
import android.view.Surface;

import com.tellatec.smartglass.core.DisplayListener;
import com.tellatec.smartglass.core.Headset;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** B4: the headset display, as a virtual display to present on or as a plain surface. */
public class DisplayTest extends HeadsetTest {
    private final List<String> calls = new ArrayList<>();
    private Display display;

    private final DisplayListener listener = new DisplayListener() {
        @Override
        public void onDisplayOpened(Display d) {
            // Kept so the first test can build a Presentation on the display the headset opened.
            display = d;
            calls.add("opened " + d.getName() + " " + d.getWidth() + "x" + d.getHeight());
        }

        @Override
        public void onDisplaySurfaceOpened(Surface surface, int width, int height, int density) {
            calls.add("surface " + width + "x" + height + "@" + density);
        }

        @Override
        public void onDisplayClosed(int reason) {
            calls.add("closed " + reason);
        }
    };

    @Test
    public void presentationShowsOnTheHeadsetDisplayUntilItCloses() {
        headset.openDisplay(listener, null);
        idle();
        Presentation hud = new Presentation(app, display);
        hud.show();
        assertTrue(hud.isShowing());
        headset.closeDisplay();
        idle();
        assertFalse(hud.isShowing());
        headset.openDisplaySurface(listener, null);
        idle();
        // The order shows the close (reason 0) arriving before the surface opens.
        assertEquals(List.of("opened Tellatec Display 640x360", "closed 0", "surface 640x360@160"), calls);
    }

    /** Opening closes the display open before; the headset's unplugging closes it, and none opens after. */
    @Test
    public void oneDisplayAtATimeAndNoneWithoutTheHeadset() {
        // A reference is kept because onHeadsetDisconnected in the base class sets headset to
        // null.
        Headset unplugged = headset;
        headset.openDisplay(listener, null);
        headset.openDisplaySurface(listener, null);
        idle();
        service.detachHeadset();
        idle();
        unplugged.openDisplay(listener, null);
        idle();
        // The second "closed 1" is the only reply to opening a display on the detached headset; no
        // open callback follows.
        assertEquals(List.of("opened Tellatec Display 640x360", "closed 0", "surface 640x360@160", "closed 1", "closed 1"), calls);
    }
}
