package com.ixbevo.remoteeye;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.ixbevo.remoteeye.events.ServerResponseEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * POSTs a JSON body to the backend and posts the plain-text answer as a ServerResponseEvent
 * tagged with className.
 */
public class ServerRequest {

    /**
     * With the system property remoteeye.server set (e.g. http://127.0.0.1:8090/), a backend URL
     * keeps its path and query and takes that scheme, host and port instead.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("remoteeye.server");
        if (server == null) return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
    }

    /**
     * A progress dialog shows while waitMessage is set; errorMessage, when set, is toasted if the
     * request fails.
     */
    public static void send(Context context, String url, String waitMessage, String errorMessage,
                            String className, JSONObject json) {
        ProgressDialog progressDialog = null;
        if (waitMessage != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(waitMessage);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        final ProgressDialog dialog = progressDialog;
        StringRequest request = new StringRequest(Request.Method.POST, serverUrl(url), response -> {
            if (dialog != null) dialog.dismiss();
            EventBus.getDefault().post(new ServerResponseEvent(className, response));
        }, error -> {
            if (dialog != null) dialog.dismiss();
            Log.e("ServerRequest", className + " " + url + " failed: " + error);
            if (errorMessage != null) Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return json.toString().getBytes(StandardCharsets.UTF_8);
            }
        };
        BaseApplication.getInstance().getRequestQueue().add(request);
    }

    public static void sendWithoutDialogs(Context context, String url, String className, JSONObject json) {
        send(context, url, null, null, className, json);
    }
}
