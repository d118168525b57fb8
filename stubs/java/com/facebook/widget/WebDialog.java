// Stand-in for the Facebook 3.x SDK's WebDialog: shows nothing and, posted to the UI thread,
// answers its listener with no recipients (an empty result, no error). No network.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private OnCompleteListener listener;

        Builder(Context context, Session session, Bundle parameters) {
        }

        /**
         * Returns void, where the SDK's setOnCompleteListener returns the builder for chaining.
         */
        public void setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
        }

        public WebDialog build() {
            return new WebDialog(listener);
        }
    }

    public static class RequestsDialogBuilder extends Builder {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, parameters);
        }
    }

    public static class FeedDialogBuilder extends Builder {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, parameters);
        }
    }

    private final OnCompleteListener listener;

    private WebDialog(OnCompleteListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onComplete(new Bundle(), null);
                }
            });
        }
    }
}
