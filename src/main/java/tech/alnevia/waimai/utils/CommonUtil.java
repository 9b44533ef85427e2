/*
 * Small lookups on the app's own package and its running tasks.
 */
package tech.alnevia.waimai.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import tech.alnevia.waimai.MainActivity;

public class CommonUtil {

    // 应用版本号 (versionName)
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string stands for an unknown version rather than an exception.
            return "";
        }
    }

    // MainActivity 是否在任务列表中运行
    public static boolean isMainActivityAlive(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at no more than 100 tasks; on current Android versions the list holds only the
        // caller's own tasks.
        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(100)) {
            // && binds before ||, so a task matches when either its top or its base activity is
            // MainActivity.
            if (task.topActivity != null && MainActivity.class.getName().equals(task.topActivity.getClassName())
                    || task.baseActivity != null && MainActivity.class.getName().equals(task.baseActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
