package com.mitetix.admixer.ads;

import java.util.List;

/** The app's AdListener in the tests: it records each callback as "received", "failed <code> <reason>" or the event's name. */
class AppListener implements AdListener {

    private final List<String> events;

    AppListener(List<String> events) {
        this.events = events;
    }

    @Override
    public void onReceivedAd(Object adObject) {
        // Tests compare these strings against expected lists, so the formats here must match them
        // exactly.
        events.add("received");
    }

    @Override
    public void onFailedToReceiveAd(Object adObject, int errorCode, String errorReason) {
        // The code and reason are joined by spaces, so tests can match on the "failed <code> "
        // prefix. A null reason shows as "null".
        events.add("failed " + errorCode + " " + errorReason);
    }

    @Override
    public void onEventAd(Object adObject, AdEvent event) {
        events.add(event.toString());
    }
}
