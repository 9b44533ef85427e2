/*
 * Bluetooth helpers built on the default adapter: report whether it exists and is on, ask the user
 * to turn it on, and open an RFCOMM socket to a device's serial port profile service.
 */
package tech.alnevia.waimai.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BluetoothUtil {
    private static final String TAG = "WMAPP-BluetoothUtil";
    // 串口服务 (SPP) 的 UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static boolean isBluetoothOn() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter and counts as off.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    // 请求用户开启蓝牙
    public static void openBluetooth(Activity activity) {
        // Started without a result; whether the user agreed shows only as a later adapter state
        // change.
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    /**
     * 连接蓝牙设备
     *
     * @return 已连接的 socket，连接失败时为 null
     */
    public static BluetoothSocket connectDevice(BluetoothDevice device) {
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // connect blocks until it succeeds or fails, so this must not run on the main thread.
            socket.connect();
            return socket;
        } catch (IOException e) {
            Log.e(TAG, "connectDevice: " + e.getMessage());
            // A socket that was created but failed to connect is closed here; it is still null
            // when creating it threw.
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
            return null;
        }
    }
}
