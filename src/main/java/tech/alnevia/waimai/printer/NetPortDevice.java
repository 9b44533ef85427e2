/*
 * Connects to a network printer on TCP port 9100 and scans the local network for hosts that accept
 * connections on that port. open keeps the current socket when the same address still passes
 * isWorkable; otherwise it runs connectDeviceAsync on MainActivity's executor, which swaps in a
 * new socket and GBK writer and reports CONNECTING, CONNECTED or DISCONNECTED to the page.
 * Scanning runs on the same executor, guarded by the static isScanning flag, which
 * stopScanNetPrinter clears to end the loop early. Writes need the connect to have finished, since
 * the socket and writer are replaced on the worker thread.
 */
package tech.alnevia.waimai.printer;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import tech.alnevia.waimai.MainActivity;

public class NetPortDevice implements IPrinterDevice {

    private static final String TAG = "NetPortDevice";

    private MainActivity activity;
    private Socket socket;
    private OutputStreamWriter outputStreamWriter;
    private String address;
    private final int netPort = 9100;
    /**
     * Applied only to reads through setSoTimeout; the connect itself is given no timeout.
     */
    private final int netReceiveTimeout = 1500;   // 任务最大超时时间(单位：毫秒)

    private int isWorkable = 0;   // 用于记录网络打印机是否可写，0=未知 1=已经可写
    private int errorCount = 0;

    public NetPortDevice() {
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.NET_PORT;
    }

    @Override
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void open(String address) {
        // Keeps the current socket while it is for this address and still passes the write probe.
        if (Objects.equals(address, this.address) && isWorkable()) {
            return;
        }
        // Stored before submitting because connectDeviceAsync reads this field rather than taking
        // a parameter.
        this.address = address;

        // Returns at once; the outcome reaches the caller only through the page callbacks.
        activity.executorService.submit(() -> connectDeviceAsync());

    }

