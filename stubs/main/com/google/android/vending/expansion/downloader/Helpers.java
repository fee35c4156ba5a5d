// Stand-in for the Play expansion-file downloader library: names and places of the expansion
// files, and the texts that show the download's state and progress.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.ixlaza.zombiesam.R;

import java.io.File;
import java.util.Locale;

public class Helpers {
    // Indexed by the state that IDownloaderClient.onDownloadStateChanged reports; 5 is completed.
    private static final int[] STATE_STRINGS = {
            R.string.state_unknown, R.string.state_idle, R.string.state_fetching_url,
            R.string.state_connecting, R.string.state_downloading, R.string.state_completed,
            R.string.state_paused_network_unavailable, R.string.state_paused_by_request,
            R.string.state_paused_wifi_disabled, R.string.state_paused_wifi_unavailable,
            R.string.state_paused_wifi_disabled, R.string.state_paused_wifi_unavailable,
            R.string.state_paused_roaming, R.string.state_paused_network_setup_failure,
            R.string.state_paused_sdcard_unavailable, R.string.state_failed_unlicensed,
            R.string.state_failed_fetching_url, R.string.state_failed_sdcard_full,
            R.string.state_failed_cancelled, R.string.state_failed
    };

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** Whether the file lies, with that size, in the folder that the phone keeps the app's expansion files in. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName() + "/" + fileName);
        // deleteFileOnMismatch is ignored: a file of the wrong size stays, whereas the library
        // deletes it when that flag is true.
        return file.exists() && file.length() == fileSize;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        return state > 0 && state < STATE_STRINGS.length ? STATE_STRINGS[state] : R.string.state_unknown;
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2f MB / %.2f MB", overallProgress / 1048576.0, overallTotal / 1048576.0);
    }
}
