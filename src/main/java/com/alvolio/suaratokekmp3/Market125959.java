package com.alvolio.suaratokekmp3;

import android.content.Context;
import android.widget.Toast;

public class Market125959
{
    public void runIntent (Context context)
    {
        final String id = context.getApplicationContext().getResources().getString(R.string.Market125959_sublink);
        if (MarketHelper.isAmazonStore())
        {
            String itemId = MarketHelper.getMarketId(id);
            // An empty extracted id shows a toast instead of opening anything.
            if (itemId.length() > 0)
                MarketHelper.openLink(context, "amzn://apps/" + itemId, "http://www.amazon.com/gp/mas/dl/" + itemId);
            else
                Toast.makeText(context,R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if (MarketHelper.isKnownStore())
        {
            String link = MarketHelper.resolveMarketUrl(context, id);
            // A null or empty resolved URL means nothing is opened.
            if (link != null && !link.equals(""))
                MarketHelper.openLink(context, link, link);
        }
        else
        {
            String link = "market://" + id;

            MarketHelper.openLink(context, link, id.startsWith("details?") || id.startsWith("developer?") ? "http://play.google.com/store/apps/" + id : "http://play.google.com/store/" + id);
        }

    }
}
