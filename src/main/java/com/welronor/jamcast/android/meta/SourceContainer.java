/*
 * Container for a content provider, built by MediaItem.instantiate when jc:providerID is present,
 * which it keeps as its provider id.
 */
package com.welronor.jamcast.android.meta;

import java.util.HashMap;

public class SourceContainer extends MediaContainer {
	/***** PROPERTIES *****/
	private String providerID;
	
	/***** ACCESSOR METHODS *****/
	public String getProviderID() { return providerID; }
	
	/***** PROTECTED METHODS *****/
	protected SourceContainer(HashMap<String, Object> props) {
		super(props);		
		providerID = props.get("jc:providerID").toString();
	}
}
