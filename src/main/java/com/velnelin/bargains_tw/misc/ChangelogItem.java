/*
 * Holds one changelog entry: a version string, its text and a release time kept as a long. All
 * three are set and read through plain accessors with no validation.
 */
package com.velnelin.bargains_tw.misc;

/**
 * ChangelogItem is the changelog data object of MVC (MODEL)
 */
public class ChangelogItem {
	private String version;
	private String content;
	private long releasedAt;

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

	public void setReleasedAt(long releasedAt) {
		this.releasedAt = releasedAt;
	}

	public long getReleasedAt() {
		return releasedAt;
	}
}
