package com.tellatec.smartglass.support.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tellatec.smartglass.core.DisplayListener;
import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.InteractionRule;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.TellatecConnection2;
import com.tellatec.smartglass.core.TellatecManager;
import com.tellatec.smartglass.core.PocketUnit;
import com.tellatec.smartglass.core.TouchEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tellatec HUD application.
 * <p>
 * This class is the central hub of the application. It binds to the Tellatec service
 * whenever an activity is created, started or resumed, keeps track of the latest
 * {@link TellatecBinding}, {@link Headset} and {@link PocketUnit}, and forwards these
 * state changes to the registered connection listeners.
 * <p>
 * While the interaction mode is HUD, it adjusts the system UI of the activities and shows
 * the {@link HudPresentation} of a resumed {@link HudActivity} on the headset display.
 */
public class TellatecApp {
	private static final String TAG = "TellatecApp";
	/**
	 * The single instance created by init. Every static accessor throws until it exists.
	 */
	private static TellatecApp mInstance;

	private final Application mApplication;
	private final Handler mHandler;
	private final Map<Activity, ActivityState> mActivities;
	private final Map<TellatecConnection, Handler> mListeners;
	private final Map<TellatecConnection2, Handler> mListeners2;
	private final TellatecConfiguration mConfig;
	private List<InteractionRule> mInteractionRules = null;

	/**
	 * Guards the binding, headset, pocket unit, service error, interaction rules and both listener
	 * maps. Callbacks are always posted while it is held, so they run later on each listener's own
	 * handler.
	 */
	private final Object mLock = new Object();
	private boolean mConnected;
	private TellatecBinding mServiceBinding;
	private Headset mHeadset;
	private HudOverride mHudOverride;

	/**
	 * -1 means there is no pending error. Only values of 0 or more are replayed to new listeners.
	 */
	private int mServiceError = -1;

	private PocketUnit mPocketUnit;

	private static void ensureInitialized() {
		if (mInstance == null)
			throw new IllegalStateException("TellatecApp has not been initialised");
	}

	/**
	 * @see #init(Application, TellatecConfiguration)
	 */
	public static void init(Application app) {
		init(app, new TellatecConfiguration());
	}

	/**
	 * Initialize the application instance. Do this in
	 * {@link Application#onCreate() Application.onCreate()}. Be sure to call {@link #isInitialized()}
	 * to make sure that the class has not been initialized already.
	 *
	 * @param app    Application instance
	 * @param config Configuration object or {@code null} to use defaults
	 * @throws IllegalStateException if already initialized
	 */
	public static void init(Application app, TellatecConfiguration config) {
		if (mInstance != null) {
			throw new IllegalStateException("Already initialized");
		}
		mInstance = new TellatecApp(app, config);
	}

	/**
	 * Check if the application instance has been initialized.
	 *
	 * @return {@code true} if {@link #init(Application)} or {@link #init(Application, TellatecConfiguration)} has been called
	 */
	public static boolean isInitialized() {
		return mInstance != null;
	}

	/**
	 * Returns latest service object or {@code null} at any time.
	 *
	 * @return Latest service object or {@code null}
	 * @throws IllegalStateException if uninitialised
	 */
	public static TellatecBinding getBinding() {
		ensureInitialized();
		synchronized (mInstance.mLock) {
			return mInstance.mServiceBinding;
		}
	}

	/**
	 * Returns the latest connected Tellatec Pocket Unit device.
	 *
	 * @return Latest Tellatec Pocket Unit device or {@code null}
	 * @throws IllegalStateException if uninitialised
	 */
	public static PocketUnit getPocketUnit() {
		ensureInitialized();
		synchronized (mInstance.mLock) {
			return mInstance.mPocketUnit;
		}
	}

	/**
	 * Returns the latest connected headset or {@code null} at any time.
	 *
	 * @return Latest headset or {@code null}
	 * @throws IllegalStateException if uninitialised
	 */
	public static Headset getHeadset() {
		ensureInitialized();
		synchronized (mInstance.mLock) {
			return mInstance.mHeadset;
		}
	}

	/**
	 * Gets the current interaction mode. Returns {@code 0} if no
	 * headset is connected.
	 *
	 * @return the interaction mode
	 * @throws IllegalStateException if uninitialised
	 */
	public static int getInteractionMode() {
		ensureInitialized();
		synchronized (mInstance.mLock) {
			Headset headset = mInstance.mHeadset;
			if (headset == null)
				return Headset.INTERACTION_MODE_PHONE;
			return headset.getInteractionMode();
		}
	}

