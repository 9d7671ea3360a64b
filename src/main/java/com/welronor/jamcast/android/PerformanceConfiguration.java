/*
 * Loads and stores playback tuning for each network type as three comma-separated integers in
 * preferences. get picks the preference key for the type, falling back to the 3G key for any other
 * type, and newObj parses the stored string, or the default, into a new instance. Setters change
 * only the object; save writes the values back under the key for the type the object was loaded
 * with.
 */
package com.welronor.jamcast.android;

/**
 * Class for maintaining settings around media playback and perceived performance.
 * 
 */
public class PerformanceConfiguration
{
	/**
	 * The order is bitrate, buffer size, prebuffer; for example DEFAULT_3G gives bitrate 128,
	 * buffer size 4 and prebuffer 25.
	 */
	private static final String DEFAULT_3G = "128,4,25";
	private static final String DEFAULT_4G = "0,4,25";
	private static final String DEFAULT_LAN = "0,2,25";
	
	private int bitrate;
	private int prebuffer;
	private int bufferSize;
	private int networkType;
	
	private PerformanceConfiguration() {}
	
	public int getNetworkType() { return networkType; }
	
	public int getBitrate() {
		return bitrate;
	}
	
	public int getBufferSize() {
		return bufferSize;
	}
	
	public int getPrebuffer() {
		return prebuffer;
	}
	
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	
	public void setPrebuffer(int prebuffer) {
		this.prebuffer = prebuffer;
	}
	
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	
	public void save() {
		// The field order must match the chunk indexes that newObj reads.
		String settings = String.format("%s,%s,%s", this.bitrate, this.bufferSize, this.prebuffer);
		switch(this.networkType) {
			case Networking.NETWORK_TYPE_4G:
				// 4G values go under the wimax key, the same key get reads for 4G.
				Preferences.get().edit().putString("pref_audio_qual_wimax", settings).commit();
				break;
			case Networking.NETWORK_TYPE_LAN:
				Preferences.get().edit().putString("pref_audio_qual_lan", settings).commit();
				break;
			case Networking.NETWORK_TYPE_3G:
			default:
				Preferences.get().edit().putString("pref_audio_qual_3g", settings).commit();
				break;
		}
	}
	
	/**
	 * Method for retrieving a settings object for a particular network type.
	 * 
	 * @param type
	 */
	public static PerformanceConfiguration get(int type) {
		PerformanceConfiguration config = null;
		switch(type) {
			case Networking.NETWORK_TYPE_3G:
				config = newObj(Preferences.get().getString("pref_audio_qual_3g", DEFAULT_3G), type);
				break;
			case Networking.NETWORK_TYPE_4G:
				config = newObj(Preferences.get().getString("pref_audio_qual_wimax", DEFAULT_4G), type);
				break;
			case Networking.NETWORK_TYPE_LAN:
				config = newObj(Preferences.get().getString("pref_audio_qual_lan", DEFAULT_LAN), type);
				break;
			default:
				config = newObj(Preferences.get().getString("pref_audio_qual_3g", DEFAULT_3G), type);
		}
		return config;
	}
	
	private static PerformanceConfiguration newObj(String settings, int networkType) {
		// A string with fewer than three chunks throws ArrayIndexOutOfBoundsException, and a
		// non-integer chunk throws NumberFormatException.
		String[] chunks = settings.split(",");
		PerformanceConfiguration config = new PerformanceConfiguration();
		// Kept so that save writes back to the same key.
		config.networkType = networkType;
		config.bitrate = Integer.parseInt(chunks[0]);
		config.bufferSize = Integer.parseInt(chunks[1]);
		config.prebuffer = Integer.parseInt(chunks[2]);
		return config;
	}
}
