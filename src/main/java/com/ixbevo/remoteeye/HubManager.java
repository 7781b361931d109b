/*
 * Owns the SignalR connection to the server's ConnectionHub, shows its state on a
 * ConnectionStateLogo and turns incoming hub messages into EventBus events. initConnection must
 * run first, because it builds the connection and proxy that invoke, sendRequestForCall and
 * stopConnection use; setConnectionStateLogo must be called before any state change is reported.
 * On each entry into the Connected state the activity is subscribed to the proxy and, unless
 * sendConnectionMessage is false, the device announces itself with deviceconnected. Incoming
 * frames are parsed, long-polling acknowledgements are dropped, and the rest are matched by hub
 * name and method name to one event type, while unmatched frames are ignored. A KeepAliveHub
 * runnable shares the proxy and is started and stopped through resumeTimers and removeCallBacks.
 */
package com.ixbevo.remoteeye;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.ixbevo.remoteeye.events.AutoFocusEvent;
import com.ixbevo.remoteeye.events.CallEvent;
import com.ixbevo.remoteeye.events.CancelCallEvent;
import com.ixbevo.remoteeye.events.CanvasObjectEvent;
import com.ixbevo.remoteeye.events.DownloadDocumentEvent;
import com.ixbevo.remoteeye.events.DownloadImageEvent;
import com.ixbevo.remoteeye.events.EditImageEvent;
import com.ixbevo.remoteeye.events.FlashlightEvent;
import com.ixbevo.remoteeye.events.HideBluePointerEvent;
import com.ixbevo.remoteeye.events.HideImageEvent;
import com.ixbevo.remoteeye.events.HideMessageEvent;
import com.ixbevo.remoteeye.events.InvitationEvent;
import com.ixbevo.remoteeye.events.KeepAliveEvent;
import com.ixbevo.remoteeye.events.MessageEvent;
import com.ixbevo.remoteeye.events.MuteMicrophoneEvent;
import com.ixbevo.remoteeye.events.PointerGreenEvent;
import com.ixbevo.remoteeye.events.PointerRedEvent;
import com.ixbevo.remoteeye.events.RejectedDeviceCallEvent;
import com.ixbevo.remoteeye.events.RemoteRecordingEvent;
import com.ixbevo.remoteeye.events.RemoveAllObjectsOnCanvasEvent;
import com.ixbevo.remoteeye.events.ShareRemoteCameraEvent;
import com.ixbevo.remoteeye.events.ShareScreenEvent;
import com.ixbevo.remoteeye.events.ShowMainScreenEvent;
import com.ixbevo.remoteeye.events.TakeHDPictureEvent;
import com.ixbevo.remoteeye.events.TakeRegularPictureEvent;
import com.ixbevo.remoteeye.events.UnlinkResponseEvent;
import com.ixbevo.remoteeye.events.ValidationEvent;
import com.ixbevo.remoteeye.events.VideoResolutionChangeEvent;
import com.ixbevo.remoteeye.events.VideoTypeChangeEvent;
import com.ixbevo.remoteeye.events.ZoomEvent;
import com.ixbevo.remoteeye.timers.ConnectionStateLogo;
import com.ixbevo.remoteeye.timers.KeepAliveHub;

