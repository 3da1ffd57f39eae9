/*
 * Static helpers for store links. In this build both store checks return false and
 * resolveMarketUrl has no link to give, so only getMarketId and openLink do work. openLink tries
 * the main uri, then the fallback, and shows a short toast when neither can be opened.
 */
package com.alvolio.suaratokekmp3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for the Play build: not an Amazon build, and no other store is known.
 */
public class MarketHelper
{
    static boolean isAmazonStore ()
    {
        return false;
    }

    static boolean isKnownStore ()
    {
        return false;
    }

    /**
     * The Amazon item id for a Play "details?id=<package>" sublink, or "" for any other sublink.
     */
    static String getMarketId (String sublink)
    {
        // Example: "details?id=com.alvolio.suaratokekmp3" gives
        // "android?p=com.alvolio.suaratokekmp3"; the prefix must match exactly at the start.
        if (sublink.startsWith("details?id="))
            return "android?p=" + sublink.substring("details?id=".length());
        return "";
    }

    /**
     * The link of a known store other than Play; there is none in this build.
     */
    static String resolveMarketUrl (Context context, String sublink)
    {
        // Callers get null, not an empty string.
        return null;
    }

    /**
     * Opens uri, or fallbackUri when no app handles uri.
     */
    static void openLink (Context context, String uri, String fallbackUri)
    {
        try
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
        catch (ActivityNotFoundException e)
        {
            try
            {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
            }
            catch (ActivityNotFoundException e2)
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
