/*
 * Playlist container that can be renamed and reordered in memory and records whether the user
 * persisted it, whether it is a device queue, and who promoted it. The device-queue flag is set
 * only through its own constructor.
 */
package com.welronor.jamcast.android.meta;

import java.util.HashMap;

public class PlaylistContainer extends MediaContainer {
	/***** PROPERTIES *****/
	private boolean isUserPersisted;
	private boolean isDeviceQueue;
	private String promotedByID;
	
	/***** ACCESSOR METHODS *****/
	public boolean getIsUserPersisted() { return isUserPersisted; }
	public boolean getIsDeviceQueue() { return isDeviceQueue; }
	public String getPromotedByID() { return promotedByID; }
	public void rename(String newName) { setTitle(newName); }
	
	/***** PUBLIC METHODS *****/		
	public void moveItem(int sourceIndex, int targetIndex) {
		// targetIndex counts positions after the removal, so moving 0 to 2 in [a,b,c] gives
		// [b,c,a].
		getChildren().add(targetIndex, removeItemAt(sourceIndex));
	}
	
	public MediaTrack removeItemAt(int index) {
		// Throws ClassCastException if the child at index is not a MediaTrack.
		return (MediaTrack)getChildren().remove(index);
	}
	
	@Override
	public String toString() {
		return getTitle();
	}
	
	/***** PROTECTED METHODS *****/
	protected PlaylistContainer(HashMap<String, Object> props) {
		super(props);
		
		if (props.containsKey("jc:userPersisted"))
			this.isUserPersisted = props.get("jc:userPersisted").toString().equals("1");
		
		if (props.containsKey("jc:promotedByID"))
			this.promotedByID = props.get("jc:promotedByID").toString();
	}
	
	public PlaylistContainer(String name, String id, String parentId) {
		super(name, id, parentId);
	}
	
	public PlaylistContainer(String objectID, boolean isDeviceQueue) {
		super("Untitled", objectID, "0", "object.container.playlistContainer");
		this.isDeviceQueue = isDeviceQueue;
	}

	@Override
	public void enrich(MediaItem toMerge) {
		super.enrich(toMerge);
		
		// Only isUserPersisted is merged; isDeviceQueue and promotedByID keep their current
		// values.
		if (toMerge instanceof PlaylistContainer)
			this.isUserPersisted = ((PlaylistContainer)toMerge).getIsUserPersisted();
	}
}
