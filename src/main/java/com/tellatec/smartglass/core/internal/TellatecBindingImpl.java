/*
 * Sends the app's interaction configuration and focus changes to the service over a Connection.
 * setInteractionRules packs all rules into one INTERACTION_CONFIGURE request. The focus and enter
 * methods identify a view by its resource name, adding its on-screen bounds when a View is given.
 * The results of execute are never checked.
 */
package com.tellatec.smartglass.core.internal;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import com.tellatec.smartglass.core.InteractionRule;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.List;

final class TellatecBindingImpl extends TellatecBinding {
    private final Connection mConnection;
    /**
     * Volatile so getGlobalState sees writes made on other threads; it stays -1 until something in
     * the package sets it.
     */
    volatile int mState;

    TellatecBindingImpl(Connection connection) {
        mState = -1;
        mConnection = connection;
    }

    @Override
    public int getGlobalState() {
        return mState;
    }

    /**
     * A null list still sends an empty request. Every element must be an InteractionRuleImpl, or
     * the cast throws ClassCastException.
     */
    @Override
    public void setInteractionRules(List<InteractionRule> rules) {
        Bag req = new Bag();
        if (rules != null) {
            for (InteractionRule rule : rules)
                req.append(Bag.Key.INTERACTION_RULE, ((InteractionRuleImpl) rule).getBag());
        }
        mConnection.execute(ServiceAction.INTERACTION_CONFIGURE, req);
    }

    @Override
    public void focusView(View view) {
        Bag req = new Bag();
        // The resource name is optional here: a view without an id, or whose id is missing from
        // the app's resources, is still sent and identified by its bounds alone. The bounds come
        // from getGlobalVisibleRect and are sent whatever its boolean result is.
        if (view.getId() != View.NO_ID) {
            try {
                String id = mConnection.getContext().getResources().getResourceName(view.getId());
                req.put(Bag.Key.INTERACTION_VIEWID, id);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        Rect bounds = new Rect();
        view.getGlobalVisibleRect(bounds);
        req.put(Bag.Key.INTERACTION_BOUNDS, bounds);
        mConnection.execute(ServiceAction.INTERACTION_FOCUS, req);
    }

    @Override
    public void enterView(View view) {
        Bag req = new Bag();
        if (view.getId() != View.NO_ID) {
            try {
                String id = mConnection.getContext().getResources().getResourceName(view.getId());
                req.put(Bag.Key.INTERACTION_VIEWID, id);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        Rect bounds = new Rect();
        view.getGlobalVisibleRect(bounds);
        req.put(Bag.Key.INTERACTION_BOUNDS, bounds);
        mConnection.execute(ServiceAction.INTERACTION_ENTER, req);
    }

    @Override
    public void focusView(int id) {
        // Unlike the View overload, no bounds are sent and an unknown id throws
        // Resources.NotFoundException to the caller; View.NO_ID sends nothing.
        if (id != View.NO_ID) {
            Bag req = new Bag();
            String viewId = mConnection.getContext().getResources().getResourceName(id);
            req.put(Bag.Key.INTERACTION_VIEWID, viewId);
            mConnection.execute(ServiceAction.INTERACTION_FOCUS, req);
        }
    }

    @Override
    public void enterView(int id) {
        if (id != View.NO_ID) {
            Bag req = new Bag();
            String viewId = mConnection.getContext().getResources().getResourceName(id);
            req.put(Bag.Key.INTERACTION_VIEWID, viewId);
            mConnection.execute(ServiceAction.INTERACTION_ENTER, req);
        }
    }
}
