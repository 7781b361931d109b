/*
 * Process-wide Application that keeps a static handle to itself, one Volley request queue and a
 * flag telling whether the process is in the background. The constructor stores the instance, and
 * onCreate builds the queue, so getRequestQueue returns null before onCreate. Each process start
 * or stop posts OnAppForeground or OnAppBackground to the default EventBus and then updates the
 * flag.
 */
package com.ixbevo.remoteeye;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixbevo.remoteeye.events.android.OnAppBackground;
import com.ixbevo.remoteeye.events.android.OnAppForeground;

import org.greenrobot.eventbus.EventBus;

public class BaseApplication extends Application implements LifecycleObserver {

    private static BaseApplication instance;
    private RequestQueue mRequestQueue;

    // The process is in the background until its first start.
    private boolean appOnBackground = true;

    public BaseApplication() {
        instance=this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mRequestQueue = Volley.newRequestQueue(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public RequestQueue getRequestQueue() { return mRequestQueue; }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        // The event is posted before the flag changes, so a subscriber delivered on the posting
        // thread still sees appIsOnBackground return the previous value.
        EventBus.getDefault().post(new OnAppBackground());
        appOnBackground=true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        EventBus.getDefault().post(new OnAppForeground());
        appOnBackground=false;
    }

    public boolean appIsOnBackground() {
        return appOnBackground;
    }
}
