/*
 * Sets up process-wide state when the app starts. It starts ACRA crash reporting and checks
 * whether the APK is signed with the Android debug certificate. It stores the version name and the
 * application context in static fields and registers a call-state listener. getContext and
 * getVersionName return null until onCreate has run. getDeviceUsn creates a random id on first use
 * and keeps it in preferences, so it stays the same across launches.
 */
package com.welronor.jamcast.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.welronor.jamcast.android.transport.TransportManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Reports are sent silently as JSON by HTTP PUT, carrying only the listed fields plus the last 500
 * logcat lines ("-t", "500").
 */
@ReportsCrashes(
		formKey = "",
		mode = ReportingInteractionMode.SILENT,
		reportType = HttpSender.Type.JSON,
		formUri = "http://crash-reports.example/acra-reports/_design/acra-storage/_update/report",
		formUriBasicAuthLogin = "YOUR_REPORT_LOGIN",
		formUriBasicAuthPassword = "YOUR_REPORT_PASSWORD",
		httpMethod = HttpSender.Method.PUT,
		customReportContent = { 
				ReportField.APP_VERSION_CODE,
				ReportField.APP_VERSION_NAME,
				ReportField.PHONE_MODEL,
				ReportField.PACKAGE_NAME,
				ReportField.REPORT_ID,
				ReportField.BUILD,
				ReportField.ANDROID_VERSION,
				ReportField.BRAND,
				ReportField.PRODUCT,
				ReportField.TOTAL_MEM_SIZE,
				ReportField.AVAILABLE_MEM_SIZE,
				ReportField.STACK_TRACE,
				ReportField.DISPLAY,
				ReportField.USER_COMMENT,
				ReportField.LOGCAT
		},
		logcatArguments = { "-t", "500" }
		)
public class JamcastApplication extends Application {
	
	/** The minimum required server version required to connect **/
	public static String REQUIRED_SERVER_VERSION = "2.0";


	// Subject name of the certificate the Android SDK uses for debug signing.
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
	private static Context context;

	public static boolean getIsDebugMode() {
		return isDebugMode;
	}

	private static boolean isDebugMode;
	private TelephonyManager tm;

	@Override
	public void onCreate() {
		// Initialized before anything else so that a crash later in onCreate is still reported.
		ACRA.init(this);
		super.onCreate();
		isDebugMode = isDebuggable(this);
		
		initVersionName();

		context = getApplicationContext();
		ACRA.getErrorReporter().putCustomData("USN", getDeviceUsn());

		tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Asks the telephony service to report call-state changes to phoneListener.
		tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		// Pauses the active transport during phone calls.
		new TransportManager();
	}
	
	private PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
		}
	};

	private static String versionName;

	public static String getVersionName() {
		return JamcastApplication.versionName;
	}

	/**
	 * Keep a global application context that can be used where needed.
	 */
	public static Context getContext() {
		return JamcastApplication.context;
	}

	/**
	 * Gets a random UUID used to identify the device to the server.
	 * 
	 * @return A uuid:# string
	 */
	public static String getDeviceUsn() {
		// The stored id wins, so the server sees the same device on every launch.
		String usn = Preferences.get().getString("pref_device_usn", null);
		if (usn == null) {
			// Produces text of the form "uuid:" followed by a random type 4 UUID.
			usn = String.format("uuid:%s", UUID.randomUUID());
			// commit writes synchronously, so the id is on disk before it is returned.
			Preferences.get().edit().putString("pref_device_usn", usn).commit();
		}

		return usn;
	}

	private boolean isDebuggable(Context ctx)
	{
		boolean debuggable = false;

		try
		{
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),PackageManager.GET_SIGNATURES);
			Signature signatures[] = pinfo.signatures;

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// Stops at the first certificate whose subject matches; if none match, the result is
			// false.
			for (int i = 0; i < signatures.length;i++)
			{   
				ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
				X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
				debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
				if (debuggable)
					break;
			}
		}

		catch (PackageManager.NameNotFoundException e)
		{
			//debuggable variable will remain false
		}
		catch (CertificateException e)
		{
			//debuggable variable will remain false
		}
		return debuggable;
	}
	
	private void initVersionName() {
		try {
			PackageInfo packageInfo = 
					getPackageManager().getPackageInfo(getPackageName(), 0);
			JamcastApplication.versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to "unknown", which then appears in the user agent string.
			JamcastApplication.versionName = "unknown";
		}
	}
}
