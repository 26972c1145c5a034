// Stand-in for the Facebook SDK's GameRequestContent: the message, title, recipient and filter of a game request.
package com.facebook.share.model;

/**
 * Keeps only message, title, to and filters; the real content also takes data, action type, object
 * id and suggestions.
 */
public class GameRequestContent {
	public enum Filters {
		APP_USERS, APP_NON_USERS
	}

	private final String message;
	private final String title;
	private final String to;
	private final Filters filters;

	private GameRequestContent(Builder b) {
		message = b.message;
		title = b.title;
		to = b.to;
		filters = b.filters;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public String getTo() {
		return to;
	}

	public Filters getFilters() {
		return filters;
	}

	public static class Builder {
		private String message;
		private String title;
		private String to;
		private Filters filters;

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTo(String to) {
			this.to = to;
			return this;
		}

		public Builder setFilters(Filters filters) {
			this.filters = filters;
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(this);
		}
	}
}
