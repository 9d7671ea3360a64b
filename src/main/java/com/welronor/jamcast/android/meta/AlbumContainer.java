/*
 * Album container that also reads its artist from the dc:creator property; the artist stays null
 * when that key is absent.
 */
package com.welronor.jamcast.android.meta;

import java.util.HashMap;

public class AlbumContainer extends MediaContainer {
	/***** PROPERTIES *****/
	private String artist;
	
	/***** ACCESSOR METHODS *****/
	public String getArtist() { return artist; }
	
	/***** PROTECTED METHODS *****/
	protected AlbumContainer(HashMap<String, Object> props) { 
		super(props);		

		if (props.containsKey("dc:creator"))
			artist = props.get("dc:creator").toString();
	}
	
}
