// Stand-in for the downloader service marshaller: a(service messenger) gives the proxy (f) that
// sends the service the client's messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class c {
    public static f a(final Messenger service) {
        return new f() {
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain();
                msg.replyTo = clientMessenger;
                try {
                    service.send(msg);
                } catch (RemoteException ex) {
                }
            }
        };
    }
}
