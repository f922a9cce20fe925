package com.cydedex.ui.homedevice;

/**
 * One picture of the home banner. A server banner has the picture url, what a tap opens
 * (redirect, link) and its version; a bundled placeholder has version -99 and imageUrl "1" or "2".
 */
public class BannerItem {
    public String imageUrl;
    public int redirect;
    public String link;
    public int version;
    public String title;

    public BannerItem(String imageUrl, int redirect, String link, int version, String title) {
        this.imageUrl = imageUrl;
        this.redirect = redirect;
        this.link = link;
        this.version = version;
        this.title = title;
    }
}
