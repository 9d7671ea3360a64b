/*
 * Playable track parsed from a property map: album, artist, a radio flag and the MediaResource
 * list found under "res". Album and artist default to "Unknown", and the artist comes from
 * upnp:artist, else dc:creator. Duration and seconds come from the first resource.
 */
package com.welronor.jamcast.android.meta;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaTrack extends MediaItem {
	/***** PROPERTIES *****/
	private String artist = "Unknown";
	private String album = "Unknown";
	private ArrayList<MediaResource> resources;
	private boolean isRadio = false;

	/***** ACCESSOR METHODS *****/
	public MediaResource getResource(String mimeGroup) { 
		MediaResource safeResource = null;

		if (resources != null) {
			for (MediaResource r: resources) {
				// The match is by prefix, so "audio" selects "audio/mpeg". The first match in list
				// order wins, and null means no resource matched or none exist.
				if (r.getMimeType().startsWith(mimeGroup)) {
					safeResource = r;
					break;
				}
			}
		}
		
		return safeResource; 
	}
	
	public MediaResource getResource(int position) {
		// A position past the end, or a track without resources, returns null.
		return resources != null && position < resources.size() ? resources.get(position) : null;
	}
	
	public boolean hasResources() {
		return resources != null && resources.size() > 0;
	}
		
	public String getArtist() { return artist; }
	public String getAlbum() { return album; }	
	public String getDuration() { return resources == null || resources.size() == 0 ? null : resources.get(0).getDuration(); }
	public long getSeconds() { return resources == null || resources.size() == 0 ? 0 : resources.get(0).getSeconds(); }
	public boolean getIsRadio() { return isRadio; }
	
	/***** PRIVATE METHODS *****/
	private void addResource(MediaResource r) {
		if (resources == null)
			resources = new ArrayList<MediaResource>();
		
		resources.add(r);
	}	
	
	/***** PROTECTED METHODS *****/
	@SuppressWarnings("unchecked")
	protected MediaTrack(HashMap<String, Object> props) {
		super(props);
		
		if (props.containsKey("upnp:album"))
			album = props.get("upnp:album").toString();

		if (props.containsKey("upnp:artist"))
			artist = props.get("upnp:artist").toString();
		else if (props.containsKey("dc:creator"))
			artist = props.get("dc:creator").toString();
		
		if (props.containsKey("jc:mediaType"))
			isRadio = props.get("jc:mediaType").toString().equalsIgnoreCase("radio");
		
		setType(MEDIATYPE_TRACK);
		
		if (props.containsKey("res")) {			
			resources = new ArrayList<MediaResource>();
			// The "res" value must be a list of MediaResource; anything else fails the unchecked
			// cast.
			for (MediaResource res : (ArrayList<MediaResource>)props.get("res"))
				addResource(res);
		}
	}
}
