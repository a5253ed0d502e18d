/*
 * Obtains a Google Cloud Messaging registration id for the app and reports it through a delegate.
 * The constructor first looks for an id cached in private preferences, valid only if saved under
 * the current app version code. If none is valid it registers on a new thread, caches the result
 * with the version, and calls back from that thread; with a valid cache the success callback runs
 * at once on the caller's thread. Each Init call replaces the instance that get_instance returns.
 */
package gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCM {
	
	protected GoogleCloudMessaging gcmClient;
	public String regid;
	String SENDER_ID = null;
	
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
	
	static final String TAG = "GCM";
	
	private GCMDelegate delegate = null;
	private static GCM _instance = null;
	
	GCM(String sender_id, GCMDelegate _delegate, Context context){
		Log.d("GCM", GcmBroadcastReceiver.class.getName());
		SENDER_ID =sender_id;
		delegate = _delegate;
		gcmClient = GoogleCloudMessaging.getInstance(context);
		regid = getRegistrationId(context);
				
		// getRegistrationId returns an empty string rather than null when nothing usable is
		// stored, so isEmpty is enough here.
		if(regid.isEmpty()){
			registerInBackground();
		}
		else{
			Log.i(TAG, "Already registered with id: " + regid);
			delegate.CGMRegistrationCompleted(regid);
		}
		
	}
	

	
	public static void Init(String sender_id, GCMDelegate _delegate, Context context)
	{
		_instance = new GCM(sender_id, _delegate, context);
	}
	
	private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A missing stored version defaults to Integer.MIN_VALUE so that it fails the comparison
        // below against any ordinary version code.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
	
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	 private SharedPreferences getGCMPreferences(Context context) {
	        return context.getSharedPreferences(GCM.class.getSimpleName(),
	                Context.MODE_PRIVATE);
	    }
	 
	 
	 
	private void registerInBackground() {
        new Thread(){
        	public void run() {
				String msg = "";
				try {
					// The client is normally set by the constructor; this fallback takes its
					// context from the delegate.
					if (gcmClient == null) {
						gcmClient = GoogleCloudMessaging.getInstance(delegate.getGCMContext());
					}
					// Blocking network call, hence the separate thread; only IOException is
					// caught, so any other exception ends the thread without a delegate callback.
					regid = gcmClient.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

                    Log.i(TAG, msg);

					sendRegistrationIdToBackend();

					// Cached with the current version so the next launch under that version reuses
					// the id without registering again.
					GCM.this.storeRegistrationId(delegate.getGCMContext(), regid);

                    // Both delegate callbacks here run on this worker thread, not the main thread.
                    delegate.CGMRegistrationCompleted(regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();

					delegate.GCMRegistationFailed(msg);
				}
			};
        }.start();
    }
	

	private void sendRegistrationIdToBackend() {
	}

	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    Log.i(TAG, "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // commit writes synchronously and returns a result that is not checked here.
	    editor.commit();
	}



	public static GCM get_instance() {
		return _instance;
	}



	/**
	 * Lets other code replace or clear the shared instance without registering.
	 */
	public static void set_instance(GCM _instance) {
		GCM._instance = _instance;
	}
	
	
	/**
	 * Callbacks may arrive on a background thread; getGCMContext supplies the context used from
	 * that thread.
	 */
	public interface GCMDelegate {

		void CGMRegistrationCompleted(String regid);
		
		void GCMRegistationFailed(String message);

		public Context getGCMContext();
	}
	
	

}
