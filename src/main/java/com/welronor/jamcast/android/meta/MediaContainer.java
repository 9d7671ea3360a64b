/*
 * Browsable node of the media tree that holds child items loaded page by page from
 * ContentDirectoryClient browse results. populate appends each page through addChild, which stamps
 * parent id and depth. It marks the container loaded once the child count reaches the server's
 * total, and clearChildren resets that state for a reload. A container built from an id alone is a
 * placeholder flagged as needing metadata until enrich copies fields from a fully parsed
 * container.
 */
package com.welronor.jamcast.android.meta;

import com.welronor.jamcast.android.ContentDirectoryClient;
import com.welronor.jamcast.android.Lager;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaContainer extends MediaItem {
	/***** CONSTANTS *****/
	private static final String TAG = "MediaContainer";

	public static final int VIEW_TYPE_SIMPLE_LIST = 0;
	public static final int VIEW_TYPE_TABS = 1;
	public static final int VIEW_TYPE_COVER_GRID = 2;

	/***** PROPERTIES ******/
	private ArrayList<MediaItem> children;
	private int totalMatches;
	/**
	 * Boxed Boolean, starting false until populate sees every match loaded.
	 */
	private Boolean isLoaded = false;
	private boolean isSearchable;
	private boolean needsMetadata;
	private int viewType = VIEW_TYPE_SIMPLE_LIST;

	/***** ACCESSOR METHODS ******/
	public int getViewType() { return viewType; }
	public boolean getIsSearchable() { return isSearchable; }	
	public int getChildCount() { return children.size(); }
	/**
	 * A position at or past the end returns null instead of throwing; a negative position still
	 * throws.
	 */
	public MediaItem getChildAt(int position) { return children.size() <= position ? null : children.get(position); }
	public int getTotalMatches() { return totalMatches; }
	public Boolean getIsLoaded() { return isLoaded; }	
	public void setTotalMatches(int totalMatches) { this.totalMatches = totalMatches; }
	public void setIsLoaded(Boolean isLoaded) { this.isLoaded = isLoaded; }

	/***** PUBLIC METHODS ******/
	public MediaItem addChild(MediaItem item) {
		item.setParentId(this.getId());
		// Depth is one more than this container's, so a child of a depth-0 root gets depth 1.
		item.setDepth(this.getDepth() + 1);
		children.add(item);
		
		return item;
	}

	public void clearChildren() {
		Lager.v(TAG, ">> clearChildren()");

		children.clear();
		isLoaded = false;
		totalMatches = 0;
	}	

	public Boolean populate(ContentDirectoryClient.BrowseResult result) {
		if (result != null) {
			setTotalMatches(result.totalMatches);
						
			for (MediaItem item: result.items)
				addChild(item);

			// Example: totalMatches 120 with pages of 50 stays unloaded after 50 and 100 children
			// and becomes loaded at 120; a total of 0 marks the container loaded at once.
			if (getTotalMatches() <= getChildCount())
				setIsLoaded(true);

			return true;
		} else {
			// A null result leaves children, total and loaded state unchanged.
			return false;
		}
	}	

	public String[] getItemList() {
		String[] items = new String[children.size()];

		for (int i=0; i< items.length; i++)
			items[i] = children.get(i).getId();

		return items;
	}


	/***** PROTECTED METHODS ******/
	protected ArrayList<MediaItem> getChildren() { return children; }

	/***** PROTECTED CONSTRUCTORS ******/
	protected MediaContainer(HashMap<String, Object> props) {
		super(props);

		if (props.containsKey("jc:searchable"))
			isSearchable = props.get("jc:searchable").toString().equals("1");

		if (props.containsKey("jc:viewType")) {
			// A non-numeric jc:viewType throws NumberFormatException.
			viewType = Integer.parseInt(props.get("jc:viewType").toString());
		}

		children = new ArrayList<MediaItem>();
		setType(MEDIATYPE_CONTAINER);
	}

	/***** PUBLIC CONSTRUCTORS ******/
	public MediaContainer(String name, String id, String parentId) {
		this(name, id, parentId, "object.container");
	}

	public MediaContainer(String name, String id, String parentId, String subClass) {
		super(name, id, parentId, subClass);

		children = new ArrayList<MediaItem>();
		setType(MEDIATYPE_CONTAINER);
	}

	//special variation for partially created...
	public MediaContainer(String id) {
		this("", id, "");
		needsMetadata = true;
	}
	
	public boolean getNeedsMetadata() {
		return needsMetadata;
	}

	@Override
	public void enrich(MediaItem item) {
		super.enrich(item);

		// item must be a MediaContainer or the cast throws; children and load state are not
		// merged.
		viewType = ((MediaContainer)item).getViewType();
		isSearchable = ((MediaContainer)item).getIsSearchable();
		needsMetadata = false;
	}
}
