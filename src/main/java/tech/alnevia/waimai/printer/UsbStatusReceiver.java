/*
 * Turns USB broadcasts into calls to the page's usb_state function, passing the device name and a
 * state: FOUND on attach, DISCONNECTED on detach, and USB_AUTHORIZED when the permission asked for
 * in UsbPortDevice.open is granted.
 */
package tech.alnevia.waimai.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import tech.alnevia.waimai.MainActivity;

public class UsbStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "WMAPP-UsbStatusReceiver";
    /**
     * The PendingIntent in UsbPortDevice.open carries this action, and the filter registered there
     * matches it.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    @Override
    public void onReceive(Context context, final Intent intent) {
        final String action = intent.getAction();
        Log.i(TAG, "UsbStatusReceiver onReceive: action=" + action);
        final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        System.out.println(usbDevice);
        // A broadcast with no action reports nothing.
        if (action == null) {
            return;
        }
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            MainActivity.webView.loadUrl("javascript: usb_state('" + usbDevice.getDeviceName() + "','FOUND')");
        } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            MainActivity.webView.loadUrl("javascript: usb_state('" + usbDevice.getDeviceName() + "','DISCONNECTED')");
        } else if (action.equals(ACTION_USB_PERMISSION)
                && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            // A denied permission sends nothing to the page, so the page still has to call open
            // again to ask once more.
            Log.i(TAG, "USB设备已授权：" + usbDevice.getDeviceName());
            MainActivity.webView.loadUrl("javascript: usb_state('" + usbDevice.getDeviceName() + "','USB_AUTHORIZED')");
        }

    }
}
