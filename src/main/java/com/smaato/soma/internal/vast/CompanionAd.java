/*
 * Holds one companion ad's data: its size, static or HTML resource, click-through address and
 * event URLs. Each value is stored as given by its setter and returned as is.
 */
package com.smaato.soma.internal.vast;

import java.util.Vector;

/**
 * Class that represents one Companion Ad
 */
public class CompanionAd {

    private int width;
    private int height;
    private String staticResource;
    /**
     * Kept separate from staticResource. Nothing here stops both being set at once.
     */
    private String htmlResource;

    
    public String getCompanionClickThrough() {
		return companionClickThrough;
	}

	public void setCompanionClickThrough(String companionClickThrough) {
		this.companionClickThrough = companionClickThrough;
	}

	private String companionClickThrough;
    /**
     * Starts as an empty vector, so getEvents never returns null unless setEvents is given null.
     * getEvents hands back this same vector, so callers that add to it change this ad.
     */
    private Vector<String> events = new Vector<String>();

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getStaticResource() {
        return staticResource;
    }

    public void setStaticResource(final String staticResource) {
        this.staticResource = staticResource;
    }

    public Vector<String> getEvents() {
        return events;
    }

    public void setEvents(final Vector<String> events) {
        this.events = events;
    }

    public void setHTMLResource(String resource) {
        htmlResource = resource;
    }
    
    public String getHTMLResource() {
        return htmlResource;
    }
}
