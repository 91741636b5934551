/*
 * Checks that AdMixer.init followed by loadConfig pulls the media configuration from the stub
 * server held by the rule. The test then checks that the configuration exposes each unit's size,
 * interstitial flag and reload interval, and stores the monitoring settings in preferences. The
 * loadConfig helper registers a "banner" listener, waits until it has been called, then removes
 * it. A second loadConfig after success calls the listener again without another media_conf
 * request. An unknown media key still calls the listener, but it leaves no unit behind.
 */
package com.mitetix.admixer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitetix.admixer.AdServerRule;
import com.mitetix.admixer.common.util.PreferenceUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdMixerTest {

    @Rule
    public AdServerRule stub = new AdServerRule();

    /**
     * Returns a one-element array so the listener lambda, which may only capture effectively final
     * locals, can still count its calls.
     */
    private int[] loadConfig(String mediaKey) {
        AdMixer.init(RuntimeEnvironment.getApplication(), mediaKey, new ArrayList<>(List.of("banner", "interstitial")));
        int[] calls = new int[1];
        AdMixer.getInstance().addServerConfigListener("banner", () -> calls[0]++);
        AdMixer.getInstance().loadConfig(5);
        AdServerRule.waitFor("server config", () -> calls[0] > 0);
        // Removing the listener keeps a later loadConfig in the same test from adding to this
        // counter.
        AdMixer.getInstance().removeServerConfigListener("banner");
        return calls;
    }

    @Test
    public void initAndLoadConfigTakeTheUnitsFromTheServer() {
        loadConfig(stub.server.mediaKey());
        AdMixer adMixer = AdMixer.getInstance();

        assertEquals(stub.server.mediaKey(), adMixer.getMediaKey());
        assertTrue(adMixer.hasAdUnit("banner"));
        assertEquals(320, adMixer.getWidth("banner"));
        assertEquals(50, adMixer.getHeight("banner"));
        // checkInterstitial answers 0 for the banner unit and 1 for the interstitial unit, as the
        // server configured them.
        assertEquals(0, adMixer.checkInterstitial("banner"));
        assertEquals(1, adMixer.checkInterstitial("interstitial"));
        assertEquals(30000, adMixer.getReloadAdInterval("banner"));
        assertEquals(3000, adMixer.getRTBCloseButtonDelay());
        // Falls back to 0 when the key is absent, so this assertion passes only if the
        // configuration actually wrote monitoring_type.
        assertEquals(1, PreferenceUtils.getIntValue(RuntimeEnvironment.getApplication(), "monitoring_type", 0));
        assertEquals(stub.server.baseUrl() + "/sdk/monitor",
                PreferenceUtils.getStrValue(RuntimeEnvironment.getApplication(), "monitoring_url", ""));

        // A loaded configuration is reported again without a second fetch.
        int[] calls = new int[1];
        adMixer.addServerConfigListener("banner", () -> calls[0]++);
        adMixer.loadConfig(5);
        // Waits for exactly one call, because the earlier listener was removed and only this one
        // counts.
        AdServerRule.waitFor("loaded config", () -> calls[0] == 1);
        // Only one media_conf request across both loadConfig calls shows that the second call used
        // the loaded configuration.
        assertEquals(1, stub.server.requests().stream().filter(r -> r.startsWith("/sdk/v3/media_conf")).count());
    }

    @Test
    public void failedAttemptStillTellsTheListener() {
        int[] calls = loadConfig("unknown-media-key");
        // The failed attempt still reports exactly once, and it creates no banner unit.
        assertEquals(1, calls[0]);
        assertNull(AdMixer.getInstance().getAdUnit("banner"));
    }
}
