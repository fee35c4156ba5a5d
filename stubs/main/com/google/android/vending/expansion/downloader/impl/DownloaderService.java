// Stand-in for the Play expansion-file downloader library's download service. It asks the licence
// server (licensing.LicenseServer, a stand-in that always refuses) before anything is fetched, so
// no download ever starts: its clients are told that the download failed as unlicensed.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import licensing.LicenseServer;

public abstract class DownloaderService extends Service {
    private static final long RETRY_DELAY_MS = 60 * 1000;

    private int state = 0;
    private Messenger client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                client = msg.replyTo;
                sendState();
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!LicenseServer.allows(getPackageName(), getPublicKey(), getSALT())) {
            state = IDownloaderClient.STATE_FAILED_UNLICENSED;
        }
        sendState();
        // Until the file is delivered, the alarm receiver wakes this service again later.
        Intent wake = new Intent().setClassName(this, getAlarmReceiverClassName());
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + RETRY_DELAY_MS,
                PendingIntent.getBroadcast(this, 0, wake, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return START_NOT_STICKY;
    }

    private void sendState() {
        if (client == null || state == 0) {
            return;
        }
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
