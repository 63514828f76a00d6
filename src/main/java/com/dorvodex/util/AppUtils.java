/*
 * Static helpers with no shared state, covering text checks and URL encoding, MD5 hex digests,
 * screen metrics, package and meta-data lookups, launching files and URLs, and bitmap scaling.
 * createOrderNo is the only helper that chains the others: it joins formatCurrentTime, getDeviceId
 * and md5 into one id. The methods that start activities add FLAG_ACTIVITY_NEW_TASK so that a
 * non-activity context can start them.
 */
package com.dorvodex.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class AppUtils {

    public static boolean isEmpty(Object value) {
        // Any object counts as empty when its toString is zero length: "" is empty, but " " is
        // not.
        return value == null || value.toString().length() == 0;
    }

    public static boolean isNullInt(Integer value) {
        return value == null;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, which prints as
                // "ff", and %02x pads 10 to "0a"; the 16-byte digest therefore gives 32 hex
                // characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String encodeUrl(String text) {
        try {
            // Form-style encoding turns spaces into "+", not "%20": "a b" gives "a+b".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String formatCurrentTime(String pattern) {
        // A new SimpleDateFormat is created for each call because that class is not thread-safe;
        // it uses the default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 1.5 gives 15.0
        // + 0.5, which becomes 15, and 1 dp at density 2.75 gives 3.25, which becomes 3.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isSdkAtLeast(int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static String createOrderNo(Context context) {
        // The 14-digit local-time prefix makes ids sort by their creation second, and the md5 of
        // the device id, the millisecond time and a random int adds 32 hex characters, for 46
        // characters in all.
        return formatCurrentTime("yyyyMMddHHmmss")
                + md5(getDeviceId(context) + System.currentTimeMillis() + new Random().nextInt(Integer.MAX_VALUE));
    }

    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns null both when the app has no meta-data block and when the name is absent or
            // does not hold a string.
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getDownloadDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    public static void openFile(Context context, String path) {
        File file = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if ("apk".equalsIgnoreCase(extension)) {
            type = "application/vnd.android.package-archive";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static boolean joinQqGroup(Context context, String key) {
        // The key is appended unencoded to an already percent-encoded parameter, so it must
        // contain only characters that need no encoding.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
                        + key)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean isAtBottom(RecyclerView recyclerView) {
        // Direction 1 asks whether the list can scroll further down, so the result is also true
        // for a list too short to scroll at all.
        return !recyclerView.canScrollVertically(1);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        // The height keeps the aspect ratio: 400x300 scaled to width 200 gives round(300f * 200 /
        // 400) = 150. Casting the height to float before multiplying keeps the product from
        // overflowing int.
        int height = Math.round((float) bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
