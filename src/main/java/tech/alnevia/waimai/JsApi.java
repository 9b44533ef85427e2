/*
 * Bridges a web page's JavaScript to native Android features: each public method marked
 * @JavascriptInterface can be called from script and wraps toasts, intents, code scanning,
 * Bluetooth discovery, receipt printers, push aliases, saved preferences, location and map
 * navigation. Printers live in connectedDevices, keyed by the Mac address, IP address or USB key
 * that the page passes in. connectPrinter fills that map and disconnectPrinter removes an entry.
 * Each print call looks its address up and logs or toasts, then skips, when no device is there.
 * The one-argument print overloads use bluetoothLastAddress, which only the Bluetooth branch of
 * connectPrinter sets. Login data and sound repeat counts share the private preferences file named
 * "js".
 */
package tech.alnevia.waimai;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import tech.alnevia.waimai.printer.BluetoothDevice;
import tech.alnevia.waimai.printer.BluetoothStateReceiver;
import tech.alnevia.waimai.printer.DeviceType;
import tech.alnevia.waimai.printer.NetPortDevice;
import tech.alnevia.waimai.printer.PrinterSDK;
import tech.alnevia.waimai.printer.UsbPortDevice;
import tech.alnevia.waimai.utils.BluetoothUtil;
import tech.alnevia.waimai.utils.CommonUtil;
import tech.alnevia.waimai.utils.MapNaviUtils;
import tech.alnevia.waimai.utils.SaveNetPhotoUtils;

/**
 * Although it extends MainActivity, it does its context, UI, permission and location work through
 * the mainActivity instance given to the constructor; getLocation and setFullScreen override the
 * inherited methods and forward to that instance.
 */
public class JsApi extends MainActivity {
    /**
     * The host activity, used as the Context for toasts, intents, preferences, JPush and printer
     * devices.
     */
    private final MainActivity mainActivity;
    // 设备类型
    public static final String DEVICE_TYPE = "WMAPP_APK";
    // 已经连接了的设备列表
    private final HashMap<String, PrinterSDK> connectedDevices = new HashMap<>();
    // 上一次连接蓝牙的时间，避免短时间内操作过快造成打印机连接异常
    private long lastConnectTimeBT = 0;
    // 上一次连接网络打印机的时间，避免短时间内操作过快造成打印机连接异常
    private long lastConnectTimeNet = 0;
    // 上一次连接USB打印机的时间，避免短时间内操作过快造成打印机连接异常
    private long lastConnectTimeUSB = 0;
    // 最后一次连接的蓝牙小票机的Mac地址
    private String bluetoothLastAddress = "";

