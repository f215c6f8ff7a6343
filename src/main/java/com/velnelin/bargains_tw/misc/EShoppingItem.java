/*
 * Holds one e-shopping entry's data as plain mutable fields set through setters, with no checks or
 * defaults beyond Java's zero, false and null. UIUtils derives the start state and countdown text
 * on each call from date_start and date_end only. date_expired is stored and returned but feeds
 * neither value. The favourite flag is exposed only as a drawable resource id.
 */
package com.velnelin.bargains_tw.misc;

import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * EShoppingItem is used as the definition of 
 * EShoppingItem, is the e-shopping data object 
 * of MVC (MODEL)
 * 
 */
public class EShoppingItem {
    //Tag
	@SuppressWarnings("unused")
	private static final String LOG_TAG = EShoppingItem.class.getSimpleName();

    private String id;
    private String title;
    private String imageTitle;
    private String imageUrl;
    private String categories;
    private String source;
    /**
     * Raw long values, and nothing enforces that date_start is not after date_end.
     */
    private long date_start;
    private long date_end;
    /**
     * Kept apart from date_end; getIsStart and getCountdownDays never read it.
     */
    private long date_expired;
    private int pageviews;
    private boolean isFave;
    private String content;
    /**
     * The setters keep the caller's list objects rather than copies, so edits through either
     * reference affect this item.
     */
    private ArrayList<HashMap<String, String>> images;
    private ArrayList<HashMap<String, String>> links;
    private String url;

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

    /**
     * Uses the e-shopping variant of the UIUtils check, not the bargain one, on the two dates as
     * they are at call time.
     */
    public Configs.IS_START getIsStart() {
    	return UIUtils.isEShoppingStart(date_start, date_end);
    }

    /**
     * Recomputed on each call, so it follows later changes to either date.
     */
    public String getCountdownDays() {
    	return UIUtils.getEShoppingsDateCountdown(date_start, date_end);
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
     * Picks tag_b82904 when the flag is set and tag_a0a0a0 otherwise, including before setFave is
     * ever called.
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
