/*
 * Robolectric tests that drive Bluetooth, LAN and USB printers through the jsApi bridge, as a page
 * would, and check both the bytes each printer receives and the javascript URLs the app loads
 * back. Each printing test connects, waits through AppHarness.await for the state URL, then has
 * printReceipt send one fixed sequence of bridge calls and compares the captured output with
 * receipt(). Bytes are read from Robolectric's Bluetooth socket sink, from a loopback ServerSocket
 * posing as a LAN printer, or from the shadow USB connection's outgoing stream. The device helper
 * reads the bridge's private connectedDevices map, so it works only after a connect has succeeded.
 */
package tech.alnevia.waimai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import tech.alnevia.waimai.printer.BluetoothDevice;
import tech.alnevia.waimai.printer.IPrinterDevice;
import tech.alnevia.waimai.printer.PrinterSDK;
import tech.alnevia.waimai.printer.UsbStatusReceiver;

/** Bluetooth, LAN and USB printers through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest extends AppHarness {
    private static final String MAC = "00:11:22:AA:BB:CC";
    private static final String USB = "/dev/bus/usb/001/002";
    private static final Charset GBK = Charset.forName("GBK");

    /**
     * Every test starts with the adapter on; bluetoothOffAsksToTurnItOn switches it off again to
     * reach the enable request.
     */
    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void bluetoothPrinterPrintsReceiptUntilDisconnected() throws Exception {
        // In these tests the first connectPrinter argument picks the link: 1 with a MAC, 2 with an
        // IP address, 3 with a USB device name.
        jsApi.connectPrinter(1, MAC);
        AppHarness.await(() -> AppHarness.urls().contains("javascript: bt_state('ACL_CONNECTED')"));
        printReceipt(MAC);

        // The shadow socket's sink holds everything the app wrote, so reading available() bytes
        // takes the whole receipt at once.
        InputStream printer = shadowOf(((BluetoothDevice) device(MAC)).getSocket()).getOutputStreamSink();
        assertArrayEquals(receipt(), printer.readNBytes(printer.available()));
        assertTrue(jsApi.isPrinterWorkable(MAC));

        // After a disconnect the address counts as not connected: printBegin answers "0" and a
        // toast says so.
        jsApi.disconnectPrinter(MAC);
        assertFalse(jsApi.isPrinterWorkable(MAC));
        assertEquals("0", jsApi.printBegin(MAC));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("还未连接"));
    }

    @Test
    public void lanPrinterPrintsReceiptAndRefusesRepeatConnect() throws Exception {
        // The test plays a LAN printer on port 9100 of the loopback address, so the app must dial
        // that port for accept to return.
        try (ServerSocket listener = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress())) {
            jsApi.connectPrinter(2, "127.0.0.1");
            Socket printer = listener.accept();
            // Waiting for the executor to go idle as well makes the first connect task finish
            // before the repeat, so the second call meets an existing connection rather than
            // racing it.
            AppHarness.await(() -> AppHarness.urls().contains("javascript: net_printer_state('127.0.0.1','CONNECTED')")
                    && ((ThreadPoolExecutor) activity.executorService).getActiveCount() == 0);

            jsApi.connectPrinter(2, "127.0.0.1");
            assertTrue(ShadowToast.getTextOfLatestToast().contains("请勿频繁连接"));

            printReceipt("127.0.0.1");
            // A socket stream gives no useful available(); a five-second timeout makes a missing
            // receipt fail the read instead of hanging the test.
            printer.setSoTimeout(5000);
            byte[] expected = receipt();
            assertArrayEquals(expected, printer.getInputStream().readNBytes(expected.length));
            assertTrue(jsApi.isPrinterWorkable("127.0.0.1"));
        }
    }

    @Test
    public void lanPrinterRefusingConnectionIsReported() throws Exception {
        // With nothing listening on loopback port 9100 the connection is refused and the page must
        // hear DISCONNECTED.
        jsApi.connectPrinter(2, "127.0.0.1");
        AppHarness.await(() -> AppHarness.urls().contains("javascript: net_printer_state('127.0.0.1','DISCONNECTED')"));
    }

    @Test
    public void usbPrinterIsListedFoundAndPrintsReceipt() throws Exception {
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Two attached devices differ only in interface class, so the listing must keep the
        // printer-class one and drop the HID one.
        UsbDevice usbPrinter = usbDevice(USB, UsbConstants.USB_CLASS_PRINTER);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbPrinter, true);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HID), true);
        JSONObject printers = new JSONObject(jsApi.getUsbPrinters());
        assertEquals(1, printers.length());
        // The listing maps device name to "manufacturer, product", here built from the names
        // usbDevice passes.
        assertEquals("Maker, Printer", printers.getString(USB));

        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbPrinter));
        AppHarness.await(() -> AppHarness.urls().contains("javascript: usb_state('" + USB + "','FOUND')"));

        // Permission was granted when the device was added, so the connect goes straight through
        // to CONNECTED.
        jsApi.connectPrinter(3, USB);
        AppHarness.await(() -> AppHarness.urls().contains("javascript: usb_state('" + USB + "','CONNECTED')"));
        printReceipt(USB);
        // The shadow connection records every bulk transfer, so its outgoing stream holds exactly
        // what the device object sent.
        ShadowUsbDeviceConnection connection = shadowOf((UsbDeviceConnection) AppHarness.field(device(USB), "usbConnection"));
        InputStream printer = connection.getOutgoingDataStream();
        assertArrayEquals(receipt(), printer.readNBytes(printer.available()));

        // The printer takes no more data: the transfer fails, and printing says so
        ((InputStream) AppHarness.field(connection, "outgoingDataPipedInputStream")).close();
        assertEquals("0", jsApi.printBegin(USB));
    }

    @Test
    public void usbPermissionReachesThePageOnlyWhenGranted() throws Exception {
        UsbDevice usbPrinter = usbDevice(USB, UsbConstants.USB_CLASS_PRINTER);
        // Permission starts refused, so connectPrinter has to ask and wait for the permission
        // broadcast.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbPrinter, false);
        jsApi.connectPrinter(3, USB);
        Intent answer = new Intent(UsbStatusReceiver.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, usbPrinter);

        activity.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // Settling first lets any wrongly posted USB_AUTHORIZED URL arrive before the negative
        // check.
        AppHarness.settle(activity);
        assertFalse(AppHarness.urls().toString().contains("USB_AUTHORIZED"));
        // Reusing the intent replaces the granted extra, so only this second broadcast carries
        // true.
        activity.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        AppHarness.await(() -> AppHarness.urls().contains("javascript: usb_state('" + USB + "','USB_AUTHORIZED')"));
    }

    @Test
    public void bluetoothDiscoveryAndLinkLossReachThePage() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        jsApi.startDiscovery();
        assertTrue(adapter.isDiscovering());
        android.bluetooth.BluetoothDevice found = adapter.getRemoteDevice(MAC);
        shadowOf(found).setName("Printer 58");
        activity.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, found));
        AppHarness.await(() -> AppHarness.urls().contains("javascript: onBTFound('Printer 58', '" + MAC + "')"));
        jsApi.cancelDiscovery();
        assertFalse(adapter.isDiscovering());

        jsApi.connectDevice(MAC);
        AppHarness.await(() -> AppHarness.urls().contains("javascript: bt_state('ACL_CONNECTED')"));
        assertFalse(jsApi.isBTLost());
        // These ACL broadcasts carry no device extra; the disconnect alone must flip isBTLost to
        // true.
        activity.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED));
        activity.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED));
        AppHarness.await(() -> AppHarness.urls().contains("javascript: bt_state('ACL_DISCONNECTED')"));
        assertTrue(jsApi.isBTLost());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(jsApi.checkBluetoothState());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void printerNeverConnectedAnswersSo() {
        // An address never connected gets "0" from printBegin but "-1" from printEnd, so the two
        // calls report failure differently.
        assertEquals("0", jsApi.printBegin("nowhere"));
        assertEquals("-1", jsApi.printEnd("nowhere"));
        assertFalse(jsApi.isPrinterWorkable("nowhere"));
    }

    /**
     * printBegin and printEnd return "1" when the printer accepted the job; every printing test
     * sends this same sequence.
     */
    private void printReceipt(String address) {
        assertEquals("1", jsApi.printBegin(address));
        jsApi.printLargeText(address, "外卖");
        jsApi.printText(address, "你好 Hello");
        jsApi.printTwoColumn(address, "合计", "28.00");
        jsApi.printThreeColumn(address, "宫保鸡丁", "x2", "28.00");
        jsApi.printAlignment(address, 1);
        jsApi.printQRCode(address, "ok");
        jsApi.printLine(address, 2);
        jsApi.cutPage(address);
        assertEquals("1", jsApi.printEnd(address));
    }

    /** What printReceipt must send: ESC/POS, text in GBK, 32 columns counted in GBK bytes. */
    private static byte[] receipt() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ESC @ resets the printer before any other command.
        out.write(new byte[]{0x1B, '@'});
        // GS ! 0x11 doubles both width and height for the large text, and GS ! 0 below restores
        // normal size.
        out.write(new byte[]{0x1D, '!', 0x11});
        out.write("外卖\n".getBytes(GBK));
        out.write(new byte[]{0x1D, '!', 0});
        out.write("你好 Hello\n".getBytes(GBK));
        // Two columns pad to 32 bytes: "合计" is 4 GBK bytes, plus 23 spaces, plus 5 for "28.00".
        out.write(("合计" + " ".repeat(23) + "28.00\n").getBytes(GBK));
        // Three columns also total 32: 8 bytes for the dish, 8 spaces, "x2", 9 spaces, then the
        // 5-byte price.
        out.write(("宫保鸡丁" + " ".repeat(8) + "x2" + " ".repeat(9) + "28.00\n").getBytes(GBK));
        // ESC a 1 centres what follows, here the QR code.
        out.write(new byte[]{0x1B, 'a', 1});
        // GS ( k stores the QR data with pL 5, three function bytes plus the two bytes of "ok",
        // then a second GS ( k prints the stored symbol.
        out.write(new byte[]{0x1D, '(', 'k', 5, 0, 49, 80, 48, 'o', 'k', 0x1D, '(', 'k', 3, 0, 49, 81, 48});
        // ESC d 2 feeds two lines, and GS V 66 0 cuts the paper with no extra feed.
        out.write(new byte[]{0x1B, 'd', 2, 0x1D, 'V', 66, 0});
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private IPrinterDevice device(String address) throws ReflectiveOperationException {
        // The map lookup fails with a NullPointerException when the address has no connection, so
        // call this only after connecting.
        return ((Map<String, PrinterSDK>) AppHarness.field(jsApi, "connectedDevices")).get(address).getDevice();
    }

    private static UsbDevice usbDevice(String name, int interfaceClass) {
        // One interface with a bulk OUT endpoint 0x01 and a bulk IN endpoint 0x81, both with
        // 64-byte packets; only interfaceClass varies between devices.
        UsbInterface usbInterface = new UsbInterface(0, 0, "", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "Maker", "Printer", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }
}
