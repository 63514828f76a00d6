/*
 * Builds GET and form POST requests and runs them in one of two ways: on the calling thread,
 * returning the body text or null, or through OkHttp's queue, reporting to a ResultCallback. On
 * the queued paths a non-2xx status becomes an IOException, so it reaches onError just like a
 * network failure, and the response is closed in finally before any callback runs. When the file
 * already exists and overwrite is false, downloadFile answers at once on the caller's thread.
 */
package com.dorvodex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP over one shared OkHttpClient. The async calls deliver their callback on OkHttp's
 * background thread; callers post to the UI thread themselves.
 */
public class HttpUtil {

    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(Exception e);
    }

    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * One client serves every call, so all requests share its connection pool and dispatcher
     * threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private static Request get(String url) {
        return new Request.Builder().url(url).build();
    }

    private static Request post(String url, String body) {
        return new Request.Builder().url(url).post(RequestBody.create(FORM, body)).build();
    }

    private static String execute(Request request) {
        try {
            Response response = client.newCall(request).execute();
            try {
                // A non-2xx answer and an I/O error both become null, so callers cannot tell them
                // apart; string() reads the whole body into memory.
                return response.isSuccessful() ? response.body().string() : null;
            } finally {
                // Closing in finally releases the connection even when reading the body throws.
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Synchronous GET: the body, or null on failure. */
    public static String httpGet(String url) {
        return execute(get(url));
    }

    /** Synchronous POST of a form body: the response body, or null on failure. */
    public static String httpPost(String url, String body) {
        return execute(post(url, body));
    }

    public static void getAsync(String url, ResultCallback<String> callback) {
        enqueue(get(url), null, callback);
    }

    public static void getAsyncWithCharset(String url, String charset, ResultCallback<String> callback) {
        enqueue(get(url), charset, callback);
    }

    public static void postAsync(String url, String body, ResultCallback<String> callback) {
        enqueue(post(url, body), null, callback);
    }

    private static void enqueue(Request request, final String charset, final ResultCallback<String> callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // Without a charset, OkHttp decodes with the Content-Type charset, or UTF-8 if
                    // there is none; with one, the raw bytes are decoded as named. An unsupported
                    // name throws UnsupportedEncodingException, which is an IOException and so
                    // reaches onError.
                    text = charset == null ? response.body().string()
                            : new String(response.body().bytes(), charset);
                } catch (IOException e) {
                    callback.onError(e);
                    return;
                } finally {
                    response.close();
                }
                // onSuccess runs after the finally has closed the response and outside the try, so
                // an exception thrown by the callback is not reported through onError.
                callback.onSuccess(text);
            }
        });
    }

    /** Downloads url to path; an existing file is kept and returned when overwrite is false. */
    public static void downloadFile(String url, String path, boolean overwrite, final ResultCallback<File> callback) {
        final File file = new File(path);
        if (!overwrite && file.exists()) {
            // Answers immediately on the caller's thread, unlike every other outcome.
            callback.onSuccess(file);
            return;
        }
        client.newCall(get(url)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The whole body is read into memory before the file is opened, so a failed
                    // read leaves any existing file untouched.
                    byte[] data = response.body().bytes();
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists()) {
                        // The result of mkdirs is not checked; if the directory is still missing,
                        // the FileOutputStream constructor throws and onError is called.
                        dir.mkdirs();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    callback.onError(e);
                    return;
                } finally {
                    response.close();
                }
                callback.onSuccess(file);
            }
        });
    }

    /** Downloads url to path unless the file is already there. */
    public static void downloadFileCached(String url, String path, ResultCallback<File> callback) {
        downloadFile(url, path, false, callback);
    }
}
