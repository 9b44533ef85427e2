/*
 * Finds USB printers through Android's UsbManager and sends print data to one of them, reporting
 * its state to the page in MainActivity.webView through the usb_state JavaScript function.
 * getUsbPrinters returns the device names that open accepts as addresses. If permission is
 * missing, open asks for it and returns; open must then be called again after the grant to pick
 * endpoints and claim the interface. The write methods need a successful open, since they use its
 * connection and output endpoint. close releases the connection and clears the endpoint so that
 * the next open connects again.
 */
package tech.alnevia.waimai.printer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tech.alnevia.waimai.MainActivity;

public class UsbPortDevice implements IPrinterDevice {
    private static final String TAG = "UsbPortDevice";
    private Activity activity;
    /**
     * This flag is static, so all instances share it and the permission receiver is registered at
     * most once per process.
     */
    private static boolean isRegisterReceiver = false;
    private String address;
    private UsbDeviceConnection usbConnection;
    private UsbEndpoint outputEndpoint;
    private OutputStreamWriter outputStreamWriter;
    private UsbEndpoint inputEndpoint;
    /**
     * Set to 1 once open has claimed the interface and reset to 0 by close.
     */
    private int isWorkable = 0;

    /**
     * 获取当前连接的USB打印机列表
     *
     * @return Map, 其中Key是打印机在系统中的的地址，格式为/xxx/xxx; Value是打印机的厂商名和产品名
     */
    public static HashMap<String, String> getUsbPrinters(Activity activity) {
        HashMap<String, String> usbPrinters = new HashMap<>();
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceHashMap = usbManager.getDeviceList();
        Log.d(TAG, "当前连接USB数量=" + deviceHashMap.size());
        Iterator<Map.Entry<String, UsbDevice>> iterator = deviceHashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, UsbDevice> entry = iterator.next();
            UsbDevice usbDevice = entry.getValue();
            //过滤出打印机类型的USB设备
            if (usbDevice.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                Log.i(TAG, usbDevice.getDeviceName() + ", getManufacturerName=" + usbDevice.getManufacturerName() + " " + usbDevice.getProductName() + ", getProductId=" + usbDevice.getProductId() + ", getVendorId=" + usbDevice.getVendorId());
                // The key is the system device name that open takes as its address, and the value
                // reads "manufacturer, product".
                usbPrinters.put(usbDevice.getDeviceName(), usbDevice.getManufacturerName() + ", " + usbDevice.getProductName());
                continue;
            } else {
                Log.e(TAG, usbDevice + "");
            }
        }
        return usbPrinters;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.USB_PORT;
    }

    @Override
    public void setActivity(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void open(String address) {
        this.address = address;
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // The address must be a current key of getDeviceList; an unknown or unplugged address is
        // logged and leaves everything unopened.
        final UsbDevice usbDevice = usbManager.getDeviceList().get(address);
        if (usbDevice == null) {
            Log.e(TAG, "open: 打开设备失败，无效的usb打印机，address=" + address);
            return;
        }
        // Without permission the device cannot be opened, so this asks for it and returns. The
        // answer arrives as a broadcast to UsbStatusReceiver, and open must be called again
        // afterwards.
        if (!usbManager.hasPermission(usbDevice)) {
            if (!isRegisterReceiver) {
                IntentFilter filter = new IntentFilter(UsbStatusReceiver.ACTION_USB_PERMISSION);
                UsbStatusReceiver usbStatusReceiver = new UsbStatusReceiver();
                activity.registerReceiver(usbStatusReceiver, filter);
            }
            isRegisterReceiver = true;
            Log.i(TAG, "");
            usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(activity, 0, new Intent(UsbStatusReceiver.ACTION_USB_PERMISSION), 0));
            return;
        }
        // CONNECTED is posted before the endpoints are set up, and it is posted again on every
        // later open that gets this far.
        if (MainActivity.webView != null)
            MainActivity.webView.post(() -> MainActivity.webView.loadUrl("javascript: usb_state('" + usbDevice.getDeviceName() + "','CONNECTED')"));
        // A set output endpoint means an earlier open succeeded and close has not run, so the
        // device is not opened twice.
        if (outputEndpoint != null) {
            return;
        }

        UsbInterface usbInterface = usbDevice.getInterface(0);
        // Each endpoint is sorted by direction; if two share a direction, the later one is kept.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                inputEndpoint = ep;
            } else {
                outputEndpoint = ep;
            }
        }
        usbConnection = usbManager.openDevice(usbDevice);
        // Passing true forces any kernel driver bound to the interface to detach so the app can
        // use it.
        usbConnection.claimInterface(usbInterface, true);
        isWorkable = 1;
    }

    @Override
    public boolean isWorkable() {
        // Besides the flag, the device list is queried again, so a printer unplugged after open
        // reports false.
        if (isWorkable != 1) {
            return false;
        }
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        final UsbDevice usbDevice = usbManager.getDeviceList().get(address);
        return usbDevice != null;
    }

    @Override
    public void close() {
        if (usbConnection != null) {
            usbConnection.close();
        }
        // Clearing the endpoint lets the next open get past its early-return check and reconnect.
        outputEndpoint = null;
        isWorkable = 0;
    }

    @Override
    public void write(int value) throws IOException {
        // Only the low 8 bits are sent: 0x1B stays 0x1B, while 256 becomes 0.
        this.write(new byte[]{(byte) value});
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        // The whole array goes out in one bulk transfer with a 1000 ms timeout, and only a
        // negative result counts as failure.
        if (usbConnection.bulkTransfer(outputEndpoint, bytes, bytes.length, 1000) < 0) {
            throw new IOException("USB打印机写入失败");
        }
    }

    @Override
    public void write(String text) throws IOException {
        // Text is encoded as GBK: ASCII characters take one byte each, and each Chinese character
        // takes two.
        this.write(text.getBytes("GBK"));
    }

    /**
     * Nothing is buffered, because every write is sent at once by bulkTransfer.
     */
    @Override
    public void flush() throws IOException {

    }


}
