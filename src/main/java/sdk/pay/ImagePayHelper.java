/*
 * Caches the last pay image together with its URL, so a repeat call for the same URL skips the
 * network. On a miss, a plain thread downloads and decodes the image with PayUtil's HTTP client
 * and stores it; unless this is a pilot run, it then posts the dialog to the UI thread through
 * PayUtil's activity. Dismissing the dialog, by its button or otherwise, asks PayUtil for the pay
 * status.
 */
package sdk.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Image payment: loads the pay code image the gateway names and shows it to be scanned.
 * A pilot run only loads the image, so that the payment that follows shows it at once.
 */
final class ImagePayHelper {
    final PayUtil payUtil;
    private String imageUrl;
    private Bitmap image;

    ImagePayHelper(PayUtil payUtil) {
        this.payUtil = payUtil;
    }

    void showPayImage(final String url, final boolean pilotRun) {
        PayLogUtil.log("showPayImage url = " + url + " pilotRun = " + pilotRun);
        // A cache hit on a pilot run does nothing, because the image is already loaded.
        if (url.equals(imageUrl) && image != null) {
            if (!pilotRun) {
                showDialog(image);
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadImage(url);
                if (bitmap == null) {
                    // A failed load is reported by ordinal as a connection error, even on a pilot
                    // run, and the previous cache is left in place.
                    payUtil.notifyPayException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.ordinal());
                    return;
                }
                imageUrl = url;
                image = bitmap;
                if (!pilotRun) {
                    payUtil.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(bitmap);
                        }
                    });
                }
            }
        }).start();
    }

    private Bitmap loadImage(String url) {
        Response response = null;
        try {
            response = payUtil.httpClient.newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                return null;
            }
            byte[] bytes = response.body().bytes();
            // decodeByteArray returns null for bytes that are not an image, and the caller treats
            // that like a failed download.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            PayLogUtil.log("showPayImage load error = " + e.getMessage());
            return null;
        } finally {
            // closeQuietly accepts null, so this also works when execute itself threw.
            IoUtil.closeQuietly(response);
        }
    }

    private void showDialog(Bitmap bitmap) {
        ImageView imageView = new ImageView(payUtil.activity);
        imageView.setImageBitmap(bitmap);
        new AlertDialog.Builder(payUtil.activity)
                .setTitle("扫码支付")
                .setView(imageView)
                .setPositiveButton("支付完成", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        payUtil.getPayStatus();
                    }
                })
                .show();
    }
}