    //构造函数，获得Js所在的Activity
    JsApi(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @JavascriptInterface
    public void showToast(final String msg) { //定义供JS调用的API，必须使用@JavascriptInterface
        Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
    }

    // 打开外部链接
    @JavascriptInterface
    public void openURL(String url) {
        // Any URL the page passes goes to whichever app Android picks for ACTION_VIEW on it, so
        // http links usually open a browser.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        mainActivity.startActivity(intent);
    }

    // 应用版本号
    @JavascriptInterface
    public String appVersion() {
        // Passes CommonUtil.getAppVersion's string back to the page unchanged.
        return CommonUtil.getAppVersion(mainActivity);
    }

    @JavascriptInterface
    public void scan() {
        //开始扫码
        IntentIntegrator integrator = new IntentIntegrator(mainActivity);
        // Launches the barcode scanner; the scan result is delivered to the activity's
        // onActivityResult, not returned to the script from here.
        integrator.initiateScan();
    }

    @JavascriptInterface
    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo is null with no active network, so this returns false then; true
        // only means the active network reports connected, and no remote host is contacted.
        ConnectivityManager manager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * 开启蓝牙设备搜索
     */
    @JavascriptInterface
    public void startDiscovery() {
        // If MainActivity.checkSelfPermission(1008) fails, the user is asked for location
        // permission and no discovery is started.
        if (!mainActivity.checkSelfPermission(1008)) {
            Toast.makeText(mainActivity, "连接蓝牙打印机，需要手机位置权限，请授权～", Toast.LENGTH_LONG).show();
            return;
        }
        Log.i("WMAPP-MainActivity", "startDiscovery: startDiscovery");
        // Discovery runs asynchronously; found devices are reported through system broadcasts, and
        // nothing is returned to the script here.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 开启新的蓝牙搜索事件
        bluetoothAdapter.startDiscovery();
    }

    /**
     * 取消蓝牙设备搜索
     */
    @JavascriptInterface
    public void cancelDiscovery() {
        // 取消蓝牙设备搜索
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.i("WMAPP-MainActivity", "cancelDiscovery");
        // Stops any discovery in progress on the default adapter.
        bluetoothAdapter.cancelDiscovery();
    }

    /**
     * 检查蓝牙是否开启
     */
    @JavascriptInterface
    public boolean checkBluetoothState() {
        // Has a side effect: when Bluetooth is off it asks BluetoothUtil to turn it on and still
        // returns false, so the caller must retry once the adapter is on.
        if (!BluetoothUtil.isBluetoothOn()) { //蓝牙未开启
            BluetoothUtil.openBluetooth(mainActivity);
            return false;
        }
        return true;
    }

    /**
     * 检查打印机是否还在连接状态并工作正常
     *
     * @param address 要检查的打印机Mac地址或Ip地址
     * @return 工作正常：true, 不正常或未连接：false
     */
    @JavascriptInterface
    public boolean isPrinterWorkable(String address) {
        Log.i("WMAPP-MainActivity", "isPrinterWorkable: 检查打印机，是否工作正常，address: " + address);
        // Both the map entry and its device must exist before isWorkable is asked; a missing
        // address or a null device gives false.
        if (connectedDevices.containsKey(address)) { //之前连接过
            if (connectedDevices.get(address).getDevice() != null) {
                return connectedDevices.get(address).getDevice().isWorkable();
            }
        }
        Log.i("WMAPP-MainActivity", "isPrinterWorkable: 检查打印机，是否工作正常，address: " + address + ", --- 设备不存在");
        return false;
    }

    /**
     * 根据设备类型，连接设备，有：蓝牙、网络打印机、USB
     *
     * @param type    连接的类型
     * @param address 连接的标志：Mac地址 或 Ip地址
     */
    @JavascriptInterface
    public void connectPrinter(int type, String address) {
        // Each branch runs the same steps: reject the call if it falls inside that type's throttle
        // window, ignore an empty address, stamp the time, close and drop any earlier connection
        // on the same address, open a new device, and register it wrapped in a PrinterSDK. Only
        // the Bluetooth branch also checks permission code 1001 and the adapter state, and only it
        // updates bluetoothLastAddress.
        Log.i("WMAPP-MainActivity", "connectPrinter: 连接打印机 - type: " + type + ", address: " + address);
        if (type == DeviceType.BLUETOOTH.getType()) {
            if (!mainActivity.checkSelfPermission(1001)) {
                Toast.makeText(mainActivity, "连接蓝牙打印机，需要手机位置权限，请授权～", Toast.LENGTH_LONG).show();
                return;
            }

            // Bluetooth uses a 3000 ms window, for example a connect at 10,000 ms followed by one
            // at 12,500 ms gives 2,500 < 3000, so the second is refused with a toast.
            if (new Date().getTime() - lastConnectTimeBT < 3000) {
                Toast.makeText(mainActivity, "提示，刚刚连接过蓝牙打印机，请勿频繁连接...", Toast.LENGTH_LONG).show();
                return;
            }
            // 判断蓝牙是否已经开启
            if (this.checkBluetoothState()) {
                if (!"".equals(address)) {
                    // 记录当前时间戳
                    lastConnectTimeBT = new Date().getTime();
                    // Closing and removing first keeps at most one PrinterSDK per address and
                    // releases the old link before the new one opens on the same printer.
                    if (connectedDevices.containsKey(address)) { // 之前连接过，先断开
                        Log.i("WMAPP-MainActivity", "connectPrinter: 先断开之前的连接, address=" + address);
                        connectedDevices.get(address).getDevice().close();
                        connectedDevices.remove(address);
                    }
                    // Set before open, so the one-argument print calls target this address from
                    // now on, whatever open does.
                    bluetoothLastAddress = address;
                    BluetoothDevice device = new BluetoothDevice();
                    device.setActivity(mainActivity);
                    device.open(address);

                    PrinterSDK xyPrinter = new PrinterSDK(device);
                    // The entry is stored right after open returns; later calls check getDevice()
                    // for null before using it.
                    connectedDevices.put(address, xyPrinter);
                }
            }
        } else if (type == DeviceType.NET_PORT.getType()) {
            // Network printers use a shorter 2000 ms window, so a second connect 1,500 ms later is
            // refused while one 2,500 ms later goes ahead.
            if (new Date().getTime() - lastConnectTimeNet < 2000) {
                Toast.makeText(mainActivity, "提示，刚刚连接过网络打印机，请勿频繁连接...", Toast.LENGTH_LONG).show();
                return;
            }
            if (!"".equals(address)) {
                // 记录当前时间戳
                lastConnectTimeNet = new Date().getTime();
                if (connectedDevices.containsKey(address)) { // 之前连接过，先断开
                    Log.i("WMAPP-MainActivity", "connectPrinter: 先断开之前的连接, address=" + address);
                    connectedDevices.get(address).getDevice().close();
                    connectedDevices.remove(address);
                }
                NetPortDevice device = new NetPortDevice();
                device.setActivity(mainActivity);
                device.open(address);

                PrinterSDK xyPrinter = new PrinterSDK(device);
                connectedDevices.put(address, xyPrinter);
            }
        } else if (type == DeviceType.USB_PORT.getType()) {
            // USB printers also use 2000 ms; the address here is whatever key the page received
            // from getUsbPrinters or holds itself.
            if (new Date().getTime() - lastConnectTimeUSB < 2000) {
                Toast.makeText(mainActivity, "提示，刚刚连接过USB打印机，请勿频繁连接...", Toast.LENGTH_LONG).show();
                return;
            }
            if (!"".equals(address)) {
                // 记录当前时间戳
                lastConnectTimeUSB = new Date().getTime();
                if (connectedDevices.containsKey(address)) { // 之前连接过，先断开
                    Log.i("WMAPP-MainActivity", "connectPrinter: 先断开之前的连接, address=" + address);
                    connectedDevices.get(address).getDevice().close();
                    connectedDevices.remove(address);
                }
                UsbPortDevice device = new UsbPortDevice();
                device.setActivity(mainActivity);
                device.open(address);

                PrinterSDK xyPrinter = new PrinterSDK(device);
                connectedDevices.put(address, xyPrinter);
            }
        } else {
            // An unknown type is only logged; the page gets no toast or return value.
            Log.e("WMAPP-MainActivity", "connectPrinter: 无效的设备连接类型, type=" + type + ", address=" + address);
        }
    }

    // 不建议使用
    @JavascriptInterface
    @Deprecated
    public void connectDevice(String address) { //连接到一个蓝牙小票机
        // Kept for older pages; always connects as Bluetooth.
        this.connectPrinter(DeviceType.BLUETOOTH.getType(), address);
    }

    /**
     * 断开打印机
     */
    @JavascriptInterface
    public void disconnectPrinter(String address) {
        // An entry whose device is null is neither closed nor removed; it falls through to the
        // "not connected" log.
        if (connectedDevices.containsKey(address)) {
            if (connectedDevices.get(address).getDevice() != null) {
                // 关闭连接
                connectedDevices.get(address).getDevice().close();
                connectedDevices.remove(address);
                return;
            }
        }
        Log.i("WMAPP-MainActivity", "disconnectPrinter: 当前打印机未连接，不用断开，address=" + address);
    }

    /**
     * 执行搜索局域网内打印机
     */
    @JavascriptInterface
    public void startScanNetPrinter() {
        // Scanning and reporting of found printers are handled inside NetPortDevice; nothing is
        // returned here.
        NetPortDevice.startScanNetPrinter(mainActivity);
    }

    /**
     * 停止搜索局域网内打印机
     */
    @JavascriptInterface
    public void stopScanNetPrinter() {
        NetPortDevice.stopScanNetPrinter();
    }

    /**
     * 获取USB打印机列表
     *
     * @return USB打印机列表的JSON字符串
     */
    @JavascriptInterface
    public String getUsbPrinters() {
        // The map from UsbPortDevice is turned into a JSON object string, so no USB printers gives
        // "{}".
        HashMap<String, String> map = UsbPortDevice.getUsbPrinters(mainActivity);
        return new JSONObject(map).toString();
    }

    @JavascriptInterface
    public boolean isBTLost() {
        // True if the receiver has flagged a lost link, if no entry exists for the last Bluetooth
        // address (including the initial empty one), or if that entry has no device; the
        // containsKey test comes before get, so get never runs on a missing key.
        return BluetoothStateReceiver.BT_IS_LOST || !connectedDevices.containsKey(bluetoothLastAddress) || connectedDevices.get(bluetoothLastAddress).getDevice() == null;
    }

    /**
     * 初始化打印设置
     */
    @JavascriptInterface
    public String printInit() {
        // Uses the last Bluetooth address, so it only succeeds after a Bluetooth connect.
        return this.printBegin(bluetoothLastAddress);
    }

    /**
     * 初始化打印设置
     */
    @JavascriptInterface
    public String printBegin(String address) {
        // On success it returns PrinterSDK.printBegin's string; otherwise the user sees a toast
        // and the page gets "0".
        if (connectedDevices.containsKey(address)) {
            if (connectedDevices.get(address).getDevice() != null) {
                return connectedDevices.get(address).printBegin();
            }
        }
        Toast.makeText(mainActivity, "错误：打印机 " + address + " 还未连接，请先连接后再执行打印～", Toast.LENGTH_LONG).show();
        return "0";
    }

    /**
     * 结束打印
     */
    @JavascriptInterface
    public String printEnd(String address) {
        // Unlike printBegin, a missing printer is only logged and "-1" is returned, with no toast.
        if (connectedDevices.containsKey(address)) {
            if (connectedDevices.get(address).getDevice() != null) {
                return connectedDevices.get(address).printEnd();
            }
        }
        Log.i("WMAPP-MainActivity", "printEnd: 小票机未连接，跳过～");
        return "-1";
    }

    /**
     * 打印X行空行
     *
     * @param lines 打印空行的行数
     */
    @JavascriptInterface
    public void printLine(int lines) {
        // Targets the last Bluetooth printer; network and USB printers need the two-argument form.
        printLine(bluetoothLastAddress, lines);
    }

    /**
     * 打印X行空行
     *
     * @param lines 打印空行的行数
     */
    @JavascriptInterface
    public void printLine(String address, int lines) {
        // The same lookup guard runs in every addressed print method: a known address with a
        // non-null device is printed to, anything else is logged and skipped.
        if (connectedDevices.containsKey(address)) {
            if (connectedDevices.get(address).getDevice() != null) {
                Log.i("WMAPP-MainActivity", "printLine: " + lines);
                connectedDevices.get(address).printLine(lines);
                return;
            }
        }
        Log.i("WMAPP-MainActivity", "printLine: 小票机未连接，跳过～");
    }

    /**
     * 打印文字信息
     *
     * @param text 需要打印的文本内容
     */
    @JavascriptInterface
    public void printText(String text) {
        // One-argument text printing always goes to bluetoothLastAddress.
        printText(bluetoothLastAddress, text);
    }

    @JavascriptInterface
    public void printText(String address, String text) {
        if (connectedDevices.containsKey(address)) {
            if (connectedDevices.get(address).getDevice() != null) {
                Log.i("WMAPP-MainActivity", "printText: " + text);
                // The text is logged in full before being handed to PrinterSDK, which does the
                // formatting.
                connectedDevices.get(address).printText(text);
                return;
            }
        }
        Log.i("WMAPP-MainActivity", "printText: 小票机未连接，跳过～");
    }

    /**
     * 打印中号文字信息
     *
     * @param text 需要打印的文本内容
     */
    @JavascriptInterface
    public void printMiddleText(String text) {
        printMiddleText(bluetoothLastAddress, text);
    }

    @JavascriptInterface
    public void printMiddleText(String address, String text) {
        if (connectedDevices.containsKey(address)) {
            if (connectedDevices.get(address).getDevice() != null) {
                Log.i("WMAPP-MainActivity", "printMiddleText: " + text);
                // Size handling is left to PrinterSDK.printMiddleText; this method only routes by
                // address.
                connectedDevices.get(address).printMiddleText(text);
                return;
            }
        }
        Log.i("WMAPP-MainActivity", "printMiddleText: 小票机未连接，跳过～");
    }

    /**
     * 打印大号文字信息
     *
     * @param text 需要打印的文本内容
     */
    @JavascriptInterface
    public void printLargeText(String text) {
        printLargeText(bluetoothLastAddress, text);
    }

    @JavascriptInterface
    public void printLargeText(String address, String text) {
        if (connectedDevices.containsKey(address)) {
            if (connectedDevices.get(address).getDevice() != null) {
                Log.i("WMAPP-MainActivity", "printLargeText: " + text);
                // Routed like printText, but through PrinterSDK.printLargeText.
                connectedDevices.get(address).printLargeText(text);
                return;
            }
        }
        Log.i("WMAPP-MainActivity", "printLargeText: 小票机未连接，跳过～");
    }

    /**
     * 打印两列文字信息
     *
     * @param text1 列1的文本内容
     * @param text2 列2的文本内容
     */
    @JavascriptInterface
    public void printTwoColumn(String text1, String text2) {
        printTwoColumn(bluetoothLastAddress, text1, text2);
    }

    @JavascriptInterface
    public void printTwoColumn(String address, String text1, String text2) {
        if (connectedDevices.containsKey(address)) {
            if (connectedDevices.get(address).getDevice() != null) {
                Log.i("WMAPP-MainActivity", "printTwoColumn: " + text1 + " # " + text2);
                // Both column strings go to PrinterSDK as given; this method neither pads nor
                // trims them.
                connectedDevices.get(address).printTwoColumn(text1, text2);
                return;
            }
        }
        Log.i("WMAPP-MainActivity", "printTwoColumn: 小票机未连接，跳过～");
    }

    /**
     * 打印三列文字信息
     *
     * @param text1 列1的文本内容
     * @param text2 列2的文本内容
     * @param text3 列3的文本内容
     */
    @JavascriptInterface
    public void printThreeColumn(String text1, String text2, String text3) {
        printThreeColumn(bluetoothLastAddress, text1, text2, text3);
    }

    @JavascriptInterface
    public void printThreeColumn(String address, String text1, String text2, String text3) {
        if (connectedDevices.containsKey(address)) {
            if (connectedDevices.get(address).getDevice() != null) {
                Log.i("WMAPP-MainActivity", "printThreeColumn: " + text1 + " # " + text2 + " # " + text3);
                // The three strings go to PrinterSDK unchanged; any layout happens there.
                connectedDevices.get(address).printThreeColumn(text1, text2, text3);
                return;
            }
        }
        Log.i("WMAPP-MainActivity", "printTwoColumn: 小票机未连接，跳过～");
    }

    /**
     * 设置对齐方式：居左、居中、居右
     */
    @JavascriptInterface
    public void printAlignment(int type) {
        // The meaning of each type value is defined by PrinterSDK.printAlignment and is not
        // checked here.
        printAlignment(bluetoothLastAddress, type);
    }

    @JavascriptInterface
    public void printAlignment(String address, int type) {
        if (connectedDevices.containsKey(address)) {
            if (connectedDevices.get(address).getDevice() != null) {
                Log.i("WMAPP-MainActivity", "printAlignment: " + type);
                connectedDevices.get(address).printAlignment(type);
                return;
            }
        }
        Log.i("WMAPP-MainActivity", "printAlignment: 小票机未连接，跳过～");
    }

    /**
     * 打印矩阵二维码
     *
     * @param code 需要打印到二维码内容
     */
    @JavascriptInterface
    public void printQRCode(String code) {
        printQRCode(bluetoothLastAddress, code);
    }

    @JavascriptInterface
    public void printQRCode(String address, String code) {
        if (connectedDevices.containsKey(address)) {
            if (connectedDevices.get(address).getDevice() != null) {
                Log.i("WMAPP-MainActivity", "printQRCode: " + code);
                // The code string is passed to PrinterSDK unchanged to be encoded as a QR code.
                connectedDevices.get(address).printQRCode(code);
                return;
            }
        }
        Log.i("WMAPP-MainActivity", "printQRCode: 小票机未连接，跳过～");
    }

    /**
     * 切纸
     */
    @JavascriptInterface
    public void cutPage(String address) {
        // There is no one-argument form, so the page must always name the printer to cut.
        if (connectedDevices.containsKey(address)) {
            if (connectedDevices.get(address).getDevice() != null) {
                Log.i("WMAPP-MainActivity", "cutPage: 执行...");
                connectedDevices.get(address).cutPage();
                return;
            }
        }
        Log.i("WMAPP-MainActivity", "printQRCode: 小票机未连接，跳过～");
    }

    /**
     * 设置极光Push别名
     */
    @JavascriptInterface
    public void jPushSetAlias(String alias) {
        // 时间戳
        int sequence = (int) (new Date().getTime() / 1000);
        // The sequence is epoch seconds cast to int, for example 5,000,500 ms gives 5,000. An
        // empty alias deletes the current alias instead of setting one.
        if (!"".equals(alias)) {
            JPushInterface.setAlias(mainActivity, sequence, alias);
        } else {
            JPushInterface.deleteAlias(mainActivity, sequence);
        }
    }

    /**
     * 获取极光RegistrationID
     */
    @JavascriptInterface
    public String jPushGetRegID() {
        // Returns the registration ID string straight from JPushInterface.
        return JPushInterface.getRegistrationID(mainActivity);
    }

    /**
     * 设置桌面角标
     */
    @JavascriptInterface
    public void setBadgeNumber(int operate) {
        // operate is passed to JPushInterface.setBadgeNumber unchanged.
        JPushInterface.setBadgeNumber(mainActivity, operate);
    }

    /**
     * 保存网络图片到相册
     */
    @JavascriptInterface
    public void saveImageToPhotosAlbum(String src, String reg) {
        // If permission code 1004 fails, it returns silently with no toast, so the page gets no
        // signal that nothing was saved.
        if (!mainActivity.checkSelfPermission(1004)) {
            return;
        }
        // Downloading and saving are done by SaveNetPhotoUtils with src and reg passed through
        // unchanged.
        SaveNetPhotoUtils.savePhoto(mainActivity, src, reg);
    }

    /**
     * 设置状态栏背景色
     *
     * @param backgroundColor 背景色16进制颜色值
     */
    @JavascriptInterface
    public void setStatusBarColor(String backgroundColor) {
        runOnUiThread(() -> {
            // Window.setStatusBarColor only exists from API 21, so older devices skip the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Color.parseColor throws on strings it can't parse, for example "blue" with a
                    // typo. The catch logs that and leaves the bar colour unchanged.
                    mainActivity.getWindow().setStatusBarColor(Color.parseColor(backgroundColor));
                } catch (Exception e) {
                    Log.e("WMAPP-MainActivity", "设置状态栏背景色错误：" + e.getMessage());
                }
            }
        });
    }

    /**
     * 开启定位更新
     */
    @JavascriptInterface
    public void startLocationUpdate() {
        // Location updates start only if permission code 1009 passes; otherwise it returns with no
        // message.
        if (!mainActivity.checkSelfPermission(1009)) {
            return;
        }
        mainActivity.initGPS();
    }

    @JavascriptInterface
    public void stopLocationUpdate() {
        // Stops updates through the activity, with no permission check.
        mainActivity.stopGPS();
    }

    @Override
    @JavascriptInterface
    public String getLocation() {
        // Without permission code 1001 the page gets an empty string rather than a location.
        if (!mainActivity.checkSelfPermission(1001)) {
            return "";
        }
        return mainActivity.getLocation();
    }

    @Override
    @JavascriptInterface
    public void setFullScreen(boolean isFullScreen) {
        // The fullscreen change is posted as a Runnable rather than run directly on the calling
        // thread.
        runOnUiThread(() -> mainActivity.setFullScreen(isFullScreen));
    }

    // 获取当前状态栏的高度
    @JavascriptInterface
    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the system has no such dimension, so the method then
        // returns 0 pixels.
        int resourceId = mainActivity.getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mainActivity.getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @JavascriptInterface
    public void login(String token, int user_id, String user_name) {
        // Stores the token, id and name in the private "js" preferences; apply writes to disk in
        // the background, so the call returns before the write finishes.
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("js", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("token", token);
        editor.putInt("userId", user_id);
        editor.putString("userName", user_name);
        editor.apply();
        Log.i("WMAPP-MainActivity", "login: userId=" + user_id + ", userName=" + user_name);
    }

    @JavascriptInterface
    public void logout() {
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("js", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes the same three keys that login writes; sound repeat counts in the same file are
        // kept.
        editor.remove("token");
        editor.remove("userId");
        editor.remove("userName");
        editor.apply();
    }

    // 设置X声音的播放次数
    @JavascriptInterface
    public void setPlaySoundTimes(String type, int playTimes) {
        Log.i("WMAPP-MainActivity", "setPlaySoundTimes: type=" + type + ", times=" + playTimes);
        // Each sound type gets its own key, for example type "order" is stored under
        // "play_sound_times_order".
        String key = "play_sound_times_" + type;
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("js", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, playTimes);
        editor.apply();
    }

    // 获取X声音的播放次数
    @JavascriptInterface
    public int getPlaySoundTimes(String type) {
        String key = "play_sound_times_" + type;
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("js", Context.MODE_PRIVATE);
        // A type that was never set reads as 1.
        return sharedPreferences.getInt(key, 1);
    }

    // 打开高德地图导航
    @JavascriptInterface
    public void openGaoDeNavi(double startLat, double startLon, String startName, double endLat,
                              double endLon, String endName) {
        // If the app is installed it is opened for navigation; otherwise a dialog offers a
        // download page, which opens through ACTION_VIEW only when the user taps the positive
        // button.
        if (MapNaviUtils.isGdMapInstalled(mainActivity)) {
            MapNaviUtils.openGaoDeNavi(mainActivity, startLat, startLon, startName, endLat, endLon, endName);
        } else {
            new AlertDialog.Builder(mainActivity)
                    .setMessage("您还未安装高德地图，下载高德地图？")
                    .setPositiveButton("下载", (dialog, which) -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.amap.com/"));
                        mainActivity.startActivity(intent);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    // 打开百度地图导航
    @JavascriptInterface
    public void openBaiDuNavi(double startLat, double startLon, String startName, double endLat,
                              double endLon, String endName) {
        // Same flow as openGaoDeNavi, with the install check and navigation done by the Baidu
        // methods of MapNaviUtils.
        if (MapNaviUtils.isBaiduMapInstalled(mainActivity)) {
            MapNaviUtils.openBaiDuNavi(mainActivity, startLat, startLon, startName, endLat, endLon, endName);
        } else {
            new AlertDialog.Builder(mainActivity)
                    .setMessage("您还未安装百度地图，下载百度地图？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("下载", (dialog, which) -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://map.baidu.com/zt/client/index/"));
                        mainActivity.startActivity(intent);
                    }).show();
        }
    }

    // 拨打电话
    @JavascriptInterface
    public void callPhone(String phone) {
        // Without permission code 1002 nothing happens and the page is not told.
        if (!mainActivity.checkSelfPermission(1002)) {
            return;
        }
        // ACTION_CALL places the call directly instead of only showing the dialer, so the number
        // string is prefixed with "tel:" as given.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        mainActivity.startActivity(intent);
    }

    // 获取设备类型
    @JavascriptInterface
    public String getDeviceType() {
        // Returns the constant DEVICE_TYPE.
        return DEVICE_TYPE;
    }
}
