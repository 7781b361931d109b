/*
 * Gets a bitmap either by decoding Base64 text or by downloading it from a URL, with a progress
 * dialog showing meanwhile, then shows it full-screen as a DrawingView with a close-button
 * overlay. execute takes two strings: the payload and a mode flag. A background failure reports to
 * the hub and cancels the task, so onCancelled runs instead of onPostExecute. The streams,
 * dialogs, bitmap and drawing manager are fields so that removeAll can release them from any exit:
 * close button, dialog cancel, exterminate or cancellation.
 */
package com.ixbevo.remoteeye.image;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.ixbevo.remoteeye.DeviceInformation;
import com.ixbevo.remoteeye.R;
import com.ixbevo.remoteeye.TokboxManager;
import com.ixbevo.remoteeye.fontawesome.FontManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

import com.github.signalr4j.client.hubs.HubProxy;

import org.greenrobot.eventbus.EventBus;

/**
 * ASyncTask downloading (or decoding) an image and displaying it in a full-screen dialog
 * with drawing over image canvas
 */
public class ImageDownloaderShowTask extends AsyncTask<String, Integer, Bitmap> {
    private Activity mActivity;

    private HubProxy hub;
    /**
     * Kept as fields, not locals, so removeStreams can close them if the task is torn down while a
     * download is open.
     */
    private InputStream loadImageResolutionStream;
    private InputStream loadImageStream;
    private Dialog loadImageDialog;
    private ProgressDialog downloadProgress;
    private Bitmap image;
    /**
     * Set in doInBackground from the second param and read again in onPostExecute to pick the
     * mode.
     */
    private Boolean openCanvas;
    private RelativeLayout cancelView = null;
    /**
     * Only created in canvas mode; removeAll uses its presence to resume video and unregister it.
     */
    private DrawingManager drawingManager;
    private TokboxManager tokboxManager;

    public ImageDownloaderShowTask(Activity mActivity, HubProxy hub, TokboxManager tokboxManager) {
        this.mActivity = mActivity;
        this.hub = hub;

        // Built here but shown in onPreExecute; the user cannot dismiss it, and it stays
        // indeterminate unless onProgressUpdate supplies a percentage.
        downloadProgress = new ProgressDialog(mActivity);
        downloadProgress.setMessage(mActivity.getResources().getString(R.string.downloading_image));
        downloadProgress.setIndeterminate(true);
        downloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadProgress.setCancelable(false);

        this.tokboxManager = tokboxManager;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        downloadProgress.show();
    }

    /**
     * params[0] is the payload and params[1] the mode: Boolean.parseBoolean gives true only for
     * "true" in any letter case, selecting Base64 decoding with a drawing canvas; any other value,
     * null included, selects a URL download.
     */
    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap myBitmap = null;
        try {
            Pair<Integer, Integer> resolution = DeviceInformation.INSTANCE.getResolution();

            openCanvas = Boolean.parseBoolean(params[1]);
            if (openCanvas) {
                byte[] decodedBytes = Base64.decode(params[0].getBytes(), Base64.DEFAULT);
                myBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            } else {
                String url = params[0];

                URL urlDownload = new URL(url);
                URI uri = new URI(urlDownload.getProtocol(), urlDownload.getUserInfo(), urlDownload.getHost(), urlDownload.getPort(), urlDownload.getPath(), urlDownload.getQuery(), urlDownload.getRef());
                urlDownload = uri.toURL();
                myBitmap = decodeSampledBitmapFromResource(urlDownload, resolution.first, resolution.second);
            }
            // A null bitmap (data that is no image, in either mode) is turned into an exception so
            // it takes the same error report and cancel path.
            if (myBitmap == null)
                throw new NullPointerException("");

        } catch (NullPointerException | IllegalArgumentException | IOException | URISyntaxException | OutOfMemoryError e) {
            if (hub != null) {
                String info = mActivity.getResources().getString(R.string.error_downloading_image) + e.getMessage();
                hub.invoke("errorDownloadingImage", DeviceInformation.INSTANCE.getUID(), info);
            }
            cancel(true);
            e.printStackTrace();
        }
        return myBitmap;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        downloadProgress.setIndeterminate(false);
        downloadProgress.setMax(100);
        downloadProgress.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // Only reached when the task was not cancelled, so result is non-null; it is kept in image
        // so removeAll can recycle it.
        image = result;

        downloadProgress.cancel();

        loadImageDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadImageDialog.setCancelable(true);

        // Cancelling the dialog, for example with back, goes through cancelImage so the hub is
        // told the image is hidden.
        loadImageDialog.setOnCancelListener(d -> cancelImage());

        loadImageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // lp starts as a copy of the dialog window's attributes and is reused below as the
        // overlay's layout params.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        lp.copyFrom(Objects.requireNonNull(loadImageDialog.getWindow()).getAttributes());

        loadImageDialog.getWindow().setAttributes(lp);
        loadImageDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DrawingView drawView = new DrawingView(mActivity, openCanvas, hub, result.getWidth(), result.getHeight());
        drawView.setImageBitmap(result);

        loadImageDialog.setContentView(drawView);
        loadImageDialog.show();

        LayoutInflater inflater = mActivity.getLayoutInflater();
        cancelView = (RelativeLayout) inflater.inflate(R.layout.image_downloader_cancel_button, null);

        TextView cancelButton = cancelView.findViewById(R.id.cancel_button);
        cancelButton.setTypeface(FontManager.getTypeface(mActivity, FontManager.FONTAWESOME_PATH));
        cancelButton.setOnClickListener(v -> cancelImage());

