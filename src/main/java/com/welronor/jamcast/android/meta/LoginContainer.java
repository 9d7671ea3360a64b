/*
 * Container for a provider that needs login. Its message defaults to a fixed prompt and is
 * replaced by the jc:loginMessage property when present.
 */
package com.welronor.jamcast.android.meta;

import java.util.HashMap;

public class LoginContainer extends MediaContainer {
	/***** PROPERTIES *****/
	private String message;
	
	/***** ACCESSOR METHODS *****/
	public String getCustomMessage() { return message; }
	
	/***** PROTECTED METHODS *****/
	protected LoginContainer(HashMap<String, Object> props) {
		super(props);
		
		this.message = "This provider requires login.";

		if (props.containsKey("jc:loginMessage"))
			message = props.get("jc:loginMessage").toString();
	}
}
