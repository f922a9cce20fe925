/*
 * Background task that fetches the app's Google Play page with jsoup, reads the text beside
 * "Current Version", and posts it on the EventBus. The task result is always null, so callers get
 * the version only through the bus.
 */
package com.cydedex.support.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.cydedex.AppConfig;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;

import java.io.IOException;
import java.util.Iterator;

/**
 * 版本检测类
 */
public class VersionChecker extends AsyncTask<String, String, String> {

    private String latestVersion;

    @Override
    protected String doInBackground(String... params) {
        try {

            Logger.info("--google--version--check-" + AppConfig.getAppPackage());
            // Blocking request with a 30-second timeout; doInBackground runs off the main thread,
            // so blocking here does not stall the UI.
            org.jsoup.nodes.Element doc = org.jsoup.Jsoup
                    .connect(
                            "https://play.google.com/store/apps/details?id="
                                    + AppConfig.getAppPackage()
                                    + "&hl=en")
                    .timeout(30000)
                    .userAgent(
                            "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("https://www.google.com").get();
            if (doc != null) {
                // Each sibling overwrites latestVersion, so the text of the last sibling is the
                // one kept.
                for (org.jsoup.nodes.Element element : doc.getElementsContainingOwnText("Current Version")) {
                    if (element.siblingElements() != null) {
                        Iterator<org.jsoup.nodes.Element> sibElemts = element.siblingElements().iterator();
                        while (sibElemts.hasNext()) {
                            latestVersion = sibElemts.next().text();
                            Logger.info("--google--version--check-" + latestVersion);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Logger.info("--getversion:--" + latestVersion);
        if (!TextUtils.isEmpty(latestVersion)) {
            EventBus.post(new EventMessage(420, latestVersion));
        }

        return null;
    }
}
