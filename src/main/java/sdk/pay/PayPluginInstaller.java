/*
 * Installs a bundled plugin APK when package com.pay.sdk is absent: the asset PayPlugin.jt is
 * copied to PayPlugin.apk in the app's files directory and handed to ApkInstaller. On API 23 and
 * up the copy waits for storage permission. If the permission is missing, installPlugin requests
 * it with request code 1, and the host must forward the result to onPermissionResult to continue.
 * There is one instance per process, built from the first Context passed in.
 */
package sdk.pay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PayPluginInstaller {

    private static PayPluginInstaller pluginInstaller;
    /**
     * Set by the constructor; later getInstance calls keep it whatever Context they pass.
     */
    private static Context appContext;
    /**
     * Full path of the copied APK under getFilesDir, fixed when the instance is created.
     */
    private static String apkPath;

    private final String pluginFileName = "PayPlugin.jt";
    private final String apkFileName = "PayPlugin.apk";
    private final String packageName = "com.pay.sdk";
    private ApkInstaller installer;
    /**
     * Both permissions are requested together, but only WRITE_EXTERNAL_STORAGE is checked before
     * asking.
     */
    private static String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Copies the asset byte for byte over any existing file, creating parent directories as
     * needed, and returns true only when the copy and close succeed. Any IOException, including a
     * missing asset, gives false, and the caller then skips installing.
     */
    private static boolean copyPluginToStorage(String apkPath) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            PayLogUtil.log("installPayPlugin path = " + apkPath);
            inputStream = appContext.getAssets().open("PayPlugin.jt");
            File file = new File(apkPath);
            // Any old copy is deleted first; if the delete fails, the checks below decide whether
            // the file can still be overwritten.
            if (file.exists()) {
                file.delete();
            }
            if (file.exists()) {
                if (file.isDirectory()) {
                    throw new IOException(
                            "File '" + file + "' exists but is a directory");
                }
                if (file.canWrite() == false) {
                    throw new IOException(
                            "File '" + file + "' cannot be written to");
                }
            } else {
                final File parent = file.getParentFile();
                if (parent != null) {
                    // mkdirs returns false when the directory already exists, so isDirectory
                    // separates that case from a real failure.
                    if (!parent.mkdirs() && !parent.isDirectory()) {
                        throw new IOException(
                                "Directory '" + parent + "' could not be created");
                    }
                }
            }
            outputStream = new FileOutputStream(file, false);
            IoUtil.copy(inputStream, outputStream, new byte[4096]);
            // Closed before setReadable so the installer sees the complete file; the close in
            // finally then has nothing left to do.
            outputStream.close();
            // the installer reads it from the app's private folder, which no other app can write
            file.setReadable(true, false);
            return true;
        } catch (IOException e) {
            PayLogUtil.log("assetsToSD error");
            return false;
        } finally {
            IoUtil.closeQuietly(outputStream);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private PayPluginInstaller(Context context) {
        PayPluginInstaller.appContext = context;
        installer = new ApkInstaller(context);
        PayPluginInstaller.apkPath = appContext.getFilesDir() + File.separator + apkFileName;
    }

    /**
     * Creates the instance on the first call; the Context from that call stays in static state for
     * the life of the process.
     */
    public static synchronized PayPluginInstaller getInstance(Context context) {
        if (pluginInstaller == null) {
            synchronized (PayPluginInstaller.class) {
                if (pluginInstaller == null) {
                    pluginInstaller = new PayPluginInstaller(context);
                }
            }
        }

        return pluginInstaller;
    }

    public final void installPlugin(Activity activity) {
        // Does nothing at all when the package is already present.
        if (!installer.checkApkExist(packageName)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int writeStoragePermission = ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    // No copy happens on this path; installation resumes only when the host passes
                    // the permission result to onPermissionResult.
                    ActivityCompat.requestPermissions(activity, permissions, 1);
                } else {
                    if (copyPluginToStorage(PayPluginInstaller.apkPath)) {
                        installer.installApk(PayPluginInstaller.apkPath);
                    }
                }
            } else {
                //低于23 直接安装
                if (copyPluginToStorage(PayPluginInstaller.apkPath)) {
                    installer.installApk(PayPluginInstaller.apkPath);
                }
            }
        }
    }

    public final void onPermissionResult(int[] grantResults) {
        // Only the first result is checked; it belongs to the first entry of the permissions array
        // passed with the request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (copyPluginToStorage(apkPath)) {
                installer.installApk(apkPath);
            }
        } else {
            Toast.makeText(appContext, "You rejected the SD card authority, " +
                    "WeChat will not be able to pay the normal use of", Toast.LENGTH_SHORT).show();
        }
    }

    public final boolean isPluginInstalled() {
        return installer.checkApkExist(packageName);
    }
}
