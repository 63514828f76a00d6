/*
 * Hands an APK file to the system installer and asks the PackageManager whether a package is
 * present, both through the Context given at construction. installApk only opens the install
 * screen and returns at once, with no result reported back.
 */
package sdk.pay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public final class ApkInstaller {
    protected Context mContext;

    public ApkInstaller(Context context) {
        mContext = context;
    }

    public final void installApk(String apkPath) {
        PayLogUtil.log("installApk path = " + apkPath);
        if (TextUtils.isEmpty(apkPath)) {
            // An empty or null path fails fast here, before any Intent is built.
            throw new NullPointerException("install apk path cannot empty");
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        // Needed because mContext may be a non-Activity context, and starting an activity from one
        // without a new task fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + new File(apkPath)), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    public final boolean checkApkExist(String packageName) {
        PayLogUtil.log("checkApkExist packagename = " + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // An absent package makes this lookup throw NameNotFoundException, which is mapped to
            // false below, so callers get a plain yes or no.
            if (mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES) != null) {
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
