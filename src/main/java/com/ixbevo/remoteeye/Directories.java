package com.ixbevo.remoteeye;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folders the app writes to; both lie under the FileProvider's paths.
 */
public class Directories {

    /**
     * Documents the expert sends, in the app's own external files.
     */
    public static String getPDFFilePath(Context context) {
        return new File(context.getExternalFilesDir(null), "documents").getPath();
    }

    /**
     * Photos taken for sending, in the shared pictures folder so the gallery lists them.
     */
    public static File savePhotoPath() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        return folder;
    }
}
