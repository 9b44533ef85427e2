/*
 * Downloads an image URL on the activity's thread pool into the public Pictures directory, hands
 * the file to the media scanner, and reports success or failure with a toast posted back to the UI
 * thread.
 */
package tech.alnevia.waimai.utils;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.alnevia.waimai.MainActivity;

public class SaveNetPhotoUtils {
    private static final String TAG = "WMAPP-SaveNetPhoto";

    /**
     * 下载网络图片并保存到相册 (Pictures)
     *
     * @param src 图片地址
     * @param reg 正则表达式，在 src 中第一个匹配作为文件名；无匹配时用时间戳
     */
    public static void savePhoto(MainActivity activity, String src, String reg) {
        // savePhoto returns at once; the network and file work runs on the shared executor.
        activity.executorService.submit(() -> {
            boolean saved = false;
            try {
                Matcher matcher = Pattern.compile(reg).matcher(src);
                // The whole first match names the file, e.g. ".../img/shop-logo.png?v=2" with
                // "[\w-]+\.png" gives shop-logo.png; a file of the same name is overwritten.
                String name = matcher.find() ? matcher.group() : System.currentTimeMillis() + ".jpg";
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // The result is not checked because mkdirs also returns false when the directory
                // already exists.
                dir.mkdirs();
                File file = new File(dir, name);
                // Any failure here, such as an HTTP error status, an unreachable host or a bad
                // regex above, ends in the catch and a failure toast.
                try (InputStream in = new URL(src).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // Lets the gallery index the new file.
                MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, null);
                saved = true;
            } catch (Exception e) {
                Log.e(TAG, "savePhoto: " + src + ", " + e);
            }
            // A final copy is needed for the UI-thread lambda.
            final boolean ok = saved;
            activity.runOnUiThread(() -> Toast.makeText(activity, ok ? "图片已保存到相册" : "图片保存失败", Toast.LENGTH_SHORT).show());
        });
    }
}
