// Stand-in for the downloader client marshaller. a(context, intent, service class) asks for the
// download: this stand-in has never downloaded a file, so it answers 1 (a download is needed;
// 0 would mean none is) and the service starts its licence check, which is refused. It throws
// when the app's package can't be looked up.
// a(client, service class) gives the client's stub (g): once connected, the client hears
// a(service messenger), and after onClientUpdated each download state, on the UI thread.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class b {
    /**
     * The notification intent is ignored here, unlike the downloader library, which hands it to
     * the service.
     */
    public static int a(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return DownloaderService.startIfRequired(context, serviceClass);
    }

    // From the alarm receiver
    public static int a(Context context, Intent intent, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return DownloaderService.startIfRequired(context, serviceClass);
    }

    public static g a(final e client, Class<?> serviceClass) {
        return new g() {
            boolean connected;
            final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
                if (connected)
                    client.a(msg.arg1);
                return true;
            }));

            public void a(Context context) {
                connected = true;
                // Nothing is bound here, unlike the library, which binds to the given service
                // class; that argument goes unused.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (connected)
                        client.a(DownloaderService.connect());
                });
            }

            public void b(Context context) {
                connected = false;
                DownloaderService.disconnect(messenger);
            }

            public Messenger a() {
                return messenger;
            }
        };
    }
}
