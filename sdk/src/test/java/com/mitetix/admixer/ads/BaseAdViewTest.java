/*
 * Checks the failure messages an AdView gives its listener when loadAd runs without what it needs:
 * no AdInfo, an ad unit that AdMixer.init did not register, and a null media key. Each case goes
 * through failureOf on a fresh AdView, so no state is carried from one view to the next. Each
 * recorded failure is removed as soon as it is read. The test calls AdMixer.init itself rather
 * than setUp, because its last case needs a second init with a null media key.
 */
package com.mitetix.admixer.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.mitetix.admixer.AdServerRule;
import com.mitetix.admixer.common.AdMixer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The checks that BaseAdView.startLoad makes before it asks for an ad. */
@RunWith(RobolectricTestRunner.class)
public class BaseAdViewTest {

    @Rule
    public AdServerRule stub = new AdServerRule();

    private Activity activity;
    private final List<String> failures = new ArrayList<>();
    private final AdListener listener = new AppListener(failures);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A null adInfo skips setAdInfo altogether, which is how the missing-AdInfo case is produced.
     * Removing the first failure leaves the shared list empty, so the next waitFor waits for a new
     * failure and does not return on an old one.
     */
    private String failureOf(AdInfo adInfo) {
        AdView adView = new AdView(activity);
        if (adInfo != null) {
            adView.setAdInfo(adInfo, activity);
        }
        adView.setAdViewListener(listener);
        adView.loadAd();
        AdServerRule.waitFor("failure", () -> !failures.isEmpty());
        return failures.remove(0);
    }

    @Test
    public void startLoadReportsWhatIsMissing() {
        AdMixer.init(activity, stub.server.mediaKey(), new ArrayList<>(List.of("banner")));
        assertEquals("failed -2147483647 AdInfo is not set.", failureOf(null));

        String notRegistered = failureOf(new AdInfo.Builder("interstitial").build());
        assertEquals("failed -2147483647 AdUnit is not init. Please check the following code - "
                + "AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)", notRegistered);

        // The banner unit stays registered and only the media key becomes null, so the unit check
        // passes and the media-key message is the one reported.
        AdMixer.init(activity, null, new ArrayList<>(List.of("banner")));
        String noMediaKey = failureOf(new AdInfo.Builder("banner").build());
        assertEquals("failed -2147483647 MediaKey is not init. Please check the following code - "
                + "AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)", noMediaKey);
    }
}
