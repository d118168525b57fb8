// Stand-in for the expansion downloader's service (the Android service FileDownloaderService
// extends). A download needs the licence server, which refuses (com.a.a.u.f): the state goes to
// 15, failed unlicensed (see e), and no file is ever fetched. The service side lives in memory in
// this process: a message to the service messenger (see c) registers the client's messenger,
// which then hears the current state and each change.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.e;

public abstract class DownloaderService extends Service {
    private static int state = e.STATE_IDLE;
    private static Messenger client;

    public abstract String getAlarmReceiverClassName();

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives null in this stub, unlike the downloader library, whose service hands a
        // bound client its messenger's binder; clients here get the service messenger from connect
        // instead.
        return null;
    }

    // No file has been downloaded here, so a download is always needed (1): it starts with the
    // licence check, which the checker always refuses. Like the downloader it first looks up the
    // app's package, and throws when that fails.
    public static int startIfRequired(Context context, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        DownloaderService service;
        try {
            service = (DownloaderService) serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(ex);
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        com.a.a.u.a obfuscator = new com.a.a.u.a(service.getSALT(), context.getPackageName(), deviceId);
        setState(e.STATE_IDLE);
        // Both callbacks set state 15 whatever the reply or reason, so even an allowed licence
        // never leads to a download here, unlike the library, which would go on to fetch the
        // files.
        new com.a.a.u.f(context, new com.a.a.u.n(context, obfuscator), service.getPublicKey()).a(new com.a.a.u.g() {
            public void a(int reason) {
                setState(e.STATE_FAILED_UNLICENSED);
            }

            public void a(int reply, int reason) {
                setState(e.STATE_FAILED_UNLICENSED);
            }
        });
        return 1;
    }

    // The service's messenger for a newly connected client
    public static Messenger connect() {
        return new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            client = msg.replyTo;
            setState(state);
            return true;
        }));
    }

    public static void disconnect(Messenger clientMessenger) {
        if (clientMessenger.equals(client))
            client = null;
    }

    private static void setState(int newState) {
        state = newState;
        if (client != null) {
            try {
                client.send(Message.obtain(null, 0, newState, 0));
            } catch (RemoteException ex) {
                client = null;
            }
        }
    }
}
