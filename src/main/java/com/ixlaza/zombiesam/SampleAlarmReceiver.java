package com.ixlaza.zombiesam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Woken by the expansion-file downloader's alarm: starts the download service again.
 */
public class SampleAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The alarm's own intent is not passed on; the service starts with no extras.
		context.startService(new Intent(context, SampleDownloaderService.class));
	}
}