	/**
	 * Wrap the specified base context for external HUD mode. This method only has an
	 * effect if the interaction mode is {@code HUD}.
	 *
	 * @return Context with correct Configuration for the HUD.
	 * @throws IllegalStateException if uninitialised
	 */
	public static Context wrapContext(Context base) {
		ensureInitialized();
		// createConfigurationContext exists from API 17 on, and mode 1 is the HUD mode. Otherwise
		// the base context is returned unchanged.
		if (Build.VERSION.SDK_INT < 17 || getInteractionMode() != Headset.INTERACTION_MODE_HUD)
			return base;
		return base.createConfigurationContext(mInstance.mConfig.hudConfig);
	}

	/**
	 * Register a listener for headset and service state updates.
	 *
	 * @param l       Listener
	 * @param handler Handler thread for callbacks, or {@code null} for the main thread
	 * @throws IllegalStateException if uninitialised
	 */
	public static void registerConnectionListener(TellatecConnection l, Handler handler) {
		ensureInitialized();
		if (handler == null)
			handler = mInstance.mHandler;
		final TellatecConnection listener = l;
		final TellatecConnection2 l2 = (l instanceof TellatecConnection2) ? (TellatecConnection2) l : null;
		synchronized (mInstance.mLock) {
			 // put returns the previous handler. Only a new listener gets the current state
			 // replayed, in this order: pocket unit, headset, binding, error. Registering the same
			 // listener again just swaps its handler and replays nothing.
			 if (mInstance.mListeners.put(l, handler) == null) {
				 if(l2 != null) {
					 mInstance.mListeners2.put(l2, handler);
					 final PocketUnit pocketUnit = mInstance.mPocketUnit;
					 if(pocketUnit != null)
						 handler.post(new Runnable(){ public void run() { l2.onPocketUnitConnected(pocketUnit); } });
				 }
				final Headset headset = mInstance.mHeadset;
				if (headset != null)
					handler.post(new Runnable() { public void run() { listener.onHeadsetConnected(headset); } });
				final TellatecBinding binding = mInstance.mServiceBinding;
				if (binding != null)
					handler.post(new Runnable() { public void run() { listener.onTellatecServiceInitialized(binding); } });
				final int error = mInstance.mServiceError;
				if (error >= 0)
					handler.post(new Runnable() { public void run() { listener.onTellatecServiceError(error); } });
			} else if (l2 != null)
				mInstance.mListeners2.put(l2, handler);
		}
	}

	/**
	 * Remove a registered listener.
	 *
	 * @param l Listener
	 * @throws IllegalStateException if uninitialised
	 */
	public static void unregisterConnectionListener(TellatecConnection l) {
		ensureInitialized();
		final TellatecConnection listener = l;
		synchronized (mInstance.mLock) {
			// A listener that is not registered gets nothing. A removed listener gets a disconnect
			// for the current headset and pocket unit, so it can let them go.
			Handler handler = mInstance.mListeners.remove(l);
			if (handler != null) {
				final Headset headset = mInstance.mHeadset;
				if(headset !=null)
					handler.post(new Runnable(){ public void run() { listener.onHeadsetDisconnected(headset); } });
			}
			if (l instanceof TellatecConnection2) {
				final TellatecConnection2 l2 = (TellatecConnection2) l;
				handler = mInstance.mListeners2.remove(l2);
				if(handler != null) {
					final PocketUnit pocketUnit = mInstance.mPocketUnit;
					if(pocketUnit != null)
						handler.post(new Runnable(){ public void run() { l2.onPocketUnitDisconnected(pocketUnit); } });
				}
			}
		}
	}

	/**
	 * Set the interaction rules. They are copied and passed to the service now and
	 * whenever the service is initialized.
	 *
	 * @see TellatecBinding#setInteractionRules(List)
	 */
	public static void setInteractionRules(List<InteractionRule> rules) {
		ensureInitialized();
		synchronized (mInstance.mLock) {
			// Each rule is copied, so later edits by the caller are not seen. A null list clears
			// the rules. When not yet bound, the rules are sent once the service initializes.
			if (rules == null)
				mInstance.mInteractionRules = null;
			else {
				mInstance.mInteractionRules = new ArrayList<InteractionRule>(rules.size());
				for (InteractionRule r : rules)
					mInstance.mInteractionRules.add(r.copy());
			}
			if (mInstance.mServiceBinding != null)
				mInstance.mServiceBinding.setInteractionRules(mInstance.mInteractionRules);
		}
	}


