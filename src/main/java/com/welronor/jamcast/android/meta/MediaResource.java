/*
 * One playable encoding of a track: its stream URL, protocol info and audio properties, each set
 * from strings. The numeric setters ignore null, but Integer and Long parsing throws on malformed
 * text. setDuration turns an "h:mm:ss[.fff]" value into both a display string and a whole-second
 * count.
 */
package com.welronor.jamcast.android.meta;

import com.welronor.jamcast.android.MagicUri;

public class MediaResource {
	/***** PROPERTIES *****/	
	private int sampleRate;
	private int bitsPerSample;
	private int numChannels;
	private long size;
	private String duration;
	private int bitrate;
	private MagicUri url;
	private String protocolInfo;
	private int requestedBitrate;
	private long durationSeconds;
	
	/***** ACCESSOR METHODS *****/
	public void setRequestedBitrate(int val) { requestedBitrate = val; }
	/**
	 * Example: an abstract URL with requestedBitrate 192 yields the absolute URL plus "?b=192"; a
	 * concrete URL, or a bitrate of 0, yields the absolute URL alone.
	 */
	public String getUrl() { return url.isAbstract() && requestedBitrate > 0 ? String.format("%s?b=%s", url.getAbsoluteUrl(), requestedBitrate) : url.getAbsoluteUrl(); }
	public void setUrl(String val) { if (val != null) { url = MagicUri.create(val); } else { throw new IllegalArgumentException("Value cannot be null"); } }
	/**
	 * protocolInfo is colon separated, so "http-get:*:audio/mpeg:*" gives "audio/mpeg". A value
	 * with fewer than three fields throws ArrayIndexOutOfBoundsException.
	 */
	public String getMimeType() { return protocolInfo.split(":")[2];	}
	public void setProtocolInfo(String val) { protocolInfo = val; }
	public int getSampleRate() { return sampleRate; }
	public void setSampleRate(String val) { if (val != null) { sampleRate = Integer.parseInt(val); } }
	public int getBitrate() { return bitrate; }
	public void setBitrate(String val) { if (val != null) { bitrate = Integer.parseInt(val); } }
	public int getNumChannels() { return numChannels;	}
	public void setNumChannels(String val) { if (val != null) { numChannels = Integer.parseInt(val); } }
	public int getBitsPerSample() { return bitsPerSample; }
	public void setBitsPerSample(String val) { if (val != null) { bitsPerSample = Integer.parseInt(val); } }
	public long getSize() { return size; }
	public void setSize(String val) { if (val != null) { size = Long.parseLong(val); } }
	public String getDuration() { return duration; }
	public long getSeconds() { return durationSeconds; }
	public void setDuration(String val) { duration = parseDuration(val); }	
	
	/***** PRIVATE METHODS *****/
	// Parses "h:mm:ss[.fff]" into a display string and sets durationSeconds
	private String parseDuration(String val) {
		// Null or empty input returns null and leaves durationSeconds at its previous value.
		String duration = null;		
		
		if (val != null && !val.equals("")) {
			String[] parts = val.split(":");
			StringBuilder sb = new StringBuilder();
			
			// Hours appear only when nonzero, and minutes are never zero-padded. "1:02:03.5" gives
			// "1:2:03" and 3723 seconds; "0:04:07.250" gives "4:07" and 247 seconds.
			if (Integer.parseInt(parts[0]) > 0)
				sb.append(String.format("%s:", Integer.parseInt(parts[0])));
						
			durationSeconds = Integer.parseInt(parts[0]) * 60 * 60;			
			
			sb.append(String.format("%s:", Integer.parseInt(parts[1])));
			durationSeconds += Integer.parseInt(parts[1]) * 60;
			
			sb.append(String.format("%02d", Math.round(Math.floor(Double.parseDouble(parts[2])))));
			// The int cast truncates fractional seconds, matching the floor used for the display
			// string.
			durationSeconds += (int) Double.parseDouble(parts[2]);			
			
			duration = sb.toString();
		}						
		
		return duration;
	}
}
