/*
 * Builds a playlist from the XML element the parser is positioned on. The element's first
 * attribute is parsed as its integer id. The first text node before the next end tag becomes its
 * name.
 */
package com.welronor.jamcast.android;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GlobalPlaylist {
	private String name;
	private int id;

	private GlobalPlaylist() {
		
	}
	public static GlobalPlaylist parse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		GlobalPlaylist playlist = new GlobalPlaylist();
		// A non-numeric attribute throws NumberFormatException.
		playlist.id = Integer.parseInt(parser.getAttributeValue(0));

		// If the end tag comes first, the name stays null.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.TEXT) {
				playlist.name = parser.getText();
				break;
			}
		}
		return playlist;
	}

	public String getName() {
		return name;
	}
	
	public int getID() {
		return id;
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