	private TellatecApp(Application app, TellatecConfiguration config) {
		mApplication = app;
		// The configuration is copied, so setters called later on the caller's object do not
		// change this app.
		if (config == null)
			mConfig = new TellatecConfiguration();
		else
			mConfig = new TellatecConfiguration(config);
		mHandler = new Handler(app.getMainLooper());
		mActivities = new HashMap<Activity, ActivityState>();
		mListeners = new HashMap<TellatecConnection, Handler>();
		mListeners2 = new HashMap<TellatecConnection2, Handler>();

		app.registerActivityLifecycleCallbacks(mActivityCallbacks);
		connect();
	}

	/**
	 * Does nothing while bound. An error callback clears mConnected, so the next activity create,
	 * start or resume binds again. The old error is reset so it is not replayed.
	 */
	private void connect() {
		if (!mConnected) {
			synchronized (mLock) {
				mServiceError = -1;
			}
			TellatecManager.getInstance().bind(mTellatecConnection, mApplication, mHandler);
			mConnected = true;
		}
	}

	/**
	 * Recreates every tracked activity, including stopped ones, so their context and system UI
	 * follow the new headset state.
	 */
	private void recreateActivities() {
		for (Activity a : mActivities.keySet()) {
			a.recreate();
		}
	}

	/**
	 * Only sets flags and never clears them. Leaving HUD mode does not bring the bars back here.
	 * Below API 16 the status bar is hidden with the window FLAG_FULLSCREEN, because
	 * SYSTEM_UI_FLAG_FULLSCREEN is not available there. Immersive flags need API 19.
	 */
	private void applySystemUiVisibility(Activity a) {
		if (getInteractionMode() != Headset.INTERACTION_MODE_HUD)
			return;
		Window w = a.getWindow();
		View view = w.getDecorView();
		int v = view.getSystemUiVisibility();
		if (Build.VERSION.SDK_INT >= 19) {
			if (mConfig.hideNavBar)
				v |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
			if (mConfig.hideStatusBar)
				v |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else if (Build.VERSION.SDK_INT >= 16) {
			if (mConfig.hideNavBar)
				v |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			if (mConfig.hideStatusBar)
				v |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		} else {
			if (mConfig.hideNavBar)
				v |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			if (mConfig.hideStatusBar) {
				WindowManager.LayoutParams attr = a.getWindow().getAttributes();
				attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				a.getWindow().setAttributes(attr);
			}
		}
		view.setSystemUiVisibility(v);
	}

	private enum ActivityState {BACKGROUND, VISIBLE, FOREGROUND}

	private final Application.ActivityLifecycleCallbacks mActivityCallbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			connect();
			mActivities.put(activity, ActivityState.BACKGROUND);
			applySystemUiVisibility(activity);
		}

		@Override
		public void onActivityStarted(Activity activity) {
			connect();
			mActivities.put(activity, ActivityState.VISIBLE);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			connect();
			mActivities.put(activity, ActivityState.FOREGROUND);
			applySystemUiVisibility(activity);
			// Only one override exists at a time. The previous one is closed before a new one
			// opens the headset display. With no headset, no override is made. A headset that
			// connects later only gets a HUD once the activity resumes again, for example after it
			// is recreated.
			if (Build.VERSION.SDK_INT >= 19) {
				if (mHudOverride != null) {
					mHudOverride.close();
					mHudOverride = null;
				}
				if (activity instanceof HudActivity) {
					synchronized (mLock) {
						if (mHeadset != null)
							mHudOverride = new HudOverride(mHeadset, (HudActivity) activity, mHandler);
					}
				}
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			if (Build.VERSION.SDK_INT >= 19) {
				if (mHudOverride != null) {
					// Only the activity that owns the override closes it, so pausing some other
					// activity leaves the current HUD open.
					if (mHudOverride.getActivity() == activity) {
						mHudOverride.close();
						mHudOverride = null;
					}
				}
			}
			mActivities.put(activity, ActivityState.VISIBLE);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			mActivities.put(activity, ActivityState.BACKGROUND);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			mActivities.remove(activity);
		}
	};

