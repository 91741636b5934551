package com.mitetix.admixer.common.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The monitoring report's JSON body. */
@RunWith(RobolectricTestRunner.class)
public class AdRequestPayloadTest {

    @Test
    public void reportIsValidJsonWhateverItsValues() throws Exception {
        // A fullscreen banner, a message with quotes and a backslash, and no data.
        JSONObject report = new JSONObject(new AdRequestPayload.PayloadBuilder("key", "unit")
                .setAdFormat("banner").setFullscreen(1).setCarrier("Carrier")
                .setMessage("No value for \"adm\" in C:\\ads").build().toJsonString());
        // A fullscreen value of 1 is reported as the "popup" fullscreen type.
        assertEquals("popup", report.getString("fullscreen_type"));
        assertEquals("No value for \"adm\" in C:\\ads", report.getString("message"));
        // When data is never set, the field still appears and reads back as "null".
        assertEquals("null", report.getString("data"));

        // The data is URL-encoded, as a JSON string.
        String json = new AdRequestPayload.PayloadBuilder("key", "unit")
                .setAdFormat("native").setData("<VAST> 1").build().toJsonString();
        // Form-style URL encoding turns '<' into %3C, '>' into %3E and the space into '+', and the
        // result is sent as a JSON string.
        assertTrue(json, json.contains("\"data\":\"%3CVAST%3E+1\""));
    }
}
