/*
 * Artist container that adds nothing to the generic container parsing of the property map.
 */
package com.welronor.jamcast.android.meta;

import java.util.HashMap;

public class ArtistContainer extends MediaContainer {
	/***** PROTECTED METHODS *****/
	protected ArtistContainer(HashMap<String, Object> props) { 
		super(props);		
	}
}
