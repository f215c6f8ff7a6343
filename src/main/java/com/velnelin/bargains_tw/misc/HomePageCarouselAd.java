/*
 * Holds one carousel ad's three strings (target, path and image) exactly as set. The accessors
 * neither check nor convert them, and unset fields stay null.
 */
package com.velnelin.bargains_tw.misc;

/**
 * HomePageCarouselAd is the home page carousel ad data object of MVC (MODEL)
 */
public class HomePageCarouselAd {
	private String target;
	private String path;
	private String image;

	public void setTarget(String target) {
		this.target = target;
	}

	public String getTarget() {
		return target;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImage() {
		return image;
	}
}
