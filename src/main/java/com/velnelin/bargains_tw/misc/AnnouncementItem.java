/*
 * Holds one announcement as plain state: a version string, its content and a publication time kept
 * as a long. Each field has a getter and a setter, and no value is checked.
 */
package com.velnelin.bargains_tw.misc;

/**
 * AnnouncementItem is the announcement data object of MVC (MODEL)
 */
public class AnnouncementItem {
	private String version;
	private String content;
	private long publishedAt;

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setPublishedAt(long publishedAt) {
		this.publishedAt = publishedAt;
	}

	public long getPublishedAt() {
		return publishedAt;
	}
}
