// Stand-in for the Play expansion-file downloader library: the calls that the app makes to the
// download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}
