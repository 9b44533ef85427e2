/*
 * Listens for Bluetooth link, discovery and adapter on/off broadcasts, keeps the static BT_IS_LOST
 * flag that BluetoothDevice.isWorkable reads, and reports each change to the page in
 * MainActivity.webView through JavaScript calls. Disconnects and adapter changes also show a
 * toast, and turning the adapter on relaunches MainActivity when CommonUtil reports it is not
 * alive. Device names and addresses pass through toJsStringContent before being placed inside
 * quoted JavaScript arguments.
 */
package tech.alnevia.waimai.printer;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import tech.alnevia.waimai.MainActivity;
import tech.alnevia.waimai.utils.CommonUtil;

public class BluetoothStateReceiver extends BroadcastReceiver {
    private final static String TAG = "WMAPP-StateReceiver";

    /**
     * Shared with BluetoothDevice: set true on link disconnect, adapter off and close, false on
     * link connect, adapter on and a successful connect. It starts true, so nothing counts as
     * workable before a connection.
     */
    public static boolean BT_IS_LOST = true;

    /**
     * Kept per receiver instance; the first disconnect broadcast is ignored unless a connect
     * broadcast arrived first, since that clears it too.
     */
    private boolean isFirstNotifyDisconnect = true;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.i(TAG, "BluetoothStateReceiver.onReceive: action=" + action);
        if (action.equals(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED)) {
            Log.i(TAG, "BluetoothStateReceiver.onReceive: action=ACTION_ACL_CONNECTED");

            BT_IS_LOST = false;
            isFirstNotifyDisconnect = false;

        } else if (action.equals(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED)) {

            // 第一次收到该广播直接 return
            if (isFirstNotifyDisconnect) {
                isFirstNotifyDisconnect = false;
                return;
            }

            BT_IS_LOST = true;
            Toast.makeText(context, "抱歉，蓝牙打印机已失去连接，请检查~", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "BluetoothStateReceiver.onReceive: action=ACTION_ACL_DISCONNECTED");

            if (MainActivity.webView != null) {
                MainActivity.webView.loadUrl("javascript: bt_state('ACL_DISCONNECTED')");
            }
        } else if (android.bluetooth.BluetoothDevice.ACTION_FOUND.equals(action)) {

            android.bluetooth.BluetoothDevice device = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);

            Log.i(TAG, "BluetoothStateReceiver.onReceive: FOUND：" + device.getName() + "=" + device.getAddress());
            if (MainActivity.webView != null) {
                MainActivity.webView.loadUrl("javascript: onBTFound('" + toJsStringContent(device.getName()) + "', '"
                        + toJsStringContent(device.getAddress()) + "')");
            }
        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Only STATE_ON and STATE_OFF act; turning-on and turning-off states, and the -1 used
            // when the extra is missing, fall to default.
            int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (btState) {
                case BluetoothAdapter.STATE_ON:
                    Log.i(TAG, "BluetoothStateReceiver.onReceive: action=STATE_ON");
                    Toast.makeText(context, "蓝牙已开启", Toast.LENGTH_SHORT).show();
                    BT_IS_LOST = false;

                    if (!CommonUtil.isMainActivityAlive(context)) {
                        Intent launchIntent = new Intent(context, MainActivity.class);
                        // Needed because a receiver's context is not an Activity, and starting an
                        // activity from outside one requires a new task.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchIntent);
                        Log.i(TAG, "BluetoothStateReceiver.onReceive: action=蓝牙已开启，重新启动MainActivity");
                    }

                    if (MainActivity.webView != null) {
                        MainActivity.webView.loadUrl("javascript: bt_state('STATE_ON')");
                    }
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Log.i(TAG, "BluetoothStateReceiver.onReceive: action=STATE_OFF");
                    Toast.makeText(context, "蓝牙已关闭", Toast.LENGTH_SHORT).show();

                    BT_IS_LOST = true;

                    if (MainActivity.webView != null) {
                        MainActivity.webView.loadUrl("javascript: bt_state('STATE_OFF')");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void playAudio(Context context) {
    }

    public static String toJsStringContent(String value) {
        // String.valueOf turns a null name into the text null, so an unnamed device still yields a
        // valid argument.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == ':') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
