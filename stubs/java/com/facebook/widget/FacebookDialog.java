// Stand-in for the Facebook 3.x SDK's FacebookDialog: the native share dialogs need the Facebook
// app, which is never there, so none can be presented and build() refuses.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;

import java.io.File;
import java.util.Collection;

public class FacebookDialog {

    private static final String NO_APP = "The Facebook app is not installed";

    public enum ShareDialogFeature {
        SHARE_DIALOG,
        PHOTOS
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    public static class PendingCall {
        private PendingCall() {
        }
    }

    public static abstract class Builder {
        public boolean canPresent() {
            return false;
        }

        public FacebookDialog build() {
            throw new FacebookException(NO_APP);
        }
    }

    /** The post's fields are dropped, since it can never be presented. */
    public static class ShareDialogBuilder extends Builder {
        public ShareDialogBuilder(Activity activity) {
        }

        /**
         * These setters return void, where the SDK's builder setters return the builder for
         * chaining.
         */
        public void setName(String name) {
        }

        public void setLink(String link) {
        }

        public void setCaption(String caption) {
        }

        public void setPicture(String picture) {
        }

        public void setDescription(String description) {
        }
    }

    public static class PhotoShareDialogBuilder extends Builder {
        public PhotoShareDialogBuilder(Activity activity) {
        }

        public void addPhotoFiles(Collection<File> photos) {
        }
    }

    private FacebookDialog() {
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature feature) {
        return false;
    }

    /** Never reached: no builder builds a dialog. */
    public PendingCall present() {
        throw new FacebookException(NO_APP);
    }
}
