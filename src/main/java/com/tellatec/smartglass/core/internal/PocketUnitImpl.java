/*
 * Represents one pocket unit reached through a Connection: it keeps the unit's id and serial,
 * caches its battery level and passes battery changes on to registered callbacks. execute adds the
 * pocket id to each request before handing it to the connection, and after disconnect() it answers
 * with a disconnected error instead. The connection and level are volatile so other threads see
 * the latest write, while the callback map is guarded by locking on the map itself.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Handler;

import com.tellatec.smartglass.core.PocketUnit;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class PocketUnitImpl extends PocketUnit {
    private final String mId;
    private final String mSerial;
    private final Map<BatteryCallback, Handler> mBatteryCallbacks;
    private volatile Connection mConnection;
    private volatile float mBatteryLevel;

    PocketUnitImpl(Connection connection, String id, Bag info) {
        Objects.requireNonNull(id, "No headset id given");
        mConnection = connection;
        mId = id;
        mSerial = info.get(Bag.Key.POCKET_SERIAL, "N/A");
        // A level of -1 means the info bag did not report one.
        mBatteryLevel = info.get(Bag.Key.BATTERY_LEVEL, -1f);
        mBatteryCallbacks = new HashMap<>();
    }

    @Override
    public String getSerialNumber() {
        return mSerial;
    }

    @Override
    public float getBatteryLevel() {
        return mBatteryLevel;
    }

    @Override
    public void registerBatteryCallback(BatteryCallback callback, Handler handler) {
        // A Handler created here uses the calling thread's looper, so callbacks then run on the
        // registering thread.
        if (handler == null)
            handler = new Handler();
        synchronized (mBatteryCallbacks) {
            // Registering the same callback again only replaces its handler, so it still gets one
            // notification per change.
            mBatteryCallbacks.put(callback, handler);
        }
    }

    @Override
    public void unregisterBatteryCallback(BatteryCallback callback) {
        synchronized (mBatteryCallbacks) {
            mBatteryCallbacks.remove(callback);
        }
    }

    String getId() {
        return mId;
    }

    void disconnect() {
        mConnection = null;
    }

    Bag execute(ServiceAction action, Bag request) {
        // The volatile field is read once, so the null check and the call use the same connection
        // even if disconnect() runs meanwhile.
        final Connection conn = mConnection;
        if (conn == null)
            return new Bag(Bag.ERROR_DISCONNECTED, "Disconnected");
        // The caller's request bag is changed in place.
        request.put(Bag.Key.POCKET_ID, mId);
        return conn.execute(action, request);
    }

    void handleEvent(ClientEvent event, final Bag data) {
        switch (event) {
            case BATTERY_CHANGED:
                // The cache is updated before callbacks are posted, so getBatteryLevel() inside a
                // callback already returns the new value.
                final float batteryLevel = mBatteryLevel = data.get(Bag.Key.BATTERY_LEVEL, -1f);
                synchronized (mBatteryCallbacks) {
                    for (Map.Entry<BatteryCallback, Handler> entry : mBatteryCallbacks.entrySet()) {
                        final BatteryCallback callback = entry.getKey();
                        // Callbacks run later on their handlers, outside this lock.
                        entry.getValue().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLevelChanged(batteryLevel);
                            }
                        });
                    }
                }
                break;
        }
    }
}
