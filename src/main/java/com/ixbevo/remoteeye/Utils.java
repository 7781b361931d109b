package com.ixbevo.remoteeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import com.ixbevo.remoteeye.integrations.APIUrls;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Utils {

    /**
     * An OK button that runs listener; with showNegativeButton it becomes Yes/No, both calling
     * listener with their button code.
     */
    public static AlertDialog showSimpleMessage(Context context, String title, String message,
                                                DialogInterface.OnClickListener listener,
                                                boolean showNegativeButton, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable);
        if (showNegativeButton) {
            builder.setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener);
        } else {
            builder.setPositiveButton(android.R.string.ok, listener);
        }
        return builder.show();
    }

    public static AlertDialog showSimpleMessage(Context context, String title, String message, boolean cancelable) {
        return showSimpleMessage(context, title, message, null, false, cancelable);
    }

    public static boolean validateEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Size in bytes as the content provider reports it, or 0 when it does not.
     */
    public static long getFileSize(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
        }
        return 0;
    }

    public static long getFileMegabytes(long bytes) {
        return bytes / (1024 * 1024);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The MIME type for the path's extension, or "" when it has none that is known.
     */
    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path.replace(' ', '_'));
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type == null ? "" : type;
    }

    /**
     * Uploads the video as multipart form data and blocks until the server answers; true when it
     * answers OK.
     */
    public boolean uploadVideoFile(String fileName, Uri uri, String uid, int expertId, Context context, Activity activity) {
        String boundary = "----video" + System.currentTimeMillis();
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    ServerRequest.serverUrl("https://app.vendor.example" + APIUrls.SendVideoFileToServer)).openConnection();
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(64 * 1024);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream output = connection.getOutputStream()) {
                String fields = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"uidApi\"\r\n\r\n" + uid
                        + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"userId\"\r\n\r\n" + expertId
                        + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"appName\"\r\n\r\n" + getAppName(activity)
                        + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                        + "\"\r\nContent-Type: " + getMimeType(fileName) + "\r\n\r\n";
                output.write(fields.getBytes(StandardCharsets.UTF_8));
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                return "OK".equals(reader.readLine());
            }
        } catch (Exception e) {
            Log.e("Utils", "uploadVideoFile failed: " + e);
            return false;
        }
    }

    /**
     * The file path behind a content or file URI, or null when the provider gives none.
     */
    public String getFilePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return null;
    }

    /**
     * Runs release once the MainActivity behind context is destroyed, so a part built for that
     * activity lets go of the bus, receivers and timers it holds.
     */
    public static void onDestroy(Context context, Runnable release) {
        ((MainActivity) context).whenDestroyed(release);
    }
}
