/*
 * Counts launches and the time since the first one in a private preferences file, and asks for a
 * rating once both reach their thresholds. app_launched runs once per launch and stops at once
 * when the never-again flag is set. Otherwise it stores the new count and the first-launch time,
 * then calls showRateDialog when both checks pass. The dialog's buttons write back to the same
 * preferences, so the choice made there decides whether later launches prompt again.
 */
package com.belvatra.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.belvatra.R;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days.
 */
public class AppRater {
	public static final int DAYS_UNTIL_PROMPT = 3;
	public static final int LAUNCHES_UNTIL_PROMPT = 7;

	static final String PREFERENCES = "apprater";
	static final String DONT_SHOW_AGAIN = "dontshowagain";
	static final String LAUNCH_COUNT = "launch_count";
	static final String FIRST_LAUNCH = "date_firstlaunch";

	public static void app_launched(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences.getBoolean(DONT_SHOW_AGAIN, false)) {
			return;
		}

		// The stored count includes this launch, so the very first call stores 1.
		long launchCount = preferences.getLong(LAUNCH_COUNT, 0) + 1;
		long firstLaunch = preferences.getLong(FIRST_LAUNCH, 0);
		// 0 is the default when no first launch is stored. The time is written once and kept until
		// Later removes it.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
		}
		// Committed before the check, so the count survives even when the dialog is then shown.
		preferences.edit().putLong(LAUNCH_COUNT, launchCount).putLong(FIRST_LAUNCH, firstLaunch).commit();

		// 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms. The 24L makes the product a long.
		long daysMillis = DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000;
		// Both must hold: a seventh launch on day two does not prompt. Once both hold, each later
		// launch shows the dialog again until one of its buttons changes the preferences.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= firstLaunch + daysMillis) {
			showRateDialog(context, preferences);
		}
	}

	/**
	 * Rate opens the app's page in the market and Never stops the prompt for good; Later starts the
	 * count of launches and days again.
	 */
	public static void showRateDialog(final Context context, final SharedPreferences preferences) {
		String appName = context.getString(R.string.app_name);
		new AlertDialog.Builder(context)
				.setTitle("Rate " + appName)
				.setMessage("If you enjoy " + appName + ", please take a moment to rate it.")
				.setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The flag is committed before the market page opens, so no later launch
						// prompts.
						preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With both keys gone, the next launch counts 1 and takes a new
						// first-launch time.
						preferences.edit().remove(LAUNCH_COUNT).remove(FIRST_LAUNCH).commit();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
					}
				})
				.show();
	}
}
