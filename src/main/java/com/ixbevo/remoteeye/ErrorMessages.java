/*
 * Static helpers that each show one long toast with a fixed string resource, so a caller reports a
 * failure with a single call and any usable Context. None keeps state or returns a value. Each
 * toast is made on the calling thread, which needs a Looper, normally the main thread.
 */
package com.ixbevo.remoteeye;

import android.content.Context;
import android.widget.Toast;

public class ErrorMessages {

    public static void noInternetConnection(Context context) {
        Toast.makeText(context, R.string.error_no_internet, Toast.LENGTH_LONG).show();
    }

    public static void noConnectedToServer(Context context) {
        Toast.makeText(context, R.string.noConnectedToServer, Toast.LENGTH_LONG).show();
    }

    public static void tokBoxError(Context context) {
        Toast.makeText(context, R.string.error_communication_error, Toast.LENGTH_LONG).show();
    }

    public static void remoteUserCancelledCall(Context context) {
        Toast.makeText(context, R.string.error_call_cancelled, Toast.LENGTH_LONG).show();
    }

    public static void updateAppWrongFile(Context context) {
        Toast.makeText(context, R.string.error_problem_downloading, Toast.LENGTH_LONG).show();
    }

    public static void receivedTwoCalls(Context context){
        Toast.makeText(context, R.string.error_two_calls, Toast.LENGTH_LONG).show();
    }

    public static void uploadImageFail(Context context){
        Toast.makeText(context,R.string.upload_image_failed, Toast.LENGTH_LONG).show();
    }

    public static void uploadFileWrongFilepath(Context context,String filename) {
        // The only message with a variable part: the resource text, a space, then filename, so a
        // text of "File not found:" with filename "a.pdf" shows "File not found: a.pdf". A null
        // filename appears as the word null.
        Toast.makeText(context,context.getString(R.string.upload_file_wrongFilePath) + " " + filename, Toast.LENGTH_LONG).show();
    }

    public static void uploadVideoExceedLimit(Context context) {
        Toast.makeText(context,R.string.video_too_large,Toast.LENGTH_LONG).show();
    }

    public static void videoUploadError(Context context) {
        Toast.makeText(context,R.string.error_video_not_upload,Toast.LENGTH_LONG).show();
    }

    public static void storeMediaNotPossible(Context context){
        Toast.makeText(context,R.string.error_media_not_stored,Toast.LENGTH_LONG).show();
    }
}