import com.github.signalr4j.client.ConnectionState;
import com.github.signalr4j.client.ErrorCallback;
import com.github.signalr4j.client.LogLevel;
import com.github.signalr4j.client.Logger;
import com.github.signalr4j.client.MessageReceivedHandler;
import com.github.signalr4j.client.SignalRFuture;
import com.github.signalr4j.client.StateChangedCallback;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.transport.LongPollingTransport;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HubManager {

    /**
     * Computed once when the class loads, through ServerRequest.serverUrl; every initConnection
     * connects to this same URL.
     */
    public static final String URL = ServerRequest.serverUrl("https://app.signal-hub.example");
    /**
     * Null until the first initConnection; each later call disconnects it and replaces it.
     */
    private HubConnection connection;
    /**
     * Proxy for ConnectionHub on the current connection; invoke and sendRequestForCall dereference
     * it, so they need initConnection first.
     */
    private HubProxy hub;
    /**
     * Bound to the main looper so logo updates run on the UI thread, whatever thread raised the
     * state change.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Must be set through setConnectionStateLogo before the connection changes state, because the
     * state callbacks call it without a null check.
     */
    private ConnectionStateLogo connectionStateLogo;
    /**
     * Read on each transition into Connected; when false the device skips the deviceconnected
     * announcement but still subscribes the activity.
     */
    public boolean sendConnectionMessage = true;
    /**
     * Tracks the last call to initConnection or stopConnection, not the live link: it is true as
     * soon as a connection is created, and the state callbacks never change it.
     */
    public boolean isConnected = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this manager, so
     * construction must happen on a thread that has one.
     */
    private Handler keepAliveHubHandler = new Handler();
    /**
     * The same runnable instance is queued by resumeTimers and removed by removeCallBacks, and it
     * receives the proxy in initConnection.
     */
    private KeepAliveHub keepAliveHub = new KeepAliveHub(keepAliveHubHandler);

    /**
     * Returns null before initConnection and a new proxy after each later initConnection, so a
     * held reference can point at an old connection.
     */
    public HubProxy getHub() {
        return hub;
    }

    public void setConnectionStateLogo(ConnectionStateLogo connectionStateLogo) {
        this.connectionStateLogo=connectionStateLogo;
    }

    /**
     * Tears down any earlier connection, builds a new one with its proxy, hands the proxy to the
     * keep-alive, wires the callbacks and starts the transport. The state callback is registered
     * before start so the first transitions reach it; act is subscribed to the hub on every entry
     * into Connected.
     */
    public void initConnection(final MainActivity act) {
        Log.i("Main","initWebSocketConnection");
        // Keeps a second call from leaving two live connections at once.
        if(connection !=null)
            connection.disconnect();
        Log.i("Main", "initWebSocketConnection with url: " + URL);
        connection = new HubConnection(URL);
        hub = connection.createHubProxy("ConnectionHub");
        // Must follow createHubProxy so the keep-alive talks through the proxy of this new
        // connection rather than a previous one.
        keepAliveHub.setHub(hub,act,this);
        // Set before start, so it is already true while the connection is still connecting.
        isConnected = true;
        connection.stateChanged(new StateChangedCallback() {
            @Override
            public void stateChanged(ConnectionState oldState, ConnectionState newState) {
                Log.i("SignalR", "SignalR connection changed - old: " + oldState.toString() + " new: " + newState.toString());
                // Connected: update the logo, and on a fresh entry subscribe act and announce the
                // device.
                if (newState.equals(ConnectionState.Connected)) {
                    Log.e("CONID", connection.getConnectionId());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("Set Connection Text", "Connected");
                            connectionStateLogo.setConnected();
                        }
                    });
                    Log.e("Connection: ", "Connected");
                    // Only a change from another state counts, so a repeated Connected
                    // notification does not subscribe act twice or resend deviceconnected; each
                    // reconnect after a drop does both again.
                    if (!oldState.equals(ConnectionState.Connected)) {
                        hub.subscribe(act);

                        if(sendConnectionMessage)
                        {
                            // A String[] passed where Object... is expected becomes the argument
                            // array itself, so the server receives three separate arguments in
                            // this order: uid params, device type, serial number.
                            String[] params = {DeviceInformation.INSTANCE.getUidParams(),DeviceInformation.INSTANCE.getDeviceType(),DeviceInformation.INSTANCE.getSERIAL_NUMBER()};
                            // Failures are only logged; the connection stays up and nothing
                            // retries the announcement.
                            hub.invoke("deviceconnected", params).onError(new ErrorCallback() {
                                @Override
                                public void onError(Throwable error) {
                                    Log.e("Error whoami: ", error.getMessage());
                                }
                            });
                        }
                    }
                } else if (newState.equals(ConnectionState.Disconnected)) {
                    // Disconnected goes through changeStateToDisconnected so the logo update is
                    // posted to the main thread.
                    Log.i("Set Connection Text", "Disconnected");
                    changeStateToDisconnected();
                } else if(newState.equals(ConnectionState.Connecting) || newState.equals(ConnectionState.Reconnecting)){
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("Set Connection Text", "Connecting");
                            connectionStateLogo.setConnecting();
                        }
                    });
                } else {
                    connectionStateLogo.setUndefined();
                }
            }
        });
        // Fixes the transport to long polling instead of letting the library choose one; the
        // logger sends library output to the debug log.
        connection.start(new LongPollingTransport(new Logger() {
            @Override
            public void log(String message, LogLevel level) {
                Log.d("WebSocket Logger:", message);
            }
        }));
        // Only logs; the logo changes solely through the state callback above.
        connection.error(new ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                Log.e("WebSocket Logger:", error.getMessage());
            }
        });
        connection.connectionSlow(new Runnable() {
            @Override
            public void run() {
            }
        });
        // Each incoming frame is reparsed into an org.json object, filtered and tested against the
        // known hub method names; the first match posts one event to the default EventBus, and a
        // frame that matches nothing is dropped silently. Events are posted on the thread that
        // runs this handler.
        connection.received(new MessageReceivedHandler() {
            @Override
            public void onMessageReceived(JsonElement json) {

                try {
                    // A frame that is not a JSON object makes this throw; it is then dropped after
                    // the stack trace is printed.
                    JSONObject jsonObject = new JSONObject(json.toString());
                    // Returning here also keeps these frames out of the log below.
                    if(isLongPollingMessage(jsonObject)){
                        return;
                    }

                    Log.i("SignalR", "SignalR message received - msg: " + json.toString());
                    // Every predicate requires H to be ConnectionHub and compares M exactly and
                    // case-sensitively; no two branches test the same name, so at most one matches
                    // and the order changes no result. Example: {"H":"ConnectionHub","M":"zoom"}
                    // fails every test down to isZoom and posts a ZoomEvent carrying the whole
                    // object.
                    if(isACall(jsonObject)) {
                        EventBus.getDefault().post(new CallEvent(jsonObject));
                    }  else if (isAnInvitation(jsonObject)) {
                        EventBus.getDefault().post(new InvitationEvent(jsonObject));
                    }  else if (isAValidation(jsonObject)) {
                        EventBus.getDefault().post(new ValidationEvent(jsonObject));
                    }  else if (isDownloadImage(jsonObject)) {
                        EventBus.getDefault().post(new DownloadImageEvent(jsonObject));
                    }  else if (isEditImage(jsonObject)) {
                        EventBus.getDefault().post(new EditImageEvent(jsonObject));
                    }  else if (isHideBluePointer(jsonObject)) {
                        // Commands with no payload post events without the JSON; the other
                        // branches pass the whole object for their subscribers to read.
                        EventBus.getDefault().post(new HideBluePointerEvent());
                    }  else if (isRemoteRecording(jsonObject)) {
                        EventBus.getDefault().post(new RemoteRecordingEvent(jsonObject));
                    }  else if (isCallCancelled(jsonObject)) {
                        EventBus.getDefault().post(new CancelCallEvent());
                    }  else if (isHideMessage(jsonObject)) {
                        EventBus.getDefault().post(new HideMessageEvent());
                    }  else if (isMessage(jsonObject)) {
                        EventBus.getDefault().post(new MessageEvent(jsonObject));
                    }  else if (isHideImage(jsonObject)) {
                        EventBus.getDefault().post(new HideImageEvent());
                    }  else if (isShareScreen(jsonObject)) {
                        EventBus.getDefault().post(new ShareScreenEvent(jsonObject));
                    } else if (isShareRemoteCamera(jsonObject)) {
                        EventBus.getDefault().post(new ShareRemoteCameraEvent(jsonObject));
                    } else if (isFlashlight(jsonObject)) {
                        EventBus.getDefault().post(new FlashlightEvent());
                    } else if(isShowMainScreen(jsonObject)) {
                        EventBus.getDefault().post(new ShowMainScreenEvent(jsonObject));
                    } else if(isTakeRegularPicture(jsonObject)) {
                        EventBus.getDefault().post(new TakeRegularPictureEvent());
                    } else if(isTakeHDPicture(jsonObject)) {
                        EventBus.getDefault().post(new TakeHDPictureEvent());
                    } else if (isZoom(jsonObject)) {
                        EventBus.getDefault().post(new ZoomEvent(jsonObject));
                    } else if(isRejectedDeviceCall(jsonObject)) {
                        EventBus.getDefault().post(new RejectedDeviceCallEvent(jsonObject));
                    } else if (isDownloadDocument(jsonObject)) {
                        EventBus.getDefault().post(new DownloadDocumentEvent(jsonObject));
                    } else if (isCanvasObject(jsonObject)) {
                        EventBus.getDefault().post(new CanvasObjectEvent(jsonObject));
                    }else if (isRemoveAllObjectsOnCanvas(jsonObject)) {
                        EventBus.getDefault().post(new RemoveAllObjectsOnCanvasEvent());
                    } else if (isAutoFocus(jsonObject)) {
                        EventBus.getDefault().post(new AutoFocusEvent());
                    } else if(isChangeVideoResolution(jsonObject)) {
                        EventBus.getDefault().post(new VideoResolutionChangeEvent(jsonObject));
                    } else if(isChangePublisherVideoType(jsonObject)) {
                        EventBus.getDefault().post(new VideoTypeChangeEvent(jsonObject));
                    } else if (isKeepAlive(jsonObject)) {
                        EventBus. getDefault().post(new KeepAliveEvent(jsonObject));
                    } else if (isMuteMicrophone(jsonObject)) {
                        EventBus. getDefault().post(new MuteMicrophoneEvent(jsonObject));
                    } else if (isRedPointer(jsonObject)) {
                        EventBus. getDefault().post(new PointerRedEvent(jsonObject));
                    } else if (isGreenPointer(jsonObject)) {
                        EventBus. getDefault().post(new PointerGreenEvent(jsonObject));
                    } else if(isUnlinkDeviceSuccess(jsonObject)){
                        // Both unlink replies map to one event type, told apart by the boolean.
                        EventBus. getDefault().post(new UnlinkResponseEvent(true));
                    }  else if (isUnlinkDeviceFail(jsonObject)) {
                        EventBus. getDefault().post(new UnlinkResponseEvent(false));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            private boolean isLongPollingMessage(JSONObject jsonObject) throws JSONException {
                return jsonObject.has("I") && jsonObject.length()==1;

            }

            private boolean isAnInvitation(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("gotInvitation");
            }

            private boolean isAValidation(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("gotValidation");
            }

            private boolean isACall(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("getCallOT");
            }

            // Base test shared by the predicates; a frame without H, or naming any other hub,
            // fails every one of them.
            private boolean isConnectionHub(JSONObject jsonObject) throws JSONException {
                return  jsonObject.has("H") && jsonObject.getString("H").equals("ConnectionHub");
            }

            private boolean isDownloadImage(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("showImage");
            }
            private boolean isEditImage(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("showImageRealtimeEdit");
            }
            private boolean isRedPointer(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("pointer");
            }
            private boolean isGreenPointer(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("pointerGreen");
            }
            private boolean isHideBluePointer(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("hideBluePointerFromExpert");
            }
            private boolean isRemoteRecording(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("remoteRecording");
            }
            private boolean isCallCancelled(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("callCancelled");
            }
            private boolean isHideMessage(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("hideMessage");
            }
            private boolean isHideImage(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("hideImage");
            }
            private boolean isMessage(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("showMessage");
            }
            private boolean isShareScreen(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("shareScreen");
            }
            private boolean isShareRemoteCamera(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("shareRcam");
            }
            private boolean isFlashlight(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("flashlight");
            }
            private boolean isShowMainScreen(JSONObject jsonObject) throws JSONException{
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("showMainScreen");
            }
            private boolean isTakeRegularPicture(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("takeRegularPicture");
            }
            private boolean isTakeHDPicture(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("takeHDPicture");
            }
            private boolean isZoom(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("zoom");
            }
            private boolean isRejectedDeviceCall(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("rejectDeviceCall");
            }
            private boolean isCanvasObject(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("sendCanvasObject");
            }

            private boolean isRemoveAllObjectsOnCanvas(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("removeAllObjectsOnCanvas");
            }

            private boolean isDownloadDocument(JSONObject jsonObject) throws JSONException{
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("showDocument");
            }

            private boolean isAutoFocus(JSONObject jsonObject) throws JSONException {
                // When DeviceInformation.INSTANCE.isTellatec() is false, autoFocus frames fail
                // here and, matching no later test, are ignored.
                if(!DeviceInformation.INSTANCE.isTellatec()) {
                    return false;
                }
                return isConnectionHub(jsonObject) && jsonObject.has("M") && jsonObject.getString("M").equals("autoFocus");
            }

            private boolean isChangeVideoResolution(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) && jsonObject.has("M") && jsonObject.getString("M").equals("changeVideoResolution");
            }

            private boolean isChangePublisherVideoType(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) && jsonObject.has("M") && jsonObject.getString("M").equals("changePublisherVideoType");
            }

            private boolean isKeepAlive(JSONObject jsonObject) throws  JSONException {
                return isConnectionHub(jsonObject) && jsonObject.has("M") && jsonObject.getString("M").equals("keepAliveFromServer");
            }

            private boolean isMuteMicrophone(JSONObject jsonObject) throws  JSONException {
                return isConnectionHub(jsonObject) && jsonObject.has("M") && jsonObject.getString("M").equals("multicallDeviceMuteMic");
            }

            private boolean isUnlinkDeviceSuccess(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("deviceunlinkedok");
            }

            private boolean isUnlinkDeviceFail(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") && jsonObject.getString("M").equals("deviceunlinkednook");
            }
        });
    }

    /**
     * Thin pass-through to the proxy that returns the library future so callers can attach their
     * own callbacks; hub is null before initConnection, so an earlier call throws
     * NullPointerException.
     */
    public SignalRFuture<Void> invoke(String command, Object... params) {
        return hub.invoke(command,params);
    }

    /**
     * Requires a prior initConnection because connection starts out null. The keep-alive stops
     * listening for replies; its queued run is cancelled by removeCallBacks.
     */
    public void stopConnection() {
        connection.stop();
        isConnected = false;
        EventBus.getDefault().unregister(keepAliveHub);
    }

    /**
     * Removes every pending post of the keep-alive runnable; resumeTimers queues it again.
     */
    public void removeCallBacks() {
        keepAliveHubHandler.removeCallbacks(keepAliveHub);
    }

    /**
     * Queues the keep-alive to run on keepAliveHubHandler's looper; each call adds another post,
     * so two calls without removeCallBacks in between queue it twice.
     */
    public void resumeTimers() {
        keepAliveHubHandler.post(keepAliveHub);
    }
    /**
     * Posts to the main looper so a caller on any thread can switch the logo; the state callback
     * uses it for Disconnected as well.
     */
    public void changeStateToDisconnected() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.w("Set Connection Text", "Disconnected");
                connectionStateLogo.setDisconnected();
            }
        });
    }

    /**
     * Invokes askForCallFromExpert with two arguments, the device's uid params and iduser.
     * Failures are only logged, and like invoke it needs initConnection first.
     */
    public void sendRequestForCall(int iduser) {
        hub.invoke("askForCallFromExpert", DeviceInformation.INSTANCE.getUidParams(), Integer.valueOf(iduser)).onError(new ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                Log.e("Error whoami: ", error.getMessage());
            }
        });
    }

}
