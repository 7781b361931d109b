/*
 * Connects an app to the Tellatec service and turns the service's client events into listener
 * callbacks and per-device updates. The constructor only requests the binding. When the system
 * then calls onServiceConnected, the binder is wrapped in a RemoteEndpoint and a REGISTER call is
 * sent, and the endpoint is kept only if that call succeeds. While it is kept, execute forwards
 * actions to the service and onExecute either updates the global state and device lists or hands
 * the event to the matching headset or pocket unit. Disconnecting, whether the system reports it
 * or close calls it, swaps out the device lists and clears mService. Both mService and the device
 * lists are guarded by synchronizing on this instance.
 */
package com.tellatec.smartglass.core.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.TellatecConnection2;
import com.tellatec.smartglass.core.PocketUnit;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.Endpoint;
import com.tellatec.smartglass.core.internal.protocol.RemoteEndpoint;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;
import com.tellatec.smartglass.core.internal.protocol.UnknownDescriptorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Binds to the Tellatec service and receives its client events as an endpoint. All listener
 * callbacks are posted to mHandler and never run on the calling thread. Headsets and pocket units
 * are tracked by id while the service is connected.
 */
class Connection extends Endpoint<ClientEvent> implements ServiceConnection {
    /**
     * onServiceConnected compares this against the descriptor in an UnknownDescriptorException: a
     * match is reported as ERROR_FUTURE_SDK, and any other descriptor as ERROR_DEPRECATED_SDK.
     */
    private final static String OLD_SERVICE_DESCRIPTOR = "com.tellatec.smartglass.core.internal.ITellatecService";
    // Vendor id in the upper 16 bits, product id in the lower 16 bits
    private final static int[] USB_VIDPIDS = {0x16D00D79, 0x16D00D95};

    private final Context mContext;
    private final TellatecConnection mListener;
    private final TellatecBindingImpl mBinding;
    private final Handler mHandler;
    /**
     * Non-null only from a REGISTER that returned ERROR_NONE until the next disconnect. While it
     * is null, execute answers ERROR_DISCONNECTED and onExecute drops events.
     */
    private RemoteEndpoint<ServiceAction> mService = null;

    /**
     * On disconnect these lists are replaced rather than cleared, so the old lists can be walked
     * outside the lock without racing new connect events.
     */
    private List<HeadsetImpl> mHeadsets = new ArrayList<>(1);
    private List<PocketUnitImpl> mPocketUnits = new ArrayList<>(1);

