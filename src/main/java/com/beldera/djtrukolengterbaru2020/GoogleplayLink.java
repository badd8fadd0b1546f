/*
 * Opens a store link built from a string resource, choosing its form by device type. Amazon
 * devices get Amazon app-store links from the extracted id, Samsung devices get the link
 * ShareIntents resolves, and all others get Google Play market and web links. ShareIntents handles
 * device detection, id handling and opening.
 */
package com.beldera.djtrukolengterbaru2020;

import android.content.Context;
import android.widget.Toast;

public class GoogleplayLink {
    public void runIntent(Context context) {
        String appId = context.getApplicationContext().getResources().getString(R.string.Googleplay_1595050087_7073170fc0_sublink);
        if (ShareIntents.isAmazonDevice()) {
            appId = ShareIntents.extractId(appId);
            // An empty extracted id shows a toast instead of opening anything.
            if (appId.length() > 0) {
                ShareIntents.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (ShareIntents.isSamsungDevice()) {
            appId = ShareIntents.resolveId(context, appId);
            // A null or empty resolved link opens nothing and shows no message.
            if (appId != null && !appId.equals("")) {
                ShareIntents.openLink(context, appId, appId);
            }
        } else {
            String marketLink = "market://" + appId;
            String playStoreLink;
            if (appId.startsWith("details?") || appId.startsWith("developer?")) {
                playStoreLink = "http://play.google.com/store/apps/" + appId;
            } else if (appId.startsWith("dev?")) {
                playStoreLink = "https://play.google.com/store/apps/" + appId;
            } else {
                playStoreLink = "http://play.google.com/store/" + appId;
            }
            ShareIntents.openLink(context, marketLink, playStoreLink);
        }
    }
}
