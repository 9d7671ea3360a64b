/*
 * Parses DIDL-Lite XML into MediaItem objects with a pull parser. Each container or item element
 * starts a fresh map: its own attributes go in under "@name", child element text under the child's
 * tag name, child attributes under "tag@name", and each res element becomes a MediaResource in a
 * shared list. At the element's end tag the map, with that list under "res", becomes a MediaItem
 * appended to the result. The factory is shared by all instances and created on first parse.
 */
package com.welronor.jamcast.android;

import com.welronor.jamcast.android.meta.MediaItem;
import com.welronor.jamcast.android.meta.MediaResource;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class to parse DIDL data.
 */
public class DIDLItemParserPull {
	
	private static XmlPullParserFactory factory;
	private HashMap<String, Object> itemTmp;
	private ArrayList<MediaItem> items;
	private MediaResource resource;
	private ArrayList<MediaResource> resources;

	public ArrayList<MediaItem> parseResult(Reader reader) throws XmlPullParserException, IOException {
		if (factory == null) {
			factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
		}

		XmlPullParser parser = factory.newPullParser();
		parser.setInput(reader);

		int event = parser.getEventType();
		// Holds the most recent start or end tag name, so a TEXT event is filed under the tag read
		// just before it.
		String name = null;
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
					
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equals("container") || name.equals("item")) {
						initItem();
						
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							// For example, an item with id="5" stores "5" under "@id".
							itemTmp.put(String.format("@%s", parser.getAttributeName(i)), parser.getAttributeValue(i));
						}
						
					} else {
						if (name.equals("res")) {
							resource = new MediaResource();
							resource.setProtocolInfo(parser.getAttributeValue("", "protocolInfo"));
							resource.setDuration(parser.getAttributeValue("", "duration"));
							resource.setSampleRate(parser.getAttributeValue("", "sampleFrequency"));
							resource.setBitrate(parser.getAttributeValue("", "bitrate"));
							resource.setNumChannels(parser.getAttributeValue("", "nrAudioChannels"));
							resource.setBitsPerSample(parser.getAttributeValue("", "bitsPerSample"));
							resource.setSize(parser.getAttributeValue("", "size"));
						}

						if (itemTmp != null) {
							for (int i = 0; i < parser.getAttributeCount(); i++) {
								// For example, a res with size="1024" stores "1024" under
								// "res@size".
								itemTmp.put(String.format("%s@%s", name, parser.getAttributeName(i)), parser.getAttributeValue(i));
							}
						}
					}
					break;
					
				case XmlPullParser.TEXT:
					if (!parser.isWhitespace()) {
						// A res element's text is its URL; the resource joins the list only when
						// that text arrives, so a res with no text is left out.
						if (name.equals("res")) {
							if (resource != null) {								
								resource.setUrl(parser.getText());
								
								if (resources == null) {
									resources = new ArrayList<MediaResource>();
								}
								
								resources.add(resource);
							}
						} else {
							itemTmp.put(name, parser.getText());
						}
					
					}
					break;
					
				case XmlPullParser.END_TAG:
					name = parser.getName();				
					if (name.equals("container") || name.equals("item")) {
						if (items == null) {
							items = new ArrayList<MediaItem>();
						}
						
						if (resources != null) {
							itemTmp.put("res", resources);
						}
						
						items.add(MediaItem.instantiate(itemTmp));
					}
					break;
					
			}
			event = parser.next();
		}

		// Null when the document held no container or item.
		return items;
	}

	
	/**
	 * The resource list is emptied rather than replaced, so the same list object carries over to
	 * the next element.
	 */
	private void initItem() {
		if (resources != null) {
			resources.clear();
		}
		if (itemTmp == null) {
			itemTmp = new HashMap<String, Object>();
		} else {
			itemTmp.clear();
		}
	}

}