    /**
     * Binding only starts here; the service arrives later through onServiceConnected. Error
     * callbacks are posted, so the listener sees them only after the constructor has returned.
     */
    Connection(Context context, TellatecConnection listener, Handler handler) {
        super(ClientEvent.class);
        mContext = context;
        mListener = listener;
        mHandler = handler;
        mBinding = new TellatecBindingImpl(this);

        Intent intent = new Intent();
        // An explicit component is set, so only this service package and class can answer the
        // bind.
        intent.setClassName("com.tellatec.smartglass.service", "com.tellatec.smartglass.service.TellatecService");
        try {
            // A false return means the service could not be bound. If a known Tellatec USB device
            // is attached, error 6 is reported instead of 1.
            if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                // Tellatec service is not installed
                if (isTellatecDeviceAttached(context)) {
                    Log.e("TellatecApi", "Tellatec Services not installed, but Tellatec device detected");
                    fireOnTellatecServiceError(TellatecConnection.ERROR_NOT_INSTALLED_ATTACHED);
                } else {
                    fireOnTellatecServiceError(TellatecConnection.ERROR_NOT_INSTALLED_UNATTACHED);
                }
            }
        } catch (SecurityException e) {
            Log.e("TellatecApi", e.toString());
            fireOnTellatecServiceError(TellatecConnection.ERROR_NOT_ALLOWED);
        }
    }

    Context getContext() {
        return mContext;
    }

    RemoteEndpoint<ServiceAction> getRemoteEndpoint() {
        return mService;
    }

    void close() {
        // UNREGISTER has to be sent before the endpoint is cleared below. If the connection is
        // already down, this just returns an error Bag.
        execute(ServiceAction.UNREGISTER, new Bag());
        try {
            // Any exception here, for example when the binding was never made, is ignored so that
            // the local teardown still runs.
            mContext.unbindService(this);
        } catch (Exception ignored) {}
        // Passing null tears down the devices and fires their disconnect callbacks, but it does
        // not report a service error (see the className check at the end of that method).
        onServiceDisconnected(null);
    }

    /**
     * The endpoint is read under the lock, but the remote call is made outside it, so a slow
     * service call does not block event handling. The caller's Bag is changed by adding this
     * client under CLIENT.
     */
    Bag execute(ServiceAction event, Bag data) {
        final RemoteEndpoint<ServiceAction> service;
        synchronized (this) {
            service = mService;
            if (service == null) {
                return new Bag(Bag.ERROR_DISCONNECTED, "Disconnected");
            }
        }
        data.put(Bag.Key.CLIENT, this);
        return service.execute(event, data);
    }

    @Override
    protected Bag onExecute(final ClientEvent event, Bag data) {
        final String headsetId = data.get(Bag.Key.HEADSET_ID);
        final String pocketId = data.get(Bag.Key.POCKET_ID);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HeadsetImpl headset = null;
                    PocketUnitImpl pocket = null;

                    synchronized (Connection.this) {
                        if (mService == null) {
                            return;
                        }
                        // Connection-level events are handled here and return. Any other event
                        // falls through to routing by headset or pocket id.
                        switch (event) {
                            case REGISTERED: {
                                // If GLOBAL_STATE is missing, the state is set to -1.
                                mBinding.mState = data.get(Bag.Key.GLOBAL_STATE, -1);
                                fireOnTellatecServiceInitialized();
                                return;
                            }
                            case GLOBAL_STATE_CHANGED: {
                                mBinding.mState = data.get(Bag.Key.GLOBAL_STATE, -1);
                                fireOnGlobalStateChanged(mBinding.mState);
                                return;
                            }
                            case HEADSET_CONNECTED: {
                                // There is no duplicate check. A second connect with the same id
                                // adds a second entry, and the disconnect loop below removes and
                                // reports every entry with that id, because it does not stop at
                                // the first match.
                                HeadsetImpl hset = new HeadsetImpl(Connection.this, headsetId, data);
                                mHeadsets.add(hset);
                                fireOnHeadsetConnected(hset);
                                return;
                            }
                            case HEADSET_DISCONNECTED: {
                                // Removing through the iterator is what allows removal during the
                                // loop. If no entry has the id, nothing is fired.
                                Iterator<HeadsetImpl> it = mHeadsets.iterator();
                                while (it.hasNext()) {
                                    HeadsetImpl hset = it.next();
                                    if (hset.getId().equals(headsetId)) {
                                        hset.disconnect();
                                        it.remove();
                                        fireOnHeadsetDisconnected(hset);
                                    }
                                }
                                return;
                            }
                            case POCKET_CONNECTED: {
                                PocketUnitImpl pu = new PocketUnitImpl(Connection.this, pocketId, data);
                                mPocketUnits.add(pu);
                                fireOnPocketUnitConnected(pu);
                                return;
                            }
                            case POCKET_DISCONNECTED: {
                                Iterator<PocketUnitImpl> it = mPocketUnits.iterator();
                                while (it.hasNext()) {
                                    PocketUnitImpl pu = it.next();
                                    if (pu.getId().equals(pocketId)) {
                                        pu.disconnect();
                                        it.remove();
                                        fireOnPocketUnitDisconnected(pu);
                                    }
                                }
                                return;
                            }
                        }
                        // Only the first entry with a matching id gets the event. An event that
                        // carries both ids goes to both the headset and the pocket unit.
                        if (headsetId != null) {
                            for (HeadsetImpl h : mHeadsets) {
                                if (h.getId().equals(headsetId)) {
                                    headset = h;
                                    break;
                                }
                            }
                        }
                        if (pocketId != null) {
                            for (PocketUnitImpl h : mPocketUnits) {
                                if (h.getId().equals(pocketId)) {
                                    pocket = h;
                                    break;
                                }
                            }
                        }
                    }
                    // handleEvent runs after the monitor is released, so a device's handler does
                    // not run while holding the Connection lock.
                    if (headset != null) {
                        headset.handleEvent(event, data);
                    }
                    if (pocket != null) {
                        pocket.handleEvent(event, data);
                    }
                } catch (Exception e) {
                    Log.e("TellatecApi", "Error while handling event " + event, e);
                }
            }
        });
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        try {
            RemoteEndpoint<ServiceAction> newService = new RemoteEndpoint<>(service, ServiceAction.class);

            Bag data = new Bag();
            data.put(Bag.Key.CLIENT, this);
            // The SDK version is sent with REGISTER, so the service can answer ERROR_FUTURE_API or
            // ERROR_DEPRECATED_API when it does not support it.
            data.put(Bag.Key.VERSION, "1.2.6");

            // REGISTER runs under the lock, so no event or execute call sees a half-registered
            // state. Any error leaves mService null, and the connection then acts as disconnected.
            synchronized (this) {
                data = newService.execute(ServiceAction.REGISTER, data);
                switch (data.getError()) {
                    case Bag.ERROR_NONE:
                        mService = newService;
                        break;
                    case Bag.ERROR_FUTURE_API:
                        fireOnTellatecServiceError(TellatecConnection.ERROR_FUTURE_SDK);
                        break;
                    case Bag.ERROR_DEPRECATED_API:
                        fireOnTellatecServiceError(TellatecConnection.ERROR_DEPRECATED_SDK);
                        break;
                    default:
                        Log.e("TellatecApi", "Unknown error on service connection: " + data.getErrorMessage());
                        fireOnTellatecServiceError(TellatecConnection.ERROR_UNKNOWN);
                        break;
                }
            }
        } catch (UnknownDescriptorException e) {
            if (OLD_SERVICE_DESCRIPTOR.equals(e.getDescriptor())) {
                fireOnTellatecServiceError(TellatecConnection.ERROR_FUTURE_SDK);
            } else {
                fireOnTellatecServiceError(TellatecConnection.ERROR_DEPRECATED_SDK);
            }
        } catch (IllegalStateException ignored) {}
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        final List<HeadsetImpl> headsets;
        final List<PocketUnitImpl> pocketUnits;
        // Swapping the lists under the lock and working on the snapshot outside it keeps device
        // teardown and callbacks from running while the monitor is held.
        synchronized (this) {
            headsets = mHeadsets;
            pocketUnits = mPocketUnits;
            mHeadsets = new ArrayList<>(1);
            mPocketUnits = new ArrayList<>(1);
            mService = null;
        }
        for (HeadsetImpl headset : headsets) {
            headset.disconnect();
            fireOnHeadsetDisconnected(headset);
        }
        for (PocketUnitImpl pocketUnit : pocketUnits) {
            pocketUnit.disconnect();
            fireOnPocketUnitDisconnected(pocketUnit);
        }
        // Only close passes null, so a loss reported by the system, which always has a component
        // name, is reported to the listener as ERROR_UNKNOWN.
        if (className != null) {
            fireOnTellatecServiceError(TellatecConnection.ERROR_UNKNOWN);
        }
    }

    private void fireOnTellatecServiceInitialized() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onTellatecServiceInitialized(mBinding);
            }
        });
    }

    private void fireOnTellatecServiceError(final int error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onTellatecServiceError(error);
            }
        });
    }

    private void fireOnHeadsetConnected(final Headset headset) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onHeadsetConnected(headset);
            }
        });
    }

    private void fireOnHeadsetDisconnected(final Headset headset) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onHeadsetDisconnected(headset);
            }
        });
    }

    private void fireOnGlobalStateChanged(final int newState) {
        // Global state and pocket unit callbacks exist only on TellatecConnection2. Other
        // listeners skip them silently.
        if (mListener instanceof TellatecConnection2) {
            final TellatecConnection2 listener = (TellatecConnection2) mListener;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onGlobalStateChanged(newState);
                }
            });
        }
    }

    private void fireOnPocketUnitConnected(final PocketUnit pocketUnit) {
        if (mListener instanceof TellatecConnection2) {
            final TellatecConnection2 listener = (TellatecConnection2) mListener;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPocketUnitConnected(pocketUnit);
                }
            });
        }
    }

    private void fireOnPocketUnitDisconnected(final PocketUnit pocketUnit) {
        if (mListener instanceof TellatecConnection2) {
            final TellatecConnection2 listener = (TellatecConnection2) mListener;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPocketUnitDisconnected(pocketUnit);
                }
            });
        }
    }

    /**
     * Returns true at the first attached device that matches any vendor and product pair in
     * USB_VIDPIDS. It returns false when there is no USB service or no device matches.
     */
    private static boolean isTellatecDeviceAttached(Context context) {
        UsbManager usbm = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbm == null) {
            return false;
        }

        for (UsbDevice dev : usbm.getDeviceList().values()) {
            for (int vidpid : USB_VIDPIDS) {
                if (dev.getVendorId() == (vidpid >> 16) && dev.getProductId() == (0xFFFF & vidpid)) {
                    return true;
                }
            }
        }
        return false;
    }
}
