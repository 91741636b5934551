package com.mitetix.admixer.common.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mitetix.admixer.common.AdMixerLog;

import java.io.InputStream;

/**
 * The icons of the ad views, read from the image files that ship in the SDK's jar beside this
 * class: placeholders, one plain shape with a word each.
 */
public class BitmapResources {

    private static Bitmap load(String name) {
        // Names resolve against this class's package in the jar. Every call decodes a new Bitmap
        // and nothing is cached, so callers should keep the result.
        try (InputStream in = BitmapResources.class.getResourceAsStream(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AdMixerLog.e("Icon not found : " + name);
            // Callers get null when the file cannot be read.
            return null;
        }
    }

    /** The mute button while the sound is off. */
    public static Bitmap getSoundOffIcon() {
        return load("muted.png");
    }

    /** The mute button while the sound is on. */
    public static Bitmap getSoundOnIcon() {
        return load("sound_on.png");
    }

    /** The click-through button. */
    public static Bitmap getClickThroughIcon() {
        return load("click_through.png");
    }

    /** The close button of the video ad and of the interstitial. */
    public static Bitmap getCloseIcon() {
        return load("close.png");
    }

    /** The skip button: counting down while seconds remain, ready at 0. */
    public static Bitmap getSkipIcon(int remainingSeconds) {
        // Any value of 0 or less picks the ready icon.
        return load(remainingSeconds > 0 ? "skip_countdown.png" : "skip_ready.png");
    }

    /** The countdown before the close button shows. */
    public static Bitmap getSkipCountdownIcon(int remainingSeconds) {
        return load("skip_countdown.png");
    }

    /** The interstitial's big close button. */
    public static Bitmap getBigCloseIcon() {
        return load("close_big.png");
    }
}
