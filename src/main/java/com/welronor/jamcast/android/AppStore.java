/*
 * Reports whether the app's installer package name equals the one compared below. When the
 * installer is unknown and the name is null, the result is false.
 */
package com.welronor.jamcast.android;

@SuppressWarnings("unused")
public class AppStore
{
	public static boolean getIsAmazon()
	{
		String installingPackageName = JamcastApplication.getContext().getPackageManager().getInstallerPackageName(JamcastApplication.getContext().getPackageName());
		
		if(installingPackageName != null)
		{
			return installingPackageName.equals("com.android.vending");
		}
		else
		{
			return false;
		}
	}
}
