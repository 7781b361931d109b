/*
 * Presents one service-provided display to the app's DisplayListener, either as a VirtualDisplay
 * drawn into the service's Surface or as the raw Surface with its size and density. handleEvent
 * opens the session on DISPLAY_OPENED and tears it down on DISPLAY_CLOSED through release. A
 * non-null mSurface marks the session as open. Every listener callback is posted to mHandler.
 */
package com.tellatec.smartglass.core.internal;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.tellatec.smartglass.core.DisplayListener;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;

import java.util.Objects;

class DisplaySession {
    /**
     * Fixed at construction. It decides whether DISPLAY_OPENED creates a VirtualDisplay or passes
     * the Surface straight to the listener.
     */
    enum Mode {VIRTUAL_DISPLAY, SURFACE}

    private final Context mContext;
    private final DisplayListener mListener;
    private final Handler mHandler;
    private final IBinder mToken;
    private final Mode mMode;

    /**
     * Both are null while closed. DISPLAY_OPENED sets them, and release clears them at once.
     */
    private VirtualDisplay mDisplay;
    private Surface mSurface;

    DisplaySession(Context context, DisplayListener listener, Handler handler, Mode mode, IBinder token) {
        mContext = context;
        mListener = listener;
        mHandler = handler;
        mMode = mode;
        mToken = token;
    }

    IBinder getToken() {
        return mToken;
    }

    void release(final int reason) {
        // On API 20 and later the surface is detached from the virtual display right away.
        // Releasing the objects themselves waits until the listener has been told the display is
        // closed.
        if (Build.VERSION.SDK_INT >= 20) {
            if (mDisplay != null) {
                mDisplay.setSurface(null);
            }
        }

        // These are captured before the fields are cleared below, because the runnable runs after
        // release returns.
        final Surface surface = mSurface;
        final VirtualDisplay display = mDisplay;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onDisplayClosed(reason);
                if (Build.VERSION.SDK_INT >= 19 && display != null) {
                    display.release();
                }
                if (surface != null) {
                    surface.release();
                }
            }
        });

        mDisplay = null;
        mSurface = null;
    }

    /**
     * Returns true only for DISPLAY_CLOSED. DISPLAY_OPENED and any other event return false.
     */
    boolean handleEvent(ClientEvent event, Bag data) {
        switch (event) {
            case DISPLAY_OPENED: {
                final Surface surface = data.get(Bag.Key.DISPLAY_SURFACE);
                final int width = data.get(Bag.Key.DISPLAY_WIDTH, 0);
                final int height = data.get(Bag.Key.DISPLAY_HEIGHT, 0);
                final int density = data.get(Bag.Key.DISPLAY_DENSITY, 0);
                // A missing surface throws here, before any session state has changed.
                Objects.requireNonNull(surface, "Missing display surface");

                // If the display is opened again, the old session is released first with reason 4,
                // so the listener gets onDisplayClosed before the new open callback.
                if (mSurface != null) {
                    Log.w("TellatecApi", "DISPLAY_OPENED receive on already opened display");
                    release(4);
                }
                // The surface is stored before the mode branch. Even if virtual display creation
                // fails below, a later release still frees this surface.
                mSurface = surface;

                switch (mMode) {
                    case VIRTUAL_DISPLAY: {
                        if (Build.VERSION.SDK_INT >= 19) {
                            DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
                            if (dm == null) {
                                Log.e("TellatecApi", "Failed to get DisplayManager");
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListener.onDisplayClosed(4);
                                    }
                                });
                                break;
                            }
                            // If the Bag lacks width, height or density, the display is created
                            // with 0 for that value.
                            mDisplay = dm.createVirtualDisplay("Tellatec Display", width, height, density,
                                    surface, 0);
                            final Display display = mDisplay.getDisplay();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onDisplayOpened(display);
                                }
                            });
                        } else {
                            Log.e("TellatecApi", "Creating virtual displays requires API level 19");
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onDisplayClosed(4);
                                }
                            });
                        }
                        break;
                    }
                    case SURFACE: {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onDisplaySurfaceOpened(surface, width, height, density);
                            }
                        });
                        break;
                    }
                }
                return false;
            }
            case DISPLAY_CLOSED: {
                // If the Bag gives no close reason, 4 is passed to release.
                release(data.get(Bag.Key.DISPLAY_CLOSE_REASON, 4));
                return true;
            }
        }
        return false;
    }
}
