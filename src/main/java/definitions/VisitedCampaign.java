package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class VisitedCampaign {
	static SharedPreferences shared_preferences;

	/**
	 * Mark a campaign as visited
	 * @param context
	 * @param campaign_id
	 * @return
	 * 		void
	 */

	public static void save_visited_campaign(Context context, String campaign_id) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Save visited flag
		shared_preferences.edit().putString( campaign_id, "YES")
			.apply();

		Log.i("VisitedCampaignHandler", "saved campaign_with_id: " + campaign_id);
	}
	
	/**
	 * Get the visited flag of a campaign
	 * @param context
	 * @param campaign_id
	 * @return
	 * 		String "YES" if visited, empty otherwise
	 */

	public static String visited_campaign(Context context, String campaign_id) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		String out = shared_preferences.getString(campaign_id,
				"");

		Log.i("VisitedCampaignHandler", "got campaign_with_id: " + out);

		return out;
	}
}
