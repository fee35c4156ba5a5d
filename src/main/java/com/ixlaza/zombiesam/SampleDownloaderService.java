/*
 * Supplies the expansion-file downloader service with what it asks a subclass for: a Base64 public
 * key string, a salt byte array, and the name of the alarm receiver class.
 */
package com.ixlaza.zombiesam;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class SampleDownloaderService extends DownloaderService {
   private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
   // Placeholder salt; replace with the app's own values
   private static final byte[] SALT = new byte[] {
       0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
   };


    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // getName gives the fully qualified class name, so the receiver is identified by its
        // package path.
        return SampleAlarmReceiver.class.getName();
    }
}
