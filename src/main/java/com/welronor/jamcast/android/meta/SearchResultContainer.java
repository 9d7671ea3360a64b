package com.welronor.jamcast.android.meta;

/**
 * A container holding the results of one search, with its own "search_N" id.
 */
public class SearchResultContainer extends MediaContainer {
	/***** PROPERTIES *****/
	private static int lastId = 0;
	private String keywords = "";
	
	/***** ACCESSOR METHODS *****/
	public String getKeywords() { return keywords; }
	public void setKeywords(String keywords) { this.keywords = keywords; }
	
	/***** PUBLIC CONSTRUCTORS *****/
	public SearchResultContainer(String name, String parentId) {
		super(name, nextId(), parentId);
	}
	
	/***** PRIVATE METHODS *****/
	private static synchronized String nextId() {
		return String.format("search_%s", ++lastId);
	}
}
