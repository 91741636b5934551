/*
 * Checks that UrlOpener.openUrl, given a context that is not an Activity, does not give up when
 * the browser named in UrlOpener.browserPackages is installed but throws on start. It opens the
 * URL with another browser instead, and sets FLAG_ACTIVITY_NEW_TASK on the intent it starts.
 */
package com.mitetix.admixer.common.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.mitetix.admixer.AdServerRule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening an ad's landing page from a context that is not an Activity. */
@RunWith(RobolectricTestRunner.class)
public class UrlOpenerTest {

    @After
    public void tearDown() {
        // browserPackages is static, so the added entry would otherwise leak into later tests.
        UrlOpener.browserPackages.clear();
    }

    @Test
    public void aListedBrowserThatFailsFallsBackToOneThatOpensTheUrl() {
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1/landing";
        // The listed browser is installed, but starting it fails.
        PackageInfo listed = new PackageInfo();
        listed.packageName = "com.example.listed";
        listed.applicationInfo = new ApplicationInfo();
        listed.applicationInfo.packageName = listed.packageName;
        // Registering the package with the shadow package manager makes it count as installed.
        shadowOf(app.getPackageManager()).installPackage(listed);
        UrlOpener.browserPackages.add(listed.packageName);
        AdServerRule.installBrowser(app, url);
        // Throws only for intents aimed at the listed package; all others reach the application,
        // whose shadow records them.
        Context context = new ContextWrapper(app) {
            @Override
            public void startActivity(Intent intent) {
                if (listed.packageName.equals(intent.getPackage())) {
                    throw new ActivityNotFoundException();
                }
                super.startActivity(intent);
            }
        };

        assertTrue(UrlOpener.openUrl(context, url));
        // The recorded activity is the fallback, since the listed browser's start threw before
        // reaching the application.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.browser", opened.getComponent().getPackageName());
        // Starting an activity from a non-Activity context needs a new task, so the flag has to be
        // set.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
