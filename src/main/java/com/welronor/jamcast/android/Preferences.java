/*
 * Defines the key strings for values stored in the app's default SharedPreferences, and returns
 * that store from get() using the context that JamcastApplication supplies. The keys are shared by
 * every caller, so saved values are found again only while the strings stay unchanged.
 */
package com.welronor.jamcast.android;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

    public static final String PREF_BUTTON_CLEAR_CACHE = "pref_button_clear_cache";
    public static final String PREF_CHANGELOG = "pref_changelog";
    public static final String PREF_CLEAR_SEARCH_HISTORY = "pref_clear_search_history";
    public static final String PREF_FULLSCREEN_MODE = "pref_fullscreen";
    public static final String PREF_HAS_CONNECTED_ONCE = "pref_has_connected_once";
    public static final String PREF_HOMEPAGE = "pref_homepage";
    public static final String PREF_LICENSE_AGREEMENT = "pref_license_agreement";
    public static final String PREF_MINI_PLAYER_SWIPE_SENS = "pref_mini_player_swipe_sens";
    public static final String PREF_NAG_SUPPRESS_MULTIZONE = "pref_nag_suppress_multizone";
    public static final String PREF_NAG_SUPPRESS_VSC = "pref_nag_suppress_vsc";
    public static final String PREF_OSS = "pref_oss";
    public static final String PREF_PERFORMANCE_LAN = "pref_audio_qual_lan";
    public static final String PREF_PERFORMANCE_3G = "pref_audio_qual_3g";
    /**
     * The stored key differs from the constant's name; renaming the constant is harmless, but
     * changing the string leaves values saved under the old key unread.
     */
    public static final String PREF_PERFORMANCE_4G = "pref_audio_qual_wimax";
    public static final String PREF_BUTTON_PERFORMANCE = "pref_button_performance";
    public static final String PREF_PREMIUM = "pref_premium";
    public static final String PREF_SERVER_CONNECTION = "pref_button_connect";
    public static final String PREF_SETUP_COMPLETE = "pref_setup_complete";
    public static final String PREF_USE_LOCATOR_SERVICES = "pref_use_locator_services";
    public static final String PREF_LOCATOR_URL = "pref_locator_url";
    public static final String PREF_VERSION = "pref_version";
    public static final String PREF_LAST_APP_VERSION_CODE = "pref_last_app_version_code";
    public static final String PREF_THEME_CHOICE = "pref_theme_choice";

    public static final String PREF_DEVICE_USN = "pref_device_usn";
    public static final String PREF_CURRENT_TRANSPORT_ID = "pref_current_transport_id";
    public static final String PREF_LAST_CONNECTED_USN = "pref_last_connected_usn";
    public static final String PREF_SEND_DIAGNOSTICS = "pref_send_diagnostics";
    public static final String PREF_DOWNSAMPLE = "pref_downsample";
    /**
     * Read as a string and parsed with Integer.parseInt by RemoteContainerLoader, with "50" as the
     * default, so the stored value must be numeric text.
     */
    public static final String PREF_BROWSE_PAGE_SIZE = "pref_page_size";
    public static final String PREF_CURRENT_SOURCE_ID = "pref_current_source_id";
    public static final String PREF_LAST_PLAYLIST_ID = "pref_last_playlist_id";
    public static final String PREF_REPEAT_MODE = "pref_repeat_mode";
    public static final String PREF_SHUFFLE_MODE = "pref_shuffle_mode";

    /**
     * Takes its Context from JamcastApplication.getContext(), so callers need no Context of their
     * own; each call asks PreferenceManager for the default store.
     */
    public static SharedPreferences get() {
        return PreferenceManager.getDefaultSharedPreferences(JamcastApplication.getContext());
    }
}
