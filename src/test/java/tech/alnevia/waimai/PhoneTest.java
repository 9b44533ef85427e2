/*
 * Drives the jsApi bridge as the page would, checking toasts, links, picture saving, status bar
 * and full screen, location, stored settings, map navigation and phone calls through Robolectric
 * shadows.
 */
package tech.alnevia.waimai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** The phone features the page asks for, from toasts and links to navigation and calls. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest extends AppHarness {
    /**
     * The application whose shadows record started activities, installed packages and system
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appFacts() {
        assertEquals("1.0.0", jsApi.appVersion());
        assertEquals("WMAPP_APK", jsApi.getDeviceType());
        assertTrue(jsApi.getStatusBarHeight() > 0);
        assertTrue(jsApi.isNetworkAvailable());
        // Removing the active network must turn isNetworkAvailable false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(jsApi.isNetworkAvailable());
    }

    @Test
    public void bluetoothOnStartsMainActivityOnlyWhenNoneRuns() {
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        Intent stateOn = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        // An empty task list means MainActivity is not running, so a STATE_ON broadcast must start
        // it in a new task and still reach the page.
        shadowOf(activityManager).setTasks(List.of());
        activity.sendBroadcast(stateOn);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(AppHarness.urls().contains("javascript: bt_state('STATE_ON')"));

        // A task topped by MainActivity counts as running, so the same broadcast must start
        // nothing.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf(activityManager).setTasks(List.of(task));
        activity.sendBroadcast(stateOn);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void toastAndLink() {
        jsApi.showToast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        jsApi.openURL("https://example.com/menu");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/menu", view.getDataString());
    }

    @Test
    public void pictureIsSavedToPicturesOrFailureSaid() throws Exception {
        // Arbitrary bytes; only their byte-for-byte copy on disk is checked.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/img/", exchange -> {
            exchange.sendResponseHeaders(200, picture.length);
            exchange.getResponseBody().write(picture);
            exchange.close();
        });
        server.start();
        try {
            String site = "http://127.0.0.1:" + server.getAddress().getPort();
            // The regex takes shop-logo.png from the path; the query string is not part of the
            // name.
            jsApi.saveImageToPhotosAlbum(site + "/img/shop-logo.png?v=2", "[\\w-]+\\.png");
            // Waiting is needed because the download runs on the executor and the toast is posted
            // to the main looper.
            AppHarness.await(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shop-logo.png");
            assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));

            // No context serves this path, so the server answers 404 and the save must report
            // failure.
            jsApi.saveImageToPhotosAlbum(site + "/missing.png", "[\\w-]+\\.png");
            AppHarness.await(() -> "图片保存失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusBarColorAndFullScreen() {
        // The colour is applied on the main looper, so it is idled before reading; an unparsable
        // colour must leave red in place.
        jsApi.setStatusBarColor("#FF0000");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        jsApi.setStatusBarColor("no colour");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());

        // Both directions must take effect after the looper runs: the flag set, then cleared.
        jsApi.setFullScreen(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        jsApi.setFullScreen(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void locationFollowsFixesOnceStarted() throws Exception {
        // Before any fix the location is an empty string.
        assertEquals("", jsApi.getLocation());
        jsApi.startLocationUpdate();
        simulateFix(30.5, 114.25);
        JSONObject location = new JSONObject(jsApi.getLocation());
        assertEquals(30.5, location.getDouble("latitude"), 0);
        assertEquals(114.25, location.getDouble("longitude"), 0);

        // After stopping, a new fix is ignored and the last one is still reported.
        jsApi.stopLocationUpdate();
        simulateFix(31, 115);
        assertEquals(30.5, new JSONObject(jsApi.getLocation()).getDouble("latitude"), 0);
    }

    @Test
    public void locationWithoutPermissionIsEmpty() throws Exception {
        // Relaunched with permissions denied: no updates start, so the fix is not stored and
        // location request code 1001 is asked for.
        activity = AppHarness.launch(false);
        jsApi = AppHarness.jsApi();
        jsApi.startLocationUpdate();
        simulateFix(30.5, 114.25);
        assertEquals("", jsApi.getLocation());
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void userAndSoundSettingsKept() {
        // The bridge keeps user data in the "js" preferences file; logout must remove all three
        // keys.
        SharedPreferences preferences = app.getSharedPreferences("js", Context.MODE_PRIVATE);
        jsApi.login("token-1", 7, "店长");
        assertEquals("token-1", preferences.getString("token", null));
        assertEquals(7, preferences.getInt("userId", 0));
        jsApi.logout();
        assertFalse(preferences.contains("token") || preferences.contains("userId") || preferences.contains("userName"));

        // A sound type never set reads as 1 time.
        assertEquals(1, jsApi.getPlaySoundTimes("order"));
        jsApi.setPlaySoundTimes("order", 3);
        assertEquals(3, jsApi.getPlaySoundTimes("order"));
    }

    @Test
    public void navigationOpensMapAppOrOffersDownload() {
        // With no map app installed a dialog is shown and no activity is started.
        jsApi.openGaoDeNavi(30.1, 114.2, "店 A", 30.2, 114.3, "家");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        install("com.autonavi.minimap");
        jsApi.openGaoDeNavi(30.1, 114.2, "店 A", 30.2, 114.3, "家");
        // Names are percent-encoded and coordinates written as given.
        assertMapOpened("com.autonavi.minimap", "amapuri://route/plan/?slat=30.1&slon=114.2&sname=%E5%BA%97%20A"
                + "&dlat=30.2&dlon=114.3&dname=%E5%AE%B6&dev=0&t=0");

        install("com.baidu.BaiduMap");
        jsApi.openBaiDuNavi(30.1, 114.2, "店 A", 30.2, 114.3, "家");
        assertMapOpened("com.baidu.BaiduMap", "baidumap://map/direction?origin=latlng:30.1,114.2|name:%E5%BA%97%20A"
                + "&destination=latlng:30.2,114.3|name:%E5%AE%B6&coord_type=gcj02&mode=driving");
    }

    @Test
    public void callPhoneOnlyWithPermission() throws Exception {
        // With permission granted the number is dialled directly with ACTION_CALL.
        jsApi.callPhone("10086");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        MainActivity denied = AppHarness.launch(false);
        AppHarness.jsApi().callPhone("10086");
        assertEquals(1002, shadowOf(denied).getLastRequestedPermission().requestCode);
        // Without permission only the permission request is started, and no call follows it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The fix reaches listeners registered through the shadow location manager; idling runs the
     * callback on the main looper where they were registered.
     */
    private void simulateFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Consumes the next started activity and checks it was locked to the map package with the
     * expected link.
     */
    private void assertMapOpened(String packageName, String uri) {
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(packageName, map.getPackage());
        assertEquals(uri, map.getDataString());
    }

    /**
     * Registering a PackageInfo makes getPackageInfo find the package, which is what the installed
     * checks test.
     */
    private void install(String packageName) {
        PackageInfo map = new PackageInfo();
        map.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(map);
    }
}
