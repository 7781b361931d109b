/*
 * Keeps the process-wide manager's map from each bound listener to the Connection built for it;
 * bind adds an entry, and unbind removes it and closes that Connection.
 */
package com.tellatec.smartglass.core.internal;

import android.content.Context;
import android.os.Handler;

import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.TellatecManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One Connection per bound listener.
 */
public final class TellatecManagerImpl extends TellatecManager {
    public static final TellatecManagerImpl INSTANCE = new TellatecManagerImpl();

    private final Map<TellatecConnection, Connection> mConnections = new HashMap<>();

    private TellatecManagerImpl() {
    }

    @Override
    public synchronized void bind(TellatecConnection listener, Context context, Handler handler) {
        // A listener that is already bound keeps its first context and handler.
        if (mConnections.containsKey(listener))
            return;
        if (handler == null)
            handler = new Handler(context.getMainLooper());
        mConnections.put(listener, new Connection(context, listener, handler));
    }

    @Override
    public void unbind(TellatecConnection listener) {
        final Connection connection;
        synchronized (this) {
            // Only the map change is locked, so closing the connection does not hold the manager's
            // monitor.
            connection = mConnections.remove(listener);
        }
        if (connection != null)
            connection.close();
    }
}
