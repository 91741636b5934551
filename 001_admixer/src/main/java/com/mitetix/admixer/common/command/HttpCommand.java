package com.mitetix.admixer.common.command;

import android.content.Context;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.core.AdResponse;
import com.mitetix.admixer.common.util.AdResponseParser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one HTTP request on a worker thread. getData() is always an AdResponse: a JSON reply is
 * parsed as the ad server's envelope, any other reply (a VAST document, a tracker's answer) is
 * handed on as the body's "data" string, and a failed request carries a non-zero error code.
 * The context is taken for the callers' sake; the request needs none.
 */
public class HttpCommand extends Command {

    /**
     * Used for both connecting and reading, 10000 ms each; running out throws and ends as error
     * code -1.
     */
    private static final int TIMEOUT_MILLIS = 10 * 1000;

    private String url;
    private String method = "GET";
    private String body;
    private int threadPriority = Thread.NORM_PRIORITY;

    public HttpCommand(Context context, OnCommandCompletedListener listener) {
        super(listener);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    @Override
    public void execute() {
        Thread thread = new Thread(() -> {
            // Assigned before notifyCompleted posts, so the result is in place when the listener
            // runs.
            data = request();
            notifyCompleted();
        });
        thread.setPriority(threadPriority);
        thread.start();
    }

    private AdResponse request() {
        AdResponse response = new AdResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            // A body turns on output and is always sent as UTF-8 JSON, whatever the method;
            // without a body nothing is written.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = connection.getResponseCode();
            // Any status outside 200–299 becomes the error code itself, and no body is read. For
            // example, a 404 gives error code 404.
            if (status / 100 != 2) {
                response.setErrorCode(status);
                response.setErrorMessage("HTTP " + status + " " + connection.getResponseMessage());
                return response;
            }

            String text = readAll(connection.getInputStream());
            // Leading whitespace is ignored. Only a reply starting with "{" goes to the parser, so
            // a JSON array reply takes the "data" string path.
            if (text.trim().startsWith("{")) {
                return AdResponseParser.parseResponse(text, false);
            }
            response.setBody(new JSONObject().put("data", text));
        } catch (Throwable e) {
            AdMixerLog.e("HttpCommand failed: " + url + " : " + e);
            response.setErrorCode(-1);
            response.setErrorMessage(String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        // Closes the stream even when a read throws.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decodes as UTF-8 whatever charset the server names.
            return out.toString("UTF-8");
        }
    }
}
