/*
 * Shows a one-time upgrade prompt and restyles dialog title chrome. nag checks a boolean
 * preference named by the caller and, while it is false, builds a dialog with a checkbox whose
 * state decides, on either button, whether that preference gets set; zap then recolors the shown
 * dialog's title divider and title text.
 */
package com.welronor.jamcast.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class CustomAlertDialog {
	
	private static final String TAG = "CustomAlertDialog";
	
	public static void nag(final Activity activity, final String message, final String nagPreference) {
		boolean hasNagged = Preferences.get().getBoolean(nagPreference, false);
		if (!hasNagged) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
									
			View layout = View.inflate(activity, R.layout.checkbox, null);
			final CheckBox chk = (CheckBox)layout.findViewById(R.id.checkbox);
			
			chk.setText("Do not show this again");			
			// Checked by default, so either button stops future prompts unless the user unticks
			// it.
			chk.setChecked(true);
			
			builder.setTitle("Free Edition")
			       .setMessage(message)
			       .setView(layout)
			       .setPositiveButton("Go Premium", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (chk.isChecked()) {
							Preferences.get().edit().putBoolean(nagPreference, true).commit();
						}
						
						try {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/Premium.aspx"));
							activity.startActivity(browserIntent);
						} catch (Exception ex) {
							Lager.w(TAG, "Error", ex);
						} finally {
							// In finally so the dialog closes even when no activity can open the
							// link.
							dialog.cancel();
						}						
					}
				})
			       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (chk.isChecked()) {
							Preferences.get().edit().putBoolean(nagPreference, true).commit();
						}
						dialog.cancel();
					}
				});
			
			// zap looks views up in the live dialog, so it has to follow show.
			Dialog alert = builder.show();
			
			zap(activity, alert);
			
		}
	}
	
	public static void zap(Activity activity, Dialog dialog) {
		// make the dialog pretty
		try
		{
		    // Platform ids are found by name; if one is missing, no view comes back, the resulting
		    // exception is caught below and the default look stays.
		    int dividerId      = dialog.getContext().getResources().getIdentifier("android:id/titleDivider",null,null);
		    View divider       = dialog.findViewById(dividerId);
		    divider.setBackgroundColor(Color.parseColor("#6f8694"));

		    int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
		    TextView tv = (TextView) dialog.findViewById(textViewId);
		    
		    TypedValue typedValue = new TypedValue();
		    activity.getTheme().resolveAttribute(R.attr.dialogTitleTextColor, typedValue, true);
		    
		    tv.setTextColor(typedValue.data);
		}
		catch(Exception ex)
		{
			Lager.w(TAG, "Failed to customize dialog", ex);
		}
	}
}
