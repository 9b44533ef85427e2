/*
 * Manages one Bluetooth printer connection. open looks up the remote device and starts a
 * ConnectBluetoothTask, which closes any earlier socket and connects in the background, then on
 * the UI thread builds a GBK writer on the new socket and tells the page the link is up. Text goes
 * through that writer, while byte arrays go straight to the socket stream. Link state is shared
 * with BluetoothStateReceiver through its static BT_IS_LOST flag: a successful connect clears it,
 * close sets it, and isWorkable reads it before its one-byte write probe. Writes need a finished
 * connect, as socket and writer stay null until then.
 */
package tech.alnevia.waimai.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStreamWriter;

import tech.alnevia.waimai.MainActivity;
import tech.alnevia.waimai.utils.BluetoothUtil;

public class BluetoothDevice implements IPrinterDevice {

    private static final String TAG = "BluetoothDevice";
    private Activity activity;
    private BluetoothSocket socket;
    /**
     * Encodes text as GBK onto the socket stream; it is created only after a successful connect
     * and cleared on failure or close.
     */
    private OutputStreamWriter outputStreamWriter;
    private String address;

    public BluetoothDevice() {
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.BLUETOOTH;
    }

    @Override
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    @Override
    public void open(String address) {
        // The address is stored even if the connect later fails, so getAddress reports the last
        // requested printer, not necessarily a connected one.
        this.address = address;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        android.bluetooth.BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        new ConnectBluetoothTask(address).execute(device);
    }

    public BluetoothSocket getSocket() {
        return this.socket;
    }

    @Override
    public boolean isWorkable() {
        // BT_IS_LOST is checked first, so a loss reported by a broadcast or a prior close makes
        // this false without touching the socket.
        if (BluetoothStateReceiver.BT_IS_LOST || this.socket == null || !this.socket.isConnected()) {
            Log.i(TAG, "isWorkable: 结束检测 socket.isConnected()=false --- 工作正常");
            return false;
        }
        if (this.socket != null) {
            try {
                Log.i(TAG, "isWorkable: 开始检测 socket 是否可 write");
                // Sends one zero byte through the raw stream; an IOException here is taken to mean
                // the link has dropped.
                this.socket.getOutputStream().write(0);
                this.socket.getOutputStream().flush();
                Log.i(TAG, "isWorkable: 结束检测 socket 是否可 write --- 工作正常");
            } catch (IOException e) {
                Log.i(TAG, "isWorkable: 尝试 write 失败，打印机已断开=" + e.getMessage() + "--- 工作不正常");
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        try {
            if (outputStreamWriter != null) {
                outputStreamWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (socket != null) {
                socket.close();
            }
            outputStreamWriter = null;
            socket = null;

            // Reached only when socket.close returns normally; the flag then keeps isWorkable
            // false until the next successful connect.
            BluetoothStateReceiver.BT_IS_LOST = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void write(int value) throws IOException {
        // Writes one char code encoded as GBK, which can be more than one byte, rather than a raw
        // byte.
        this.outputStreamWriter.write(value);
    }

    @Override
    public void write(byte[] data) throws IOException {
        // Bypasses the writer, which buffers encoded text, so flush first if text was written
        // before these bytes or they can reach the printer ahead of it.
        this.socket.getOutputStream().write(data);
    }

    @Override
    public void write(String text) throws IOException {
        this.outputStreamWriter.write(text);
    }

    @Override
    public void flush() throws IOException {
        this.outputStreamWriter.flush();
    }

    class ConnectBluetoothTask extends AsyncTask<android.bluetooth.BluetoothDevice, Integer, BluetoothSocket> {
        private String address = "";

        public ConnectBluetoothTask(String address) {
            super();
            this.address = address;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(activity, "正在连接蓝牙打印机，请稍候...", Toast.LENGTH_SHORT).show();
            super.onPreExecute();
        }

        @Override
        protected BluetoothSocket doInBackground(android.bluetooth.BluetoothDevice... params) {

            // Drops any earlier connection before dialing, so a repeated open does not leave the
            // old socket open.
            if (socket != null) {
                try {
                    socket.close();
                    if (outputStreamWriter != null) {
                        outputStreamWriter.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            socket = BluetoothUtil.connectDevice(params[0]);

            return socket;
        }

        @Override
        protected void onPostExecute(BluetoothSocket socket) {
            // The parameter shadows the field; both hold the socket just returned, which is why
            // the field is reached through BluetoothDevice.this.
            if (socket == null || !socket.isConnected()) {
                Toast.makeText(activity, "错误，连接蓝牙打印机失败~", Toast.LENGTH_SHORT).show();
                BluetoothDevice.this.socket = null;
                BluetoothDevice.this.outputStreamWriter = null;
            } else {
                Toast.makeText(activity, "恭喜，连接蓝牙打印机成功~", Toast.LENGTH_SHORT).show();
                Log.i(TAG, "ConnectBluetoothTask.onPostExecute: 连接蓝牙打印机成功~");
                BluetoothStateReceiver.BT_IS_LOST = false;
                try {
                    // If this throws, the socket stays set but the writer stays null, so only
                    // write(byte[]) has a stream to use.
                    outputStreamWriter = new OutputStreamWriter(BluetoothDevice.this.socket
                            .getOutputStream(), "GBK");
                } catch (IOException e) {
                    Log.i(TAG, "ConnectBluetoothTask.onPostExecute: 初始化 outputStreamWriter 失败");
                    e.printStackTrace();
                }

                // onPostExecute runs on the UI thread, so the WebView is called directly here.
                MainActivity.webView.loadUrl("javascript: bt_state('ACL_CONNECTED')");
            }

            super.onPostExecute(socket);
        }
    }
}
