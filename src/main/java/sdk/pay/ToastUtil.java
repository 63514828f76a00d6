/*
 * Posts each toast to the main looper through a new Handler, so the calling thread never touches
 * the Toast itself.
 */
package sdk.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtil {

    /** Shows a short toast; callable from any thread (the web page's JavaScript calls come on a background one). */
    public static void showToast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
