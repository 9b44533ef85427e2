/*
 * Builds route-planning deep links for two map apps and starts them with an ACTION_VIEW intent
 * locked to that app's package; isInstalled lets a caller check for the package first.
 */
package tech.alnevia.waimai.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class MapNaviUtils {
    private static final String GAODE_PACKAGE = "com.autonavi.minimap";
    private static final String BAIDU_PACKAGE = "com.baidu.BaiduMap";

    public static boolean isGdMapInstalled(Context context) {
        return isInstalled(context, GAODE_PACKAGE);
    }

    public static boolean isBaiduMapInstalled(Context context) {
        return isInstalled(context, BAIDU_PACKAGE);
    }

    // 高德地图路线规划
    public static void openGaoDeNavi(Context context, double startLat, double startLon, String startName,
                                     double endLat, double endLon, String endName) {
        // Coordinates are written with Java's double formatting and names are percent-encoded,
        // e.g. "店 A" becomes %E5%BA%97%20A and 30.1 stays 30.1.
        String uri = "amapuri://route/plan/?slat=" + startLat + "&slon=" + startLon + "&sname=" + Uri.encode(startName)
                + "&dlat=" + endLat + "&dlon=" + endLon + "&dname=" + Uri.encode(endName) + "&dev=0&t=0";
        open(context, uri, GAODE_PACKAGE);
    }

    // 百度地图路线规划（gcj02 坐标，驾车）
    public static void openBaiDuNavi(Context context, double startLat, double startLon, String startName,
                                     double endLat, double endLon, String endName) {
        // Coordinates are declared as gcj02 and the mode is fixed to driving; the same encoding
        // rules as above apply.
        String uri = "baidumap://map/direction?origin=latlng:" + startLat + "," + startLon + "|name:" + Uri.encode(startName)
                + "&destination=latlng:" + endLat + "," + endLon + "|name:" + Uri.encode(endName)
                + "&coord_type=gcj02&mode=driving";
        open(context, uri, BAIDU_PACKAGE);
    }

    private static void open(Context context, String uri, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // With the package set, only that app may handle the link; if it is not installed,
        // startActivity throws ActivityNotFoundException.
        intent.setPackage(packageName);
        context.startActivity(intent);
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // Throws NameNotFoundException when the package is absent, which is the only failure
            // turned into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
