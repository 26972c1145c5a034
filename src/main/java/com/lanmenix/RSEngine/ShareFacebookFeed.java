/*
 * Holds the fields of one feed post. The four-argument constructor leaves appLinkCaption null,
 * while the copy constructor copies all five fields, caption included.
 */
package com.lanmenix.RSEngine;

public class ShareFacebookFeed {

    public String appName;
    public String appLink;

    public String postDescription;
    public String postImg;
    public String appLinkCaption;

    public ShareFacebookFeed(final String _appName, final String _appLink,
                             final String _postDescription,  String _postImg) {
        appName = _appName;
        appLink = _appLink;
        postDescription = _postDescription;
        postImg = _postImg;
    }

    public ShareFacebookFeed(ShareFacebookFeed Feed) {
        appName = Feed.appName;
        appLink = Feed.appLink;
        postDescription = Feed.postDescription;
        postImg = Feed.postImg;
        appLinkCaption = Feed.appLinkCaption;
    }
}
