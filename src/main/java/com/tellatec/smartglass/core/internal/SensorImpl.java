/*
 * Represents one headset sensor and lets any number of listeners share a single sampling rate.
 * Each register or unregister changes the listener map under the object lock and then sends
 * SENSOR_SETUP through the headset with the smallest requested interval, or 0 once no listener
 * remains. Incoming SENSOR_DATA values are copied into a float array, wrapped in one SensorEvent
 * and posted to every listener on its own Handler.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Handler;

import com.tellatec.smartglass.core.Sensor;
import com.tellatec.smartglass.core.SensorEvent;
import com.tellatec.smartglass.core.SensorEventListener;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class SensorImpl extends Sensor {
    private final HeadsetImpl mHeadset;

    private final Map<SensorEventListener, Registration> mListeners;
    private final int mId;
    private final int mType;

    SensorImpl(HeadsetImpl headset, Bag info) {
        Integer id = info.get(Bag.Key.SENSOR_ID);
        Integer type = info.get(Bag.Key.SENSOR_TYPE);
        // The id and type must be in the info bag, otherwise construction fails with a
        // NullPointerException.
        Objects.requireNonNull(id, "Missing SENSOR_ID");
        Objects.requireNonNull(type, "Missing SENSOR_TYPE");
        mHeadset = headset;
        mId = id;
        mType = type;

        mListeners = new HashMap<>();
    }

    /**
     * Returns the smallest rateUs among listeners, for example 5000 for listeners at 20000 and
     * 5000. A result of 0 can only mean the map is empty, because registerListener rejects
     * non-positive rates.
     */
    private synchronized int getMinimumRate() {
        int minimum = 0;
        for (Registration reg : mListeners.values()) {
            if (minimum == 0 || minimum > reg.rateUs)
                minimum = reg.rateUs;
        }
        return minimum;
    }

    private boolean setup() {
        Bag info = new Bag();
        info.put(Bag.Key.SENSOR_ID, getId());
        info.put(Bag.Key.SENSOR_RATE, getMinimumRate());
        // Returns false when the headset answers SENSOR_SETUP with an error bag.
        return !mHeadset.execute(ServiceAction.SENSOR_SETUP, info).isError();
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public boolean registerListener(SensorEventListener listener, int rateUs, Handler handler) {
        // Non-positive rates are rejected because getMinimumRate uses 0 to mean no listeners.
        if (rateUs <= 0)
            throw new IllegalArgumentException("rateUs must be strictly positive");
        if (handler == null)
            handler = new Handler();
        synchronized (this) {
            // Registering the same listener again replaces its rate and handler.
            mListeners.put(listener, new Registration(listener, handler, rateUs));
        }
        // The listener stays registered even when setup fails; the result only says whether the
        // new rate was accepted.
        return setup();
    }

    @Override
    public void unregisterListener(SensorEventListener listener) {
        synchronized (this) {
            mListeners.remove(listener);
        }
        // The result is ignored; removing the last listener sends rate 0.
        setup();
    }

    int getId() {
        return mId;
    }

    void handleEvent(ClientEvent event, Bag data) {
        switch (event) {
            case SENSOR_DATA:
                final SensorEvent sensorEvent;

                List<Float> values = data.getAll(Bag.Key.SENSOR_VALUE);
                float[] cpyValues = new float[values.size()];
                for (int i = 0; i < cpyValues.length; i++)
                    cpyValues[i] = values.get(i);
                // One event object, and so one values array, is shared by every listener.
                sensorEvent = new EventImpl(cpyValues);

                synchronized (this) {
                    for (Registration i : mListeners.values())
                        i.fireEvent(sensorEvent);
                }
                break;
        }
    }

    private class EventImpl extends SensorEvent {
        EventImpl(float[] values) {
            super(SensorImpl.this, values);
        }
    }

    private static class Registration {
        final SensorEventListener listener;
        final Handler handler;
        final int rateUs;

        private Registration(SensorEventListener listener, Handler handler, int rateUs) {
            this.listener = listener;
            this.handler = handler;
            this.rateUs = rateUs;
        }

        /**
         * Posting makes onSensorChanged run on the listener's handler thread, not on the thread
         * delivering the data.
         */
        private void fireEvent(final SensorEvent ev) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSensorChanged(ev);
                }
            });
        }
    }
}
