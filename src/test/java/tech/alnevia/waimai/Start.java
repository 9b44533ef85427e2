package tech.alnevia.waimai;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: MainActivity under Robolectric, with the manifest's permissions granted and a user
 * who allows Bluetooth to be turned on when asked. It plays the web page's part: each line of the file named by -Dcalls is a JSON array, a bridge method's
 * name and then its arguments, called on jsApi. Prints each return value and each URL the app
 * loaded since the last line.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        MainActivity activity = AppHarness.launch(true);
        JsApi jsApi = AppHarness.jsApi();
        int shown = print(0);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            JSONArray call = new JSONArray(line);
            Method method = bridgeMethod(call.getString(0), call.length() - 1);
            if (method == null) {
                System.out.println(line + " -> no such bridge method, skipped");
                continue;
            }
            if (method.getName().equals("startScanNetPrinter") && !AppHarness.inScanNamespace()) {
                System.out.println(line + " -> refused: a scan runs only inside .ci/netns");
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == int.class ? call.getInt(i + 1)
                        : types[i] == double.class ? call.getDouble(i + 1)
                        : types[i] == boolean.class ? (Object) call.getBoolean(i + 1)
                        : call.getString(i + 1);
            }
            Object result = method.invoke(jsApi, args);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction())) {
                // The user allows: Bluetooth goes on, and the system says so
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            }
            AppHarness.settle(activity);
            System.out.println(line + (method.getReturnType() == void.class ? "" : " -> " + result));
            shown = print(shown);
        }
    }

    private static Method bridgeMethod(String name, int arguments) {
        for (Method method : JsApi.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                return method;
            }
        }
        return null;
    }

    private static int print(int shown) {
        List<String> urls = AppHarness.urls();
        for (int i = shown; i < urls.size(); i++) {
            System.out.println("  loaded " + urls.get(i));
        }
        return urls.size();
    }
}
