package com.mitetix.admixer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.stub.StubAdServer;

import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in ad server on a free port for a test, points the SDK's addresses at it, and
 * runs the main looper while the test waits.
 */
public class AdServerRule extends ExternalResource {

    public StubAdServer server;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the system pick a free port, so servers from different runs do not clash.
        server = StubAdServer.start(0);
        // These addresses are static, so they always point at the server of the rule that ran
        // before() last.
        Constants.mediaConfUrl = server.baseUrl() + "/sdk/v3/media_conf";
        Constants.adReqUrl = server.baseUrl() + "/sdk/ad_req";
        Constants.logUrl = server.baseUrl() + "/sdk/log";
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The 15 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round moves the looper's clock 10 ms and runs what is due. The sleep then lets
            // server and network threads work for about as long, so looper time keeps pace with
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set. The loop still runs on until the condition holds
                // or the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        // Checked once more after the loop, so a condition met at the deadline still passes. The
        // message names what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Installs a browser that opens the URL, as a device has one. */
    public static void installBrowser(Context context, String url) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        // Only an ACTION_VIEW intent for exactly this URL resolves to the browser.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    /** True once the server has received a log whose query holds the part. */
    public boolean logged(String part) {
        // Only requests to /sdk/log that carry a query count. The part may appear anywhere in the
        // path and query.
        return server.requests().stream().anyMatch(request -> request.startsWith("/sdk/log?") && request.contains(part));
    }

    /** True once the server has received a request starting with the prefix. */
    public boolean received(String prefix) {
        return server.requests().stream().anyMatch(request -> request.startsWith(prefix));
    }
}
