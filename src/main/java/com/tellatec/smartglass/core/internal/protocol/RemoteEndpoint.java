/*
 * Wraps a binder so that actions of an enum T can be sent as Bag requests. The constructor checks
 * that the binder's interface descriptor equals the enum's static DESCRIPTOR field before anything
 * is sent. When the binder object is itself an Endpoint, execute and send call its onExecute
 * directly. Otherwise they serialize the Bag into a Parcel and transact with code ordinal + 1.
 * execute returns a reply Bag, while send is one-way and returns nothing.
 */
package com.tellatec.smartglass.core.internal.protocol;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote binder client
 *
 * @param <T> API action enum
 */
public class RemoteEndpoint<T extends Enum> {

    private final IBinder mBinder;
    /**
     * Non-null only when the binder is an Endpoint instance; isLocal reports this, and both
     * execute and send branch on it.
     */
    private final Endpoint<T> mLocalEndpoint;

    /**
     * Create remote binder client
     *
     * @param binder API binder
     * @param enumClass API action enum
     */
    public RemoteEndpoint(IBinder binder, Class<T> enumClass) throws UnknownDescriptorException {
        mBinder = binder;

        String expected;
        try {
            // Reflection reads a public static DESCRIPTOR from T, for example
            // ClientEvent.DESCRIPTOR; an enum without one fails with RuntimeException.
            expected = (String) enumClass.getField("DESCRIPTOR").get(null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("Missing DESCRIPTOR in enum class", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Can't access DESCRIPTOR in enum class", e);
        }

        String descriptor;
        try {
            descriptor = binder.getInterfaceDescriptor();
        } catch (RemoteException e) {
            throw new IllegalStateException("Disconnected");
        }

        // The mismatch exception carries the descriptor the binder actually reported.
        if (!expected.equals(descriptor))
            throw new UnknownDescriptorException(descriptor);

        if (binder instanceof Endpoint) {
            mLocalEndpoint = (Endpoint) binder;
        } else {
            mLocalEndpoint = null;
        }
    }

    public boolean isLocal() {
        return mLocalEndpoint != null;
    }

    public IBinder getBinder() {
        return mBinder;
    }

    /**
     * Execute API action
     *
     * @param action API action
     * @param request Request data
     * @return Response data
     */
    public Bag execute(T action, Bag request) {
        if (mLocalEndpoint == null) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            Bag response;
            try {
                request.writeToParcel(data, 0);
                // Transaction codes start at 1, so action ordinal 0 maps to code 1; a false return
                // means the remote side did not handle that code.
                if (!mBinder.transact(action.ordinal() + 1, data, reply, 0))
                    throw new UnsupportedOperationException("Unsupported action: " + action);
                // Rethrows any exception the remote side wrote into the reply before the Bag is
                // read.
                reply.readException();
                response = new Bag();
                response.readFromParcel(reply);
            } catch (RemoteException e) {
                // A remote failure becomes an ERROR_DISCONNECTED bag rather than an exception, so
                // callers must check isError().
                response = new Bag(Bag.ERROR_DISCONNECTED, "Disconnected");
            } finally {
                // Both parcels return to the pool on every path, including when
                // UnsupportedOperationException is thrown.
                data.recycle();
                reply.recycle();
            }
            return response;
        } else {
            Bag response = mLocalEndpoint.onExecute(action, request);
            // Callers always get a non-null Bag, which is empty when the local handler returned
            // null.
            if (response == null)
                response = new Bag();
            return response;
        }
    }

    /**
     * Send event to API
     *
     * @param action API action
     * @param event Event data
     */
    public void send(T action, Bag event) {
        if (mLocalEndpoint == null) {
            Parcel data = Parcel.obtain();
            try {
                event.writeToParcel(data, 0);
                // A one-way call with no reply parcel; a RemoteException is dropped, so the caller
                // does not learn that the peer is gone.
                if (!mBinder.transact(action.ordinal() + 1, data, null, IBinder.FLAG_ONEWAY))
                    throw new UnsupportedOperationException("Unsupported action: " + action);
            } catch (RemoteException e) {
            } finally {
                data.recycle();
            }
        } else {
            // Local endpoints handle one-way sends through onExecute() as well
            mLocalEndpoint.onExecute(action, event);
        }
    }

}
