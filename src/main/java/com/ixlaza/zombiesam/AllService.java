package com.ixlaza.zombiesam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.flurry.android.FlurryAgent;

import store.Store;

/**
 * The game's calls to the services outside it: analytics, the store, the network check and sharing.
 */
public class AllService {
	/**
	 * GameTest expects analytics sessions to open with exactly this key.
	 */
	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	public static void initFlurry(Context context) {
		FlurryAgent.onStartSession(context, FLURRY_API_KEY);
	}

	/** The engine's daily request. */
	public static void startFlurry(Context context) {
		FlurryAgent.logEvent("Daily");
	}

	public static void initBilling(Context context) {
		Store.connect(context);
	}

	/** The engine gets the pack's coins only once the store says it is paid. */
	public static void buyFeatureCoins(Context context, int id) {
		// The same id goes to the store and to addCoins. Buying 7 tells the engine nativeAddCoins
		// 7, and an unpaid buy tells it nothing.
		if (Store.buy(context, id))
			DemoActivity.addCoins(id);
	}

	/** Tells the engine whether the phone is online. */
	public static void HTTP(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null, and that counts as offline.
		NetworkInfo info = manager.getActiveNetworkInfo();
		DemoActivity.statusDaily(info != null && info.isConnected());
	}

	public static void openFacebook(Context context, int id) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplestudio")));
		// The engine is told the page is done as soon as the page is started, not when the player
		// comes back.
		MoobGLSurface.mRenderer.FaceBookComplete();
	}

	public static void openTwitter(Context context, int id) {
		String text = "I am playing " + context.getString(R.string.app_name);
		// Encoded so that spaces in the app name survive; the text comes back whole as the text
		// query parameter.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text))));
	}

	public static void TellaFriend(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + ": https://play.google.com/store/apps/details?id=" + context.getPackageName());
		context.startActivity(Intent.createChooser(send, null));
	}
}
