package com.mitetix.admixer.common.core;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Reaches the WebView that a banner's controller loads its creative into, before the SDK shows
 * it, so that a test can play the host's part (the page finishing to load).
 */
public final class WebPages {

    /**
     * Depth-first search that returns the first page of the first AXAdView found, or null when no
     * AXAdView has a controller with a page.
     */
    public static WebView firstPage(View view) {
        if (view instanceof AXAdView) {
            WebAdController controller = ((AXAdView) view).controller;
            // An AXAdView ends the search here: its children are not searched, even when its
            // controller has no pages.
            return controller == null || controller.pages.isEmpty() ? null
                    : ((WebAdController.WebPage) controller.pages.get(0)).view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = firstPage(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