        TextView cancelButtonLabel = cancelView.findViewById(R.id.cancel_button_label);
        final String safeCloseText = mActivity.getString(R.string.close);
        // On the two device kinds DeviceInformation flags, the label is shown and the button gets
        // a content description, with extra hf_ directives on the first; elsewhere the label takes
        // no space.
        if (DeviceInformation.INSTANCE.isRealWear()) {
            cancelButton.setContentDescription("hf_yes_number|hf_use_description|" + safeCloseText);
            cancelButtonLabel.setVisibility(View.VISIBLE);
        } else if (DeviceInformation.INSTANCE.isTellatec()) {
            cancelButton.setContentDescription(safeCloseText);
            cancelButtonLabel.setVisibility(View.VISIBLE);
        } else {
            cancelButtonLabel.setVisibility(View.GONE);
        }

        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Fits the image to the screen keeping its aspect ratio by scaling with the smaller ratio.
        // Example: a 1080x1920 screen and a 2000x1000 image give ratios 0.54 and 1.92, so the
        // image fills the width at 1080x540, with left_pad 0 and top_pad (1920-540)/2 = 690.
        float width_ratio = 1.0f * metrics.widthPixels / image.getWidth();
        float height_ratio = 1.0f * metrics.heightPixels / image.getHeight();

        float left_pad;
        float top_pad;

        float image_width;
        float image_height;

        if (width_ratio > height_ratio) {
            image_width = image.getWidth() * height_ratio;
            image_height = metrics.heightPixels;
        } else {
            image_width = metrics.widthPixels;
            image_height = image.getHeight() * width_ratio;
        }

        left_pad = (metrics.widthPixels - image_width) / 2;
        top_pad = (metrics.heightPixels - image_height) / 2;

        // Top and right padding equal the fitted image's vertical and side margins, so the
        // overlay's contents are offset from the screen edges to the image's edges.
        cancelView.setPadding(0, (int) top_pad, (int) left_pad, 0);
        loadImageDialog.addContentView(cancelView, lp);

        // The hub gets the device UID and true for URL mode, false for canvas mode.
        hub.invoke("deviceLoadsDocument", DeviceInformation.INSTANCE.getUID(), !openCanvas);
        if (openCanvas)
            drawingManager = new DrawingManager(mActivity, result, drawView, tokboxManager);
    }

    /**
     * Shared by the close button and the dialog's cancel listener; detaches the overlay only if it
     * is still attached.
     */
    private void cancelImage() {
        if (cancelView != null && cancelView.getParent() != null)
            ((ViewGroup) cancelView.getParent()).removeView(cancelView);

        hub.invoke("hideImageFromDevice", DeviceInformation.INSTANCE.getUID());
        removeAll();
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request,
     * or 1 if the image is already within it. Example: 4000x3000 with a 1000x700 request doubles
     * to 2 and 4, stops when 1500/4 = 375 falls below 700, and decodes at 1000x750.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize which is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * The first pass reads only the bounds to choose inSampleSize, the second decodes the pixels;
     * a fresh stream is needed for the second because the first has been consumed, so the resource
     * is fetched twice.
     */
    private Bitmap decodeSampledBitmapFromResource(URL url, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = null;
        try {
            loadImageResolutionStream = url.openStream();
            BitmapFactory.decodeStream(loadImageResolutionStream, null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;
            loadImageStream = url.openStream();
            bitmap = BitmapFactory.decodeStream(loadImageStream, null, options);

            loadImageResolutionStream.close();
            loadImageStream.close();
        } catch (IOException es) {
            es.printStackTrace();
            throw es;
        }
        // Null on undecodable data, which the caller treats as failure; an IOException goes up to
        // the caller, which reports its message.
        return bitmap;
    }

    /**
     * Teardown for callers outside the task; unlike cancelImage it sends nothing to the hub.
     */
    public void exterminate() {
        Log.i("ASYNCTASK", "exterminate");
        removeAll();
    }

    private void removeDialogs() {
        Log.i("ASYNCTASK", "removeDialogs");
        if (loadImageDialog != null) {
            loadImageDialog.dismiss();
            Log.i("ASYNCTASK", "loadImageDialog dismiss");
        }
        if (downloadProgress != null) {
            downloadProgress.dismiss();
            Log.i("ASYNCTASK", "downloadProgress dismiss");
        }
    }

    private void removeStreams() {
        Log.i("ASYNCTASK", "removeStreams");
        if (loadImageResolutionStream != null) {
            try {
                loadImageResolutionStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (loadImageStream != null) {
            try {
                loadImageStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void removeAll() {
        Log.i("ASYNCTASK", "removeAll");
        // A recycled bitmap can no longer be drawn, so the dialog showing it is dismissed in the
        // same call.
        if (image != null) {
            image.recycle();
        }
        // Set only in canvas mode; resumes video through pauseVideo(false) and drops the manager
        // from the default EventBus before clearing the field.
        if (drawingManager != null) {
            tokboxManager.pauseVideo(false);
            EventBus.getDefault().unregister(drawingManager);
            drawingManager = null;
        }
        removeDialogs();
        removeStreams();
    }

    /**
     * Runs instead of onPostExecute whenever the task was cancelled, by the error path or from
     * outside; image is still unset here, so the decoded bitmap, if any, is recycled from result.
     */
    @Override
    protected void onCancelled(Bitmap result) {
        Log.i("ASYNCTASK", "onCancelled");
        Toast.makeText(mActivity, R.string.error_downloading_image, Toast.LENGTH_SHORT).show();
        if (result != null)
            result.recycle();
        removeAll();
    }
}
