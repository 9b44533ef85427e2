package tech.alnevia.waimai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * MainActivity started under Robolectric as the system starts it, and what it loads into its WebView.
 * The job tests extend it: each starts with the app launched and its permissions granted.
 */
abstract class AppHarness {
    MainActivity activity;
    JsApi jsApi;

    @Before
    public void launch() throws Exception {
        activity = launch(true);
        jsApi = jsApi();
    }

    /** Starts MainActivity with the manifest's permissions granted, or denied as a user may. */
    static MainActivity launch(boolean granted) throws Exception {
        RecordingWebView.URLS.clear();
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (granted) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The object MainActivity added to its WebView as jsApi. */
    static JsApi jsApi() {
        return (JsApi) shadowOf(MainActivity.webView).getJavascriptInterface("jsApi");
    }

    /** Every URL loaded into the WebView since the launch. */
    static List<String> urls() {
        return RecordingWebView.URLS;
    }

    /** Runs the main looper until the condition holds, failing after five seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Runs the main looper and lets the app's background work finish. */
    static void settle(MainActivity activity) throws InterruptedException {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) activity.executorService;
        for (int round = 0; round < 10 || executor.getActiveCount() > 0; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether this runs inside the namespace that .ci/netns makes, or an empty one: every interface
     * that is up is loopback or wmscan0. Nothing starts a LAN printer scan anywhere else.
     */
    static boolean inScanNamespace() throws SocketException {
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (network.isUp() && !network.isLoopback() && !network.getName().equals("wmscan0")) {
                return false;
            }
        }
        return true;
    }

    /** A private field of the app's, for what only the device on the other end would see. */
    static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