	private final TellatecConnection2 mTellatecConnection = new TellatecConnection2() {
		@Override
		public void onHeadsetConnected(final Headset headset) {
			synchronized (mLock) {
				mHeadset = headset;
				mServiceError = -1;
				for (final Map.Entry<TellatecConnection, Handler> e : mListeners.entrySet())
					e.getValue().post(new Runnable() { public void run() { e.getKey().onHeadsetConnected(headset); } });
			}
			// Activities are recreated outside the lock, after the listener callbacks are queued.
			if (mConfig.recreateOnAttachDetach)
				recreateActivities();
		}

		@Override
		public void onHeadsetDisconnected(final Headset headset) {
			synchronized (mLock) {
				mHeadset = null;
				if (Build.VERSION.SDK_INT >= 19) {
					mHudOverride = null;
				}
				for (final Map.Entry<TellatecConnection, Handler> e : mListeners.entrySet())
					e.getValue().post(new Runnable() { public void run() { e.getKey().onHeadsetDisconnected(headset); } });
			}
			if (mConfig.recreateOnAttachDetach)
				recreateActivities();
		}

		@Override
		public void onTellatecServiceInitialized(final TellatecBinding binding) {
			synchronized (mLock) {
				mServiceBinding = binding;
				mServiceError = -1;
				for (final Map.Entry<TellatecConnection, Handler> e : mListeners.entrySet())
					e.getValue().post(new Runnable() { public void run() { e.getKey().onTellatecServiceInitialized(binding); } });
				// The stored rules are applied again each time the service initializes.
				mServiceBinding.setInteractionRules(mInteractionRules);
			}
		}

		@Override
		public void onTellatecServiceError(final int error) {
			if (error != TellatecConnection.ERROR_NOT_INSTALLED_UNATTACHED)
				super.onTellatecServiceError(error);
			// Any error unbinds and clears mConnected, so the next lifecycle callback binds again.
			TellatecManager.getInstance().unbind(this);
			mConnected = false;

			synchronized (mLock) {
				mServiceBinding = null;
				mServiceError = error;
				for (final Map.Entry<TellatecConnection, Handler> e : mListeners.entrySet())
					e.getValue().post(new Runnable() { public void run() { e.getKey().onTellatecServiceError(error); } });
			}
		}

		// TellatecConnection2
		@Override
		public void onGlobalStateChanged(final int newState) {
			synchronized (mLock) {
				for (final Map.Entry<TellatecConnection2, Handler> e : mListeners2.entrySet())
					e.getValue().post(new Runnable() { public void run() { e.getKey().onGlobalStateChanged(newState); } });
			}
		}

		@Override
		public void onPocketUnitConnected(final PocketUnit pocketUnit) {
			synchronized (mLock) {
				mPocketUnit = pocketUnit;
				mServiceError = -1;
				for (final Map.Entry<TellatecConnection2, Handler> e : mListeners2.entrySet())
					e.getValue().post(new Runnable() { public void run() { e.getKey().onPocketUnitConnected(pocketUnit); } });
			}
		}

		@Override
		public void onPocketUnitDisconnected(final PocketUnit pocketUnit) {
				synchronized (mLock) {
					mPocketUnit = null;
					for (final Map.Entry<TellatecConnection2, Handler> e : mListeners2.entrySet())
						e.getValue().post(new Runnable() { public void run() { e.getKey().onPocketUnitDisconnected(pocketUnit); } });
		        }
		    }
	};

	/**
	 * Holds the headset display open for one HudActivity, from its resume until its pause or until
	 * another activity resumes.
	 */
	private static final class HudOverride implements DisplayListener, TouchEvent.Callback {

		private boolean mCancelled = false;
		private final Headset mHeadset;
		private final HudActivity mActivity;
		private final Handler mHandler;
		private HudPresentation mPresentation;

		HudOverride(Headset headset, HudActivity activity, Handler handler) {
			mHeadset = headset;
			mActivity = activity;
			mHandler = handler;
			headset.openDisplay(this, handler);
		}

		HudActivity getActivity() {
			return mActivity;
		}

		/**
		 * Can run before onDisplayOpened. mCancelled then makes that late open do nothing, so no
		 * presentation is shown for an activity that has gone away.
		 */
		void close() {
			mCancelled = true;
			if (mPresentation != null) {
				mPresentation.cancel();
				mPresentation = null;
			}
			mHeadset.unregisterTouchEventCallback(this);
			mHeadset.closeDisplay();
		}

		@Override
		public void onDisplayOpened(Display display) {
			if (mCancelled) {
				// close() was called before the display was opened.
				return;
			}
			// A null presentation means nothing is shown and no touch callback is registered.
			mPresentation = mActivity.onCreateHudPresentation(display);
			if (mPresentation != null) {
				mPresentation.show();
				mHeadset.registerTouchEventCallback(this, mHandler, mPresentation.getTouchpadFlags());
			}
		}

		@Override
		public void onDisplaySurfaceOpened(Surface surface, int width, int height, int density) {
		}

		@Override
		public void onDisplayClosed(int reason) {
			if (reason != 0 && reason != 1)
				Log.e(TAG, "Display error " + reason);
			// The display can also close by itself. Dropping the presentation stops touch events
			// from being forwarded to it.
			mHeadset.unregisterTouchEventCallback(this);
			mPresentation = null;
		}

		@Override
		public void onTouchEvent(TouchEvent event) {
			if (mPresentation != null)
				mPresentation.onTouchEvent(event);
		}
	}
}