    private void connectDeviceAsync() {
        try {
            Log.i(TAG, "connectDeviceAsync: 正在连接网络打印机" + this.address + "，请稍候...");
            // This runs on an executor thread, so every WebView call is posted to the UI thread.
            MainActivity.webView.post(() -> MainActivity.webView.loadUrl("javascript: net_printer_state('"
                    + this.address + "','CONNECTING')"));

            if (outputStreamWriter != null) {
                // 如果之前链接过的网络打印机，则先断开链接
                outputStreamWriter.close();
                socket.close();
            }

            // 尝试链接打印机
            InetSocketAddress socketAddress = new InetSocketAddress(this.address, netPort);
            socket = new Socket();
            socket.setKeepAlive(true);
            // No timeout is passed, so an unreachable address holds this executor thread until the
            // system's own connect timeout.
            socket.connect(socketAddress);
            socket.setSoTimeout(netReceiveTimeout);

            try {
                Log.i(TAG, "connectDeviceAsync: 恭喜，网络打印机连接成功～");

                isWorkable = 1;
                errorCount = 0;

                MainActivity.webView.post(() -> MainActivity.webView.loadUrl("javascript: net_printer_state('"
                        + this.address + "','CONNECTED')"));

                // 初始化数据流写入
                outputStreamWriter = new OutputStreamWriter(this.socket.getOutputStream(), "GBK");
            } catch (IOException e) {
                Log.i(TAG, "open: 初始化 outputStreamWriter 失败");
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Any failure, such as an unresolvable address or a refused connection, is reported as
            // DISCONNECTED; the field then holds the unconnected new Socket, so isWorkable fails
            // its isConnected check.
            e.printStackTrace();
            MainActivity.webView.post(() -> MainActivity.webView.loadUrl("javascript: net_printer_state('"
                    + this.address + "','DISCONNECTED')"));
        }
    }

    private static volatile boolean isScanning = false;

    public static void startScanNetPrinter(MainActivity activity) {
        activity.executorService.submit(() -> startScanNetPrinterAsync());
    }

    private static void startScanNetPrinterAsync() {
        // The class lock makes the check and the set one step, so two scans submitted together
        // cannot both start.
        synchronized (NetPortDevice.class) {
            if (isScanning) {
                Log.i(TAG, "startScanNetPrinterAsync: 正在扫描中，请勿重复调用");
                return;
            }
            isScanning = true;
        }

        String selfIPAddress = getLanIp();
        if (selfIPAddress == null) {
            isScanning = false;
            return;
        }
        String subNetwork = selfIPAddress.substring(0, selfIPAddress.lastIndexOf(".") + 1);
        Socket probe = null;
        Log.i(TAG, "scanNetPrinter: 即将扫描 " + subNetwork + "* 网段...");
        for (int i = 2; i < 255; i++) {
            // Checked before each address, so stopScanNetPrinter ends the scan after at most about
            // one more probe.
            if (!isScanning) {
                return;
            }
            String ip = subNetwork + i;

            if (selfIPAddress.equals(ip)) {
                continue;
            }
            boolean isNetPrinter = false;
            try {
                probe = new Socket();
                // try to connect to the printer port, with a timeout of 100 milliseconds
                probe.connect(new InetSocketAddress(ip, 9100), 100);
                // Reaching here only shows that the host accepted a TCP connection on 9100; any
                // such listener is reported as a printer.
                isNetPrinter = true;
                Log.i(TAG, "IP地址:" + ip + "\t\t网络打印机:  是");
                // ip is new on each iteration, so each posted callback reports its own address.
                MainActivity.webView.post(() -> MainActivity.webView
                        .loadUrl("javascript: onNetPrinterFound('" + ip + "')"));
            } catch (Exception ex) {
            } finally {
                try {
                    // probe is always assigned before connect, so closing it here releases the
                    // socket whether or not the connect succeeded.
                    probe.close();
                } catch (IOException e) {
                }
            }
            if (!isNetPrinter) {
                Log.i(TAG, "IP地址:" + ip + "\t\t网络打印机:  -");
            }
        }

        Log.i(TAG, "startScanNetPrinterAsync: 扫描完毕...");
        isScanning = false;
    }

    public static void stopScanNetPrinter() {
        Log.i(TAG, "stopScanNetPrinter: 停止扫描局域网打印机～");
        isScanning = false;
    }

    public static String getLanIp() {
        Set<String> ips = new HashSet<>();
        try {
            // Collects the IPv4 addresses of interfaces that are up and not virtual; loopback is
            // removed afterwards.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.isVirtual() || !intf.isUp()) {
                    continue;
                }
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress == null) {
                        continue;
                    }
                    if (inetAddress instanceof Inet4Address) {
                        ips.add(inetAddress.getHostAddress());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ips.remove("127.0.0.1");
        // A HashSet has no fixed order, so with several addresses which one is returned is not
        // defined; null means none was found, and the scan then stops early.
        return ips.size() == 0 ? null : ips.iterator().next();
    }

    @Override
    public boolean isWorkable() {
        if (isWorkable != 1) {
            return false;
        }

        // isClosed is checked as well because isConnected stays true for a socket that connected
        // once and was later closed.
        if (this.socket == null || this.socket.isClosed() || !this.socket.isConnected()) {
            Log.i(TAG, "isWorkable: 结束检测 socket 是否己连接 --- 己断开");
            return false;
        }
        if (this.socket != null) {
            try {
                Log.i(TAG, "isWorkable: 开始检测 socket 是否可 write");
                // Writes one zero byte through the raw stream; an IOException marks the printer as
                // gone but leaves the isWorkable field at 1.
                this.socket.getOutputStream().write(0);
                this.socket.getOutputStream().flush();
                errorCount = 0;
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
            // Closing the writer also closes the socket's output stream; socket.close covers the
            // case where no writer was created or closing it failed.
            if (outputStreamWriter != null) {
                outputStreamWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (this.socket != null) {
                this.socket.close();
            }
            outputStreamWriter = null;
            this.socket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void write(int value) throws IOException {
        // Writes one char encoded as GBK, which is not necessarily a single raw byte.
        this.outputStreamWriter.write(value);
    }

    @Override
    public void write(byte[] data) throws IOException {
        // Bypasses the writer's buffer, so flush pending text first to keep the output in order.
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
}
