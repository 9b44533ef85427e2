package tech.alnevia.waimai;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import tech.alnevia.waimai.printer.NetPortDevice;

/**
 * The LAN printer scan, which probes a whole /24. It runs only inside the namespace that
 * .ci/netns makes, or for the scan with no LAN address an empty one (.ci/test runs it there), and
 * fails before any scan anywhere else; surefire's default patterns leave it out of a plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class NetScanInNamespace {

    private MainActivity activity;

    @Before
    public void launchInsideNamespaceOnly() throws Exception {
        assertTrue("not inside .ci/netns: no scan", AppHarness.inScanNamespace());
        activity = AppHarness.launch(true);
    }

    @Test
    public void scanReportsTheListeningAddressOnce() throws Exception {
        String self = NetPortDevice.getLanIp();
        String printer = Collections.list(NetworkInterface.getByName("wmscan0").getInetAddresses()).stream()
                .map(InetAddress::getHostAddress).filter(ip -> ip.contains(".") && !ip.equals(self))
                .findFirst().get();
        try (ServerSocket listener = new ServerSocket(9100, 50, InetAddress.getByName(printer))) {
            AppHarness.jsApi().startScanNetPrinter();
            activity.executorService.shutdown();
            assertTrue(activity.executorService.awaitTermination(60, SECONDS));
        }
        shadowOf(Looper.getMainLooper()).idle();

        List<String> found = AppHarness.urls().stream()
                .filter(url -> url.contains("onNetPrinterFound")).collect(Collectors.toList());
        assertEquals(List.of("javascript: onNetPrinterFound('" + printer + "')"), found);
    }

    @Test
    public void stopEndsScanEarly() throws Exception {
        AppHarness.jsApi().startScanNetPrinter();
        Thread.sleep(500);
        AppHarness.jsApi().stopScanNetPrinter();

        // A whole pass over the /24 takes about 25 s
        activity.executorService.shutdown();
        assertTrue(activity.executorService.awaitTermination(2, SECONDS));
    }

    @Test
    public void scanWithoutLanAddressLeavesTheNextScanFree() throws Exception {
        assertNull(NetPortDevice.getLanIp());
        AppHarness.jsApi().startScanNetPrinter();
        AppHarness.settle(activity);
        AppHarness.jsApi().startScanNetPrinter();
        AppHarness.settle(activity);
        assertTrue(ShadowLog.getLogsForTag("NetPortDevice").stream().noneMatch(log -> log.msg.contains("请勿重复调用")));
    }
}
