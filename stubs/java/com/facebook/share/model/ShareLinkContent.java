// Stand-in for the Facebook SDK's ShareLinkContent: the link, title, description and image to share.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Holds only title, link, description and image; the real content also takes quote, hashtag,
 * people, place and ref.
 */
public class ShareLinkContent {
	private final String contentTitle;
	private final Uri contentUrl;
	private final String contentDescription;
	private final Uri imageUrl;

	private ShareLinkContent(Builder b) {
		contentTitle = b.contentTitle;
		contentUrl = b.contentUrl;
		contentDescription = b.contentDescription;
		imageUrl = b.imageUrl;
	}

	public String getContentTitle() {
		return contentTitle;
	}

	public Uri getContentUrl() {
		return contentUrl;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	public Uri getImageUrl() {
		return imageUrl;
	}

	public static class Builder {
		private String contentTitle;
		private Uri contentUrl;
		private String contentDescription;
		private Uri imageUrl;

		public Builder setContentTitle(String title) {
			contentTitle = title;
			return this;
		}

		public Builder setContentUrl(Uri url) {
			contentUrl = url;
			return this;
		}

		public Builder setContentDescription(String description) {
			contentDescription = description;
			return this;
		}

		public Builder setImageUrl(Uri url) {
			imageUrl = url;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
