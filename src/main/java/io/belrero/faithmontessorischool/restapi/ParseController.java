/*
 * Runs one HTTP exchange per constructor call: the calling thread shows the optional progress
 * dialog and picks the Authorization value, a new thread connects, sends and reads, and a Handler
 * posts the outcome back to the main looper. There the dialog is closed first, then exactly one of
 * onSuccess or onFailed runs, with the response body or an error text.
 */
package io.belrero.faithmontessorischool.restapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.belrero.faithmontessorischool.UserPreference;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends one request to the school's server off the main thread and answers on it. The params hold
 * "url", an optional JSON "body" and an optional "loginbase64" Authorization header; without it the
 * stored Base64 credentials are sent. The system property school.server, when set, replaces the
 * scheme, host and port of every URL.
 */
public class ParseController {

    public enum HttpMethod { GET, POST, PUT }

    /**
     * Both callbacks run on the main thread, after any progress dialog is gone.
     */
    public interface AsyncTaskCompleteListener {
        void onSuccess(String result);

        void onFailed(String result);
    }

    public ParseController(Context context, HttpMethod method, Map<String, String> params,
                           boolean showProgress, String message, AsyncTaskCompleteListener listener) {
        ProgressDialog progress = null;
        if (showProgress) {
            progress = new ProgressDialog(context);
            progress.setMessage(message);
            // Not cancelable, so the user waits until the request returns or fails.
            progress.setCancelable(false);
            progress.show();
        }
        String auth = params.get("loginbase64");
        String stored = new UserPreference(context).getBase64();
        // An explicit loginbase64, even an empty one, wins; otherwise a non-empty stored value is
        // used, and with neither no header is set.
        if (auth == null && !stored.isEmpty()) {
            auth = stored;
        }
        final ProgressDialog dialog = progress;
        final String authorization = auth;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // Stays 0 when the connection throws, which the 2xx check below turns into a failure.
            int code = 0;
            String body;
            try {
                HttpURLConnection connection = (HttpURLConnection) serverUrl(params.get("url")).openConnection();
                connection.setRequestMethod(method.name());
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (authorization != null) {
                    connection.setRequestProperty("Authorization", authorization);
                }
                if (params.get("body") != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        // Sent as UTF-8 JSON; only the presence of a body decides whether anything
                        // is written, whatever the method.
                        out.write(params.get("body").getBytes(StandardCharsets.UTF_8));
                    }
                }
                code = connection.getResponseCode();
                // Non-2xx answers are read from the error stream, so onFailed gets the server's
                // error body, or an empty string when there is none.
                InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
                body = read(in);
                connection.disconnect();
            } catch (Exception e) {
                // A null exception message becomes the text "null".
                body = String.valueOf(e.getMessage());
            }
            final boolean success = code >= 200 && code < 300;
            final String result = body;
            main.post(() -> {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (success) {
                    listener.onSuccess(result);
                } else {
                    listener.onFailed(result);
                }
            });
        }).start();
    }

    private static URL serverUrl(String url) throws Exception {
        URL given = new URL(url);
        String server = System.getProperty("school.server");
        if (server == null || server.isEmpty()) {
            return given;
        }
        // Keeps only the path and query of the given URL; trailing slashes on the override are
        // stripped first, so a base ending in / gives no double slash.
        return new URL(server.replaceAll("/+$", "") + given.getFile());
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
