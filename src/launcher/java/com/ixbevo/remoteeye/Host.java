package com.ixbevo.remoteeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.tellatec.smartglass.service.TellatecService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * The host's part under Robolectric, shared by the launcher and the tests: what a phone running
 * the app has around it.
 */
public final class Host {
    public static final String GALLERY = "host.gallery";
    public static final ComponentName HEADSET_SERVICE =
            new ComponentName("com.tellatec.smartglass.service", "com.tellatec.smartglass.service.TellatecService");

    private static int usbDevices = 1;

    private Host() {
    }

    /**
     * A phone with an id, a back camera (shadowed by HostCamera), a charged battery, a gallery, a
     * notification sound and no headset service installed. Robolectric starts no content providers, so the host starts
     * the manifest's lifecycle one.
     */
    public static void phone(Application app) {
        phone(app, false);
    }

    /**
     * The same phone; with headset, the headset service app is installed instead (the stand-in,
     * returned so the host can detach and attach its headset), its headset attached.
     */
    public static TellatecService phone(Application app, boolean headset) {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.pointmedia.remotesupport.lifecycle-process");
        Robolectric.setupContentProvider(Gallery.class, GALLERY);
        // A phone's shared folders (Pictures, Movies...) lie in its external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e12b4d678");
        TellatecService service = headset ? Robolectric.setupService(TellatecService.class) : null;
        Intent bind = new Intent().setComponent(HEADSET_SERVICE);
        if (headset) shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, HEADSET_SERVICE, service.onBind(bind));
        else shadowOf(app).declareComponentUnbindable(HEADSET_SERVICE);
        HostCamera.install();
        battery(app, 80);
        // The notification sound that a chat message plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        return service;
    }

    /** A USB (UVC) camera plugged in. */
    public static UsbDevice attachUsbCamera(Application app) {
        return attachUsbDevice(app, "Generic", "USB Camera");
    }

    /**
     * A USB device plugged in, named by its maker and product. Robolectric's UsbManager cannot ask
     * the user, so the host grants the app's permission at once and sends the broadcast itself.
     */
    public static UsbDevice attachUsbDevice(Application app, String manufacturer, String product) {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", ++usbDevices), 0x046d, 0x0825,
                UsbConstants.USB_CLASS_MISC, 2, 1, manufacturer, product, "1.00", new UsbConfiguration[0], null,
                false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    public static void detachUsbDevice(Application app, UsbDevice device) {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static void battery(Application app, int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    /**
     * The gallery app: answers the activity's last request with the file. Its content is read
     * straight from the file (Robolectric cannot close a provider's file descriptors on Java 17
     * without java.io opened to it), and Robolectric's MediaStore decodes an image at its size.
     */
    public static void pick(Activity activity, File file) throws IOException {
        Uri uri = Uri.parse("content://" + GALLERY + file.getPath());
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        BufferedImage image = ImageIO.read(file);
        if (image != null) ShadowBitmapFactory.provideWidthAndHeightHints(uri, image.getWidth(), image.getHeight());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The phone's gallery: any file by its path, with its size and path as columns. */
    public static final class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(uri.getPath());
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) row[i] = OpenableColumns.SIZE.equals(projection[i]) ? file.length() : file.getPath();
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
