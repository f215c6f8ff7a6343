/*
 * Holds one search result that can be either a bargain or an e-shopping entry, so it carries the
 * fields of both item kinds. Each field is stored and returned unchanged through its setter and
 * getter. The type string decides behaviour: getCountdownDays sends it to the bargain or the
 * e-shopping countdown in UIUtils, and any other value gives an empty string. The favourite flag
 * is exposed only as a drawable resource id, and list fields keep the caller's own list objects.
 */
package com.velnelin.bargains_tw.misc;

import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GlobalSearchItem is used as the definition of global 
 * search item, is the search data object of MVC (MODEL)
 * 
 */
public class GlobalSearchItem {
    //Tag
	@SuppressWarnings("unused")
	private static final String LOG_TAG = GlobalSearchItem.class.getSimpleName();

    /**
     * Must be set before getCountdownDays is called, because that method calls equals on it and
     * throws NullPointerException while it is null.
     */
    private String type;
    private String id;
    private String title;
    private String imageTitle;
    private String imageUrl;
    private String categories;
    /**
     * Both places and source are plain optional strings, and the class never checks which one is
     * set for a given type.
     */
    private String places;
    private String source;
    private long date_start;
    private long date_end;
    /**
     * Stored alongside the other dates but not read by getCountdownDays, which uses only
     * date_start and date_end.
     */
    private long date_expired;
    private int pageviews;
    private boolean isFave;
    private String content;
    private ArrayList<HashMap<String, String>> images;
    private ArrayList<HashMap<String, String>> phones;
    private ArrayList<HashMap<String, String>> addresses;
    private ArrayList<HashMap<String, String>> links;
    private String url;

    public void setType(String type) {
    	this.type = type;
    }

    public String getType() {
    	return type;
    }

    public void setID(String id) {
    	this.id = id;
    }

    public String getID() {
    	return id;
    }

    public void setTitle(String title) {
    	this.title = title;
    }

    public String getTitle() {
    	return title;
    }

    public void setImageTitle(String imageTitle) {
    	this.imageTitle = imageTitle;
    }

    public String getImageTitle() {
    	return imageTitle;
    }

    public void setImageUrl(String imageUrl) {
    	this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
    	return imageUrl;
    }

    public void setCategories(String categories) {
    	this.categories = categories;
    }

    public String getCategories() {
    	return categories;
    }

    public void setPlaces(String places) {
    	this.places = places;
    }

    public String getPlaces() {
    	return places;
    }

    public void setSource(String source) {
    	this.source = source;
    }

    public String getSource() {
    	return source;
    }

    public void setDateStart(long date_start) {
    	this.date_start = date_start;
    }

    public long getDateStart() {
    	return date_start;
    }

    public void setDateEnd(long date_end) {
    	this.date_end = date_end;
    }

    public long getDateEnd() {
    	return date_end;
    }

    public String getCountdownDays() {
    	// Matching is exact and case-sensitive: "bargain" goes to the bargain countdown, while
    	// "Bargain" or "bargains" falls through to the empty string.
    	if (type.equals("bargain")) {
    		return UIUtils.getBargainsDateCountdown(date_start, date_end);
    	} else if (type.equals("eshopping")) {
    		return UIUtils.getEShoppingsDateCountdown(date_start, date_end);
    	} else {
    		// Unknown types still get a non-null result, so callers can display it without a null
    		// check.
    		return "";
    	}
    }

    public void setDateExpired(long date_expired) {
    	this.date_expired = date_expired;
    }

    public long getDateExpired() {
    	return date_expired;
    }

    public void setPageviews(int pageviews) {
    	this.pageviews = pageviews;
    }

    public int getPageviews() {
    	return pageviews;
    }

    public void setFave(boolean isFave) {
    	this.isFave = isFave;
    }

    /**
     * Returns tag_b82904 when the flag is true and tag_a0a0a0 otherwise; the flag starts as false.
     */
    public int getFaveResourceId() {
    	return isFave ? R.drawable.tag_b82904 : R.drawable.tag_a0a0a0;
    }

    public void setContent(String content) {
    	this.content = content;
    }

    public String getContent() {
    	return content;
    }

    public void setImages(ArrayList<HashMap<String, String>> images) {
    	this.images = images;
    }

    public ArrayList<HashMap<String, String>> getImages() {
    	return images;
    }

    public void setPhones(ArrayList<HashMap<String, String>> phones) {
    	this.phones = phones;
    }

    public ArrayList<HashMap<String, String>> getPhones() {
    	return phones;
    }

    public void setAddresses(ArrayList<HashMap<String, String>> addresses) {
    	this.addresses = addresses;
    }

    public ArrayList<HashMap<String, String>> getAddresses() {
    	return addresses;
    }

    public void setLinks(ArrayList<HashMap<String, String>> links) {
    	this.links = links;
    }

    public ArrayList<HashMap<String, String>> getLinks() {
    	return links;
    }

    public void setUrl(String url) {
    	this.url = url;
    }

    public String getUrl() {
    	return url;
    }

}
