/*
 * Hosts the web page in one WebView, gives it the JsApi bridge under the name "jsApi", and keeps
 * Bluetooth and USB broadcast receivers registered from onCreate to onDestroy. Its public members
 * serve other classes: a shared cached thread pool (SaveNetPhotoUtils submits downloads to it),
 * permission checks keyed by request code, location updates from the GPS and network providers,
 * and full-screen switching. Location fixes arrive on the main looper and are kept in a volatile
 * field that getLocation reads from any thread. Scan results come back through onActivityResult
 * and are pushed into the page as a javascript: URL.
 */
package tech.alnevia.waimai;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import tech.alnevia.waimai.printer.BluetoothStateReceiver;
import tech.alnevia.waimai.printer.UsbStatusReceiver;

public class MainActivity extends Activity {
    private static final String TAG = "WMAPP-MainActivity";
    /**
     * The group that checkSelfPermission(int) asks for on every code it does not map to phone or
     * storage.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so onActivityResult and the tests reach the page without an activity reference; each
     * onCreate replaces it with the newest activity's view.
     */
    public static WebView webView;
    // 打印机连接、局域网扫描等后台任务
    public final ExecutorService executorService = Executors.newCachedThreadPool();

    private BluetoothStateReceiver bluetoothStateReceiver;
    private UsbStatusReceiver usbStatusReceiver;
    private LocationManager locationManager;
    /**
     * Null until the first fix and kept after stopGPS, so getLocation keeps returning the last fix
     * once updates stop. Volatile because the listener writes it on the main looper while readers
     * may be on other threads.
     */
    private volatile Location lastLocation;
    /**
     * One listener instance serves both providers, so the single removeUpdates call in stopGPS
     * ends every registration that initGPS made.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The newest fix from either provider replaces the old one, whatever its accuracy.
            lastLocation = location;
        }

        // 低版本系统中以下方法没有默认实现
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new WebView is built on each onCreate and published through the static field before
        // anything else uses it.
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With a plain WebViewClient, links the page follows load inside this WebView instead of
        // being handed to a browser.
        webView.setWebViewClient(new WebViewClient());
        // Added before loadUrl so the object already exists when the home page's scripts first
        // run.
        webView.addJavascriptInterface(new JsApi(this), "jsApi");
        setContentView(webView);
        webView.loadUrl(getString(R.string.home_url));

        // Each receiver registered here is unregistered in onDestroy; adding a receiver without
        // adding it there leaks it.
        bluetoothStateReceiver = new BluetoothStateReceiver();
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, bluetoothFilter);

        usbStatusReceiver = new UsbStatusReceiver();
        IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbStatusReceiver, usbFilter);
    }

    @Override
    protected void onDestroy() {
        // These calls need the registrations made in onCreate; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(usbStatusReceiver);
        // Safe even if location was never started, because stopGPS checks for a null manager.
        stopGPS();
        super.onDestroy();
    }

    /**
     * 检查权限：已授权返回 true，否则申请授权并返回 false
     *
     * @param code 1001、1008、1009 位置；1002 拨打电话；1004 存储
     */
    public boolean checkSelfPermission(int code) {
        String[] permissions;
        switch (code) {
            case 1002:
                permissions = new String[]{Manifest.permission.CALL_PHONE};
                break;
            case 1004:
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            // Any code not listed above falls through to location, including 1001, 1008 and 1009
            // and also undocumented ones, e.g. 1003.
            default:
                permissions = LOCATION_PERMISSIONS;
                break;
        }
        for (String permission : permissions) {
            // Calls the platform's checkSelfPermission(String) overload, not this method.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "checkSelfPermission: 申请权限, code=" + code);
                // On the first missing permission the whole group is requested, with code as the
                // request code, and false is returned at once; the result comes back later, not
                // from this call.
                requestPermissions(permissions, code);
                return false;
            }
        }
        return true;
    }

    // 开启定位更新（设备上存在的 GPS 和网络定位）
    public void initGPS() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Only providers the device has are requested, since requesting updates from an
            // unknown provider throws IllegalArgumentException.
            if (locationManager.getAllProviders().contains(provider)) {
                // Every 5000 ms at most and on any distance moved (0 m); callbacks run on the main
                // looper whatever thread calls initGPS.
                locationManager.requestLocationUpdates(provider, 5000, 0, locationListener, Looper.getMainLooper());
            }
        }
    }

    public void stopGPS() {
        // Null when initGPS never ran, e.g. onDestroy before location was started.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    // 最近一次定位的 JSON，没有定位时返回 ""
    public String getLocation() {
        // Read the volatile field once so the null check and both coordinate reads use the same
        // fix even if the listener replaces it meanwhile.
        Location location = lastLocation;
        if (location == null) {
            return "";
        }
        try {
            // E.g. a fix at 30.5, 114.25 gives {"latitude":30.5,"longitude":114.25}.
            return new JSONObject().put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude()).toString();
        } catch (JSONException e) {
            // JSONObject.put rejects NaN and infinite doubles; such a fix is reported like no fix.
            return "";
        }
    }

    public void setFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // 扫码结果交给页面的 onScanResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns null for request codes that are not the scanner's; contents are null when the
        // scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            // The contents go through toJsStringContent before being placed inside the
            // single-quoted argument of onScanResult.
            webView.loadUrl("javascript: onScanResult('" + BluetoothStateReceiver.toJsStringContent(result.getContents()) + "')");
            return;
        }
        // Results that are not a completed scan go on to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
