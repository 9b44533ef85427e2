package tech.alnevia.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The scanner's result back to the page, and push through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushScanTest extends AppHarness {
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    @Test
    public void pushAliasRegistrationIdAndBadge() {
        SharedPreferences push = activity.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        jsApi.jPushSetAlias("shop-7");
        assertEquals("shop-7", push.getString("alias", null));
        jsApi.jPushSetAlias("");
        assertFalse(push.contains("alias"));

        String id = jsApi.jPushGetRegID();
        assertFalse(id.isEmpty());
        assertEquals(id, jsApi.jPushGetRegID());
        jsApi.setBadgeNumber(3);
        assertEquals(3, push.getInt("badge_number", 0));
    }

    @Test
    public void scanResultReachesPageWholeAndCancelGivesNothing() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android",
                "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter(SCAN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner, filter);

        jsApi.scan();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SCAN, scan.intent.getAction());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "a'b\"c%27"));
        assertEquals("javascript: onScanResult('a\\u0027b\\u0022c\\u002527')",
                AppHarness.urls().get(AppHarness.urls().size() - 1));

        int loaded = AppHarness.urls().size();
        jsApi.scan();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(loaded, AppHarness.urls().size());
    }

    @Test
    public void scanWithoutScannerOffersInstall() {
        jsApi.scan();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
