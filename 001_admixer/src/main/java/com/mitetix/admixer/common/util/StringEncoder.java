/*
 * Percent-encodes text as UTF-8 for use in URLs, returning "" for null or empty input or when the
 * encoding is unavailable.
 */
package com.mitetix.admixer.common.util;

import android.text.TextUtils;

import com.mitetix.admixer.common.AdMixerLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class StringEncoder
{
    public static String urlEncode(String string)
    {
        String encodedString = "";

        if (TextUtils.isEmpty(string))
        {
            return encodedString;
        }

        try
        {
            // URLEncoder uses form encoding, so "a b" becomes "a+b".
            encodedString = URLEncoder.encode(string, "UTF-8");
        }
        catch(UnsupportedEncodingException uee)
        {
            encodedString = "";
            AdMixerLog.e(uee.getMessage());
        }

        return encodedString;
    }
}
