package com.welronor.jamcast.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.welronor.jamcast.android.fragments.ConnectFragment;

/** The launcher's two starts: the setup wizard first, the connect screen once setup is complete. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartOpensTheSetupWizard() {
		AppHost.startPlaybackService();
		Activity activity = AppHost.launch(1);
		assertTrue(activity instanceof SetupActivity);
		assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
	}

	@Test
	public void laterStartShowsTheConnectScreen() {
		Preferences.get().edit().putBoolean(Preferences.PREF_SETUP_COMPLETE, true).commit();
		AppHost.startPlaybackService();
		Activity activity = AppHost.launch(0);
		assertTrue(activity instanceof BrowserActivity);
		assertTrue(((BrowserActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConnectFragment);
		assertTrue(AppHost.texts(activity).contains(activity.getString(R.string.waiting_for_server)));
	}
}
