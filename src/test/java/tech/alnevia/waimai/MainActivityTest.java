/*
 * Checks that the launched activity loads the home page with JavaScript and the jsApi bridge
 * enabled, and that its Bluetooth receiver turns a state broadcast into a call on the page.
 */
package tech.alnevia.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    @Test
    public void startLoadsHomePageWithBridgeAndReceivers() throws Exception {
        assertEquals(activity.getString(R.string.home_url), AppHarness.urls().get(0));
        assertTrue(MainActivity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(MainActivity.webView).getJavascriptInterface("jsApi") instanceof JsApi);

        // The receiver must forward STATE_OFF to bt_state; await runs the main looper until that
        // javascript: URL appears.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AppHarness.await(() -> AppHarness.urls().contains("javascript: bt_state('STATE_OFF')"));
    }
}
