/*
 * Checks the two status icons. The network warning must appear while the server is down and
 * disappear once it returns on the same port, and the speed test's downloader must count every
 * byte of the test image. updateIcon is then checked directly for slow and failed downloads. The
 * battery test sets levels through Host.battery and checks the icon and colour at each band edge.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.ixbevo.remoteeye.ui.NetworkStatusChecker;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;

import standin.StandInServer;

/** A19: the network warning icon from the speed test, and the battery bands. */
public class StatusTest extends AppTest {

    private int networkIcon() {
        return activity.findViewById(R.id.img_networkStatus).getVisibility();
    }

    @Test
    public void speedTestWarnsOnlyWhileTheServerFails() throws Exception {
        int port = server.port();
        // The port is kept so the restarted server answers at the URL the app already uses.
        server.stop();
        run(10_000);
        runUntil(() -> networkIcon() == View.VISIBLE);
        server = StandInServer.start(port);
        run(10_000);
        runUntil(() -> networkIcon() == View.INVISIBLE);
    }

    @Test
    public void speedTestCountsEveryByteItDownloads() throws Exception {
        String url = server.url() + "Images/dummySpeedTest.png";
        // The image is fetched directly from the server to learn the byte count the downloader
        // must report.
        long size = new URL(url).openStream().readAllBytes().length;
        Object downloader = new NetworkStatusChecker.DummyDownloader(new NetworkStatusChecker(activity));
        // doInBackground is called through reflection, since it cannot be called directly from
        // here.
        assertEquals(size, (long) ReflectionHelpers.callInstanceMethod(downloader, "doInBackground",
                ReflectionHelpers.ClassParameter.from(String[].class, new String[]{url})));
    }

    @Test
    public void slowOrInstantDownloadsWarn() {
        NetworkStatusChecker checker = new NetworkStatusChecker(activity);
        // The speed comes from bytes × 8 / milliseconds: 50,000 × 8 / 2000 = 200 kbps shows no
        // warning, while 20,000 × 8 / 2000 = 80 kbps shows it.
        checker.updateIcon(2000, 50_000); // 200 kbps
        assertEquals(View.INVISIBLE, networkIcon());
        checker.updateIcon(2000, 20_000); // 80 kbps
        assertEquals(View.VISIBLE, networkIcon());
        // A good reading first hides the icon, so the warning that follows can come only from the
        // zero-time case.
        checker.updateIcon(2000, 50_000);
        checker.updateIcon(0, 50_000); // no time measured: the download failed
        assertEquals(View.VISIBLE, networkIcon());
    }

    @Test
    public void batteryBandsPickTheIconAndRedBelowTwenty() {
        TextView icon = activity.findViewById(R.id.img_batteryStatus);
        // Each pair is a level and its expected icon, taken on both sides of each edge (85/84,
        // 60/59, 20/19, 15/14); 101 is out of range and gets the empty icon.
        int[][] bands = {{100, R.string.ic_battery_full}, {85, R.string.ic_battery_full},
                {84, R.string.ic_battery_three_quarter}, {60, R.string.ic_battery_three_quarter},
                {59, R.string.ic_battery_half}, {20, R.string.ic_battery_half},
                {19, R.string.ic_battery_quarter}, {15, R.string.ic_battery_quarter},
                {14, R.string.ic_battery_empty}, {101, R.string.ic_battery_empty}};
        for (int[] band : bands) {
            Host.battery(activity.getApplication(), band[0]);
            run(10);
            assertEquals(band[0] + "%", activity.getString(band[1]), icon.getText().toString());
            // The text is white from 20 to 100 and red otherwise, so 19, 15, 14 and 101 are red.
            assertEquals(band[0] + "%", band[0] >= 20 && band[0] <= 100 ? 0xFFFFFFFF : 0xFFFF0000, icon.getCurrentTextColor());
        }
    }
}
