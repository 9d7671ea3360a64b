package com.welronor.jamcast.android.meta;

import com.welronor.jamcast.android.meta.MediaContainer;

public class SearchResultContainer
extends MediaContainer {
    private static int lastId = 0;
    private String keywords = "";

    public String getKeywords() {
        return this.keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public SearchResultContainer(String name, String parentId) {
        super(name, SearchResultContainer.nextId(), parentId);
    }

    private static synchronized String nextId() {
        return String.format("search_%s", ++lastId);
    }
}
