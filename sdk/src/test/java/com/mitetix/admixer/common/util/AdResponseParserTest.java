/*
 * Tests AdResponseParser on three inputs: VAST XML parsed into a VideoAdAsset, the server's JSON
 * envelope parsed into an AdResponse, and a native "adm" JSON string parsed into a NativeAdAsset.
 * The VAST tests cover values wrapped in CDATA, padded with whitespace and repeated across
 * elements. Malformed input must give null or an error code rather than an exception.
 */
package com.mitetix.admixer.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitetix.admixer.common.core.AdResponse;
import com.mitetix.admixer.common.nativeads.NativeAdAsset;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdResponseParserTest {

    /**
     * Covers CDATA values, a skip offset, a progress tracker with an hh:mm:ss.mmm offset, a
     * VideoCompleteCallback inside TrackingEvents, and a media URL padded with spaces.
     */
    private static final String VAST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<VAST version=\"3.0\">\n"
            + "  <Ad id=\"1\">\n"
            + "    <InLine>\n"
            + "      <Impression id=\"imp\"><![CDATA[http://t/imp]]></Impression>\n"
            + "      <Creatives>\n"
            + "        <Creative>\n"
            + "          <Linear skipoffset=\"00:00:05\">\n"
            + "            <TrackingEvents>\n"
            + "              <Tracking event=\"start\"><![CDATA[http://t/start]]></Tracking>\n"
            + "              <Tracking event=\"complete\"><![CDATA[http://t/complete]]></Tracking>\n"
            + "              <Tracking event=\"progress\" offset=\"00:01:02.500\"><![CDATA[http://t/p62]]></Tracking>\n"
            + "              <VideoCompleteCallback><![CDATA[http://t/reward]]></VideoCompleteCallback>\n"
            + "            </TrackingEvents>\n"
            + "            <VideoClicks><ClickThrough><![CDATA[http://landing]]></ClickThrough></VideoClicks>\n"
            + "            <MediaFiles>\n"
            + "              <MediaFile type=\"video/mp4\" width=\"640\"> http://t/video.mp4 </MediaFile>\n"
            + "            </MediaFiles>\n"
            + "          </Linear>\n"
            + "        </Creative>\n"
            + "      </Creatives>\n"
            + "    </InLine>\n"
            + "  </Ad>\n"
            + "</VAST>";

    @Test
    public void vastReplyBecomesAVideoAsset() {
        VideoAdAsset asset = AdResponseParser.parseVideoAd(VAST);
        assertEquals("3.0", asset.getVersion());
        assertEquals(List.of("http://t/imp"), asset.getImpression());
        assertEquals("00:00:05", asset.getSkipOffset());
        // Tracking URLs are grouped in a map keyed by the event attribute, each key holding a
        // list.
        assertEquals(List.of("http://t/start"), asset.getTrackingEventList().get("start"));
        assertEquals(List.of("http://t/complete"), asset.getTrackingEventList().get("complete"));
        // Progress trackers are keyed by their offset in whole seconds: 00:01:02.500 is 60 + 2 =
        // 62, and the .500 is dropped.
        assertEquals(List.of("http://t/p62"), asset.getTrackingEventProgressList().get("62"));
        assertEquals(List.of("http://t/reward"), asset.getVideoCompleteCallback());
        assertEquals(List.of("http://landing"), asset.getClickThrough());
        // The spaces around the MediaFile text are trimmed.
        assertEquals(List.of("http://t/video.mp4"), asset.getMediaFileList());
    }

    @Test
    public void vastElementsAreReadInEveryShape() {
        // Plain repeated Impressions and ClickTrackings, one Tracking, two Companions.
        VideoAdAsset asset = AdResponseParser.parseVideoAd("<VAST version=\"3.0\"><Ad><InLine>"
                + "<Impression>http://t/imp1</Impression><Impression>http://t/imp2</Impression><Creatives>"
                + "<Creative><Linear><TrackingEvents><Tracking event=\"start\">http://t/start</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickTracking>http://t/c1</ClickTracking><ClickTracking>http://t/c2</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile type=\"video/mp4\">http://t/v.mp4</MediaFile></MediaFiles></Linear></Creative>"
                + "<Creative><CompanionAds><Companion><StaticResource>http://t/a.png</StaticResource></Companion>"
                + "<Companion><StaticResource>http://t/b.png</StaticResource></Companion></CompanionAds></Creative>"
                + "</Creatives></InLine></Ad></VAST>");
        // Repeated elements add to the same list in document order rather than replacing one
        // another.
        assertEquals(List.of("http://t/imp1", "http://t/imp2"), asset.getImpression());
        assertEquals(List.of("http://t/start"), asset.getTrackingEventList().get("start"));
        assertEquals(List.of("http://t/c1", "http://t/c2"), asset.getClickTracking());
        // Static resources are collected from both Companion elements, inside a Creative separate
        // from the Linear one.
        assertEquals(List.of("http://t/a.png", "http://t/b.png"), asset.getStaticResource());

        // A Linear without TrackingEvents still plays, with nothing to track.
        asset = AdResponseParser.parseVideoAd("<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear>"
                + "<MediaFiles><MediaFile type=\"video/mp4\">http://t/v.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
        assertEquals(List.of("http://t/v.mp4"), asset.getMediaFileList());
        // With no TrackingEvents the map is empty rather than null.
        assertTrue(asset.getTrackingEventList().isEmpty());
    }

    @Test
    public void malformedRepliesAreRejected() {
        // Truncated XML and text that is not XML both give null instead of throwing.
        assertNull(AdResponseParser.parseVideoAd("<VAST version=\"3.0\"><Ad>"));
        assertNull(AdResponseParser.parseVideoAd("not xml"));
        // Truncated JSON gives an AdResponse carrying error code 3002 instead of throwing.
        AdResponse response = AdResponseParser.parseResponse("{\"error_code\":0,", false);
        assertEquals(3002, response.getErrorCode());
        // A native object with a link but no assets array is rejected with null.
        assertNull(AdResponseParser.parseNativeAd("{\"native\":{\"link\":{}}}"));
    }

    @Test
    public void nativeReplyBecomesANativeAsset() throws Exception {
        // The assertions tie each asset id to a field: 100 title, 101 advertiser, 102 call to
        // action, 103 description, 200 main image, 201 icon.
        String adm = "{\"native\":{\"assets\":["
                + "{\"id\":100,\"title\":{\"text\":\"Title\"}},"
                + "{\"id\":101,\"data\":{\"value\":\"Advertiser\"}},"
                + "{\"id\":102,\"data\":{\"value\":\"Install\"}},"
                + "{\"id\":103,\"data\":{\"value\":\"Description\"}},"
                + "{\"id\":200,\"img\":{\"url\":\"http://t/main.png\"}},"
                + "{\"id\":201,\"img\":{\"url\":\"http://t/icon.png\"}}],"
                + "\"link\":{\"url\":\"http://landing\",\"clicktrackers\":[\"http://t/click\"]},"
                + "\"eventtrackers\":[{\"event\":1,\"url\":\"http://t/imp\"},{\"event\":2,\"url\":\"http://t/view\"}]}}";
        // JSONObject.quote nests the native JSON as an escaped string, matching how the server
        // sends "adm".
        AdResponse response = AdResponseParser.parseResponse(
                "{\"error_code\":0,\"error_msg\":\"\",\"body\":{\"adm\":" + org.json.JSONObject.quote(adm) + "}}", false);
        assertEquals(0, response.getErrorCode());

        NativeAdAsset asset = AdResponseParser.parseNativeAd(response.getBody().getString("adm"));
        assertEquals("Title", asset.getTitle());
        assertEquals("Advertiser", asset.getAdvertiser());
        assertEquals("Install", asset.getCta());
        assertEquals("Description", asset.getDescription());
        assertEquals("http://t/main.png", asset.getMainImage());
        assertEquals("http://t/icon.png", asset.getIconImage());
        // The link is exposed as a map, with its URL under "url".
        assertEquals("http://landing", asset.getLink().get("url"));
        // Click trackers are keyed by their array index as a string.
        assertEquals("http://t/click", asset.getClickTrackers().get("0"));
        // Of the two event trackers only the one with event 1 is kept, so the map holds a single
        // entry under "0".
        assertEquals(1, asset.getEventTrackers().size());
        assertEquals("http://t/imp", asset.getEventTrackers().get("0"));
    }
}
