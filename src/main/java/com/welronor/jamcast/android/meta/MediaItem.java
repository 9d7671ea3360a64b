/*
 * Base node of the media tree, built from a property map whose keys follow DIDL-Lite/UPnP names
 * plus jc: extensions. instantiate chooses the subclass from those keys, and subclass constructors
 * chain into the map constructor here before reading their own keys. enrich overwrites display
 * fields from a fuller copy of the same item. Items order by id.
 */
package com.welronor.jamcast.android.meta;

import java.util.HashMap;

public class MediaItem implements Comparable<MediaItem> {
	/***** CONSTANTS *****/
	public static final int MEDIATYPE_CONTAINER = 0;
	public static final int MEDIATYPE_TRACK = 1;
	
	/***** PROPERTIES ******/
	private String id;
	private String title;
	private String parentId;
	private String className;
	private String albumArtUri;
	/**
	 * Set to MEDIATYPE_CONTAINER or MEDIATYPE_TRACK by the subclass constructors and copied by
	 * enrich.
	 */
	private int type;
	private int depth;
	private String customSearchClass;
	
	/***** ACCESSOR METHODS ******/
	public String getAlbumArtURI() { return albumArtUri; }
	
	public int getDepth() { return depth; }
	public void setDepth(int depth) { this.depth = depth; }
	
	public void setName(String name) { this.title = name; }
	public String getTitle() { return title; }
	protected void setTitle(String name) { this.title = name; }
	
	public void setId(String id) { this.id = id; }
	public String getId() { return id; }
	
	public void setParentId(String parentId) { this.parentId = parentId; }
	public String getParentId() { return parentId; }
	
	public void setType(int type) { this.type = type; }
	public int getType() { return type; }
	
	public String getClassName() { return className; }
	public void setClassName(String className) { this.className = className; }
	
	public String getCustomSearchClass() { return customSearchClass; }
	
	/***** PROTECTED METHODS ******/
	protected MediaItem(String name, String id, String parentId, String subClass) {
		this.title = name;
		this.id = id;
		this.parentId = parentId;
		this.className = subClass;
	}

	protected MediaItem(HashMap<String, Object> props) {
		// Each field is set only when its key is present; otherwise it stays null.
		if (props.containsKey("@id"))
			id = props.get("@id").toString();
		
		if (props.containsKey("@parentID"))
			parentId = props.get("@parentID").toString();
		
		if (props.containsKey("dc:title"))
			title = props.get("dc:title").toString();
		
		if (props.containsKey("upnp:class"))
			className = props.get("upnp:class").toString();
		
		if (props.containsKey("upnp:albumArtURI"))
			albumArtUri = props.get("upnp:albumArtURI").toString();
		
		if (props.containsKey("jc:customSearchClass"))
			customSearchClass = props.get("jc:customSearchClass").toString();
	}

	/***** PUBLIC METHODS ******/
	public void enrich(MediaItem toMerge) {
		// Values are copied even when null, so a sparse source clears fields; id, depth and
		// customSearchClass are kept.
		this.title = toMerge.getTitle();
		this.albumArtUri = toMerge.getAlbumArtURI();
		this.className = toMerge.getClassName();
		this.parentId = toMerge.getParentId();
		this.type = toMerge.getType();
	}
	
	public static MediaItem instantiate(HashMap<String, Object> props) {
		MediaItem newItem = null;

		// jc:loginMessage takes priority over jc:providerID, and both take priority over
		// upnp:class. A map with none of the three keys throws NullPointerException on the
		// toString call.
		if (props.containsKey("jc:loginMessage"))
			newItem = new LoginContainer(props);
		else if (props.containsKey("jc:providerID"))
			newItem = new SourceContainer(props);
		else {
			String itemType = props.get("upnp:class").toString();

			if (itemType.equals("object.container.album.musicAlbum"))
				newItem = new AlbumContainer(props);
			else if (itemType.equals("object.container.person.musicArtist"))
				newItem = new ArtistContainer(props);
			else if (itemType.equals("object.container.playlistContainer"))
				newItem = new PlaylistContainer(props);
			else if (itemType.equals("object.item.audioItem.musicTrack"))
				newItem = new MediaTrack(props);
			else
				newItem = new MediaContainer(props);
		}
		
		return newItem;
	}
	
	@Override
	public int compareTo(MediaItem another) {
		// Throws NullPointerException if either id is null.
		return this.id.compareTo(another.id);
	}
}
