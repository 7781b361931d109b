package com.tellatec.smartglass.core.internal.protocol;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Local binder side of an API, the counterpart of RemoteEndpoint: transaction code minus one is
 * the action's ordinal, the data parcel holds the request Bag, and the reply gets no exception
 * followed by the response Bag.
 *
 * @param <T> API action enum, declaring a public static String DESCRIPTOR
 */
public abstract class Endpoint<T extends Enum> extends Binder {
    private final T[] mActions;

    protected Endpoint(Class<T> enumClass) {
        mActions = enumClass.getEnumConstants();
        try {
            attachInterface(null, (String) enumClass.getField("DESCRIPTOR").get(null));
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("Missing DESCRIPTOR in enum class", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Can't access DESCRIPTOR in enum class", e);
        }
    }

    /**
     * Handle one API action.
     *
     * @param action  API action
     * @param request Request data
     * @return Response data; null reads as an empty Bag (success). Ignored for one-way sends.
     */
    protected abstract Bag onExecute(T action, Bag request);

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        int index = code - 1;
        // Codes outside the enum, such as INTERFACE_TRANSACTION, go to Binder.
        if (index < 0 || index >= mActions.length)
            return super.onTransact(code, data, reply, flags);
        Bag request = new Bag();
        request.readFromParcel(data);
        Bag response = onExecute(mActions[index], request);
        if (reply != null && (flags & FLAG_ONEWAY) == 0) {
            reply.writeNoException();
            if (response == null)
                Bag.writeEmptyBagToParcel(reply, 0);
            else
                response.writeToParcel(reply, 0);
        }
        return true;
    }
}
