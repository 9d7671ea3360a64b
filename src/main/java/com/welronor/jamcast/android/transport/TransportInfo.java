/*
 * Holds one transport's description, either read by parse from a Device element of an XML reply or
 * created by getLocal as the shared local entry, and turns the stored icon bytes into a Drawable
 * on demand.
 */
package com.welronor.jamcast.android.transport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.welronor.jamcast.android.JamcastApplication;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Describes a playback transport: its id, USN, name, icon and queue ids.
 */
public class TransportInfo {
	
	private static final int TRANSPORT_ID_LOCAL = -1;

	private static final String TAG = "TransportInfo";
	
	private static TransportInfo local;
	
	/**
	 * Reads a transport from the parser, which is positioned on a Device element.
	 * @return parsed TransportInfo once the closing Device tag is reached
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static TransportInfo parse(XmlPullParser p) throws XmlPullParserException, IOException
	{
		TransportInfo transport = new TransportInfo();
		// The id comes from the element's first attribute, whatever its name; a non-numeric value
		// throws NumberFormatException.
		transport.id = Integer.parseInt(p.getAttributeValue(0));
		
		// Stops at the closing Device tag or at the end of input; tags other than those below are
		// passed over.
		while(p.next() != XmlPullParser.END_DOCUMENT && ! (p.getEventType() == XmlPullParser.END_TAG && p.getName().equals("Device")))
		{
			if(p.getEventType() == XmlPullParser.START_TAG)
			{
				String name = p.getName();
				if(name.equals("USN"))
				{
					// Each recognised child advances one event and stores that event's text.
					p.next();
					transport.usn = p.getText();
				} 
				else if(name.equals("FriendlyName"))
				{
					p.next();
					transport.friendlyName = p.getText();
				}
				else if(name.equals("Icon"))
				{
					p.next();
					try
					{
						// An empty or undecodable icon leaves iconBytes null, so getIconDrawable
						// falls back to the launcher icon; decode errors are only logged.
						if(!p.getText().isEmpty())
						{
							transport.iconBytes = Base64.decode(p.getText(), Base64.DEFAULT);
						}
					} catch (Exception ex) {
						Lager.w(TAG, "Transport icon could not be decoded", ex);				
					}
				}
				else if(name.equals("AutoQueueID"))
				{
					p.next();
					transport.autoQueueID = p.getText();
				}
				else if(name.equals("UserQueueID"))
				{
					p.next();
					transport.userQueueID = p.getText();
				}
			}
		}
		
		return transport;
	}
	
	public static TransportInfo getLocal()
	{
		// Created lazily once, with id -1 and name Local; it has no USN, icon or queue ids, so
		// those getters return null and the launcher icon is used.
		if (local == null)
		{
			local = new TransportInfo();
			local.friendlyName = "Local";
			local.id = TRANSPORT_ID_LOCAL;
		}
		return local;
	}
	
	private int id;
	private String usn;
	private String friendlyName;
	private byte[] iconBytes;
	private String userQueueID;
	private String autoQueueID;
	
	public int getId()
	{
		return id;
	}
	
	public String getUSN()
	{
		return usn;
	}
	
	public String getFriendlyName()
	{
		return friendlyName;
	}
	
	public Drawable getIconDrawable()
	{
		Drawable result;
		if (iconBytes == null)
		{
			result = JamcastApplication.getContext().getResources().getDrawable(R.drawable.icon_launcher);
		}
		else
		{
			// The bytes are decoded again on every call; no result is cached.
			Bitmap bmp = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
			result = new BitmapDrawable(bmp);
		}

		return result;
	}
	
	public String getUserQueueID()
	{
		return userQueueID;
	}
	
	public String getAutoQueueID()
	{
		return autoQueueID;
	}
}
