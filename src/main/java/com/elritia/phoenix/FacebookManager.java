/*
 * Connects the Facebook SDK to native code through a single instance created on first use. signIn
 * and autoSignIn open the active session on the UI thread. sessionCallback asks for user_friends
 * when it is missing, then startSession stores the session and chains a me request and a friends
 * request whose results are kept in fields. Invite results and profile images are buffered the
 * same way, with images fetched by a background thread from one queue into another. Native code
 * must call update repeatedly: it hands each buffered result to the native methods, clears it, and
 * starts the image thread when requests are waiting. The lifecycle methods forward to
 * UiLifecycleHelper, and isSupported reports whether that helper exists.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
 * Responsible for
 *  - providing the native code with an easy to use API
 *  - performing asynchronous requests
 *  - processing the session callback
 */
public class FacebookManager {

    /**
     * Set by getInstance on first use. The constructor calls nativeInit, so the native library
     * must already be loaded before the first getInstance call.
     */
    private static FacebookManager instance = null;

    /**
     * Receives the state changes of sessions opened by signIn and autoSignIn. An opened session
     * without user_friends only triggers a read-permission request; startSession runs only once
     * that permission is among the granted ones.
     */
    private Session.StatusCallback sessionCallback = new Session.StatusCallback(){
        public void call(Session session, SessionState state, Exception exception){
            if (session != null) {
                log("Session = " + session.toString());
            }

            if (state != null) {
                log("State = " + state.name());
            }

            if (exception != null) {
                log("Exception = " + exception.getMessage());
                exception.printStackTrace();
            }

            if (session.isOpened()) {
                // containsAll checks the required list against the granted list, so any extra
                // granted permissions make no difference.
                List<String> permissions = Arrays.asList("user_friends");
                if (session.getPermissions().containsAll(permissions)) {
                    startSession(session);
                } else {
                    Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(DCCore.getInstance().getActivity(), permissions);
                    request.setDefaultAudience(SessionDefaultAudience.EVERYONE);
                    session.requestNewReadPermissions(request);
                }
            } else if (session.isClosed()) {
                // A closed session clears mSession and the user, so isSignedIn reports false and
                // the user getters null afterwards.
                FacebookManager.this.mSession = null;
                FacebookManager.this.mCurrentUser = null;
            }

            // Reset on every callback whatever the state, so isSigningIn is false again as soon as
            // the SDK reports anything, even before startSession has stored the session.
            FacebookManager.this.mSigningIn = false;
        }
    };

    /**
     * Second step after startSession. It stores the user, passes the name and ID to native code at
     * once rather than through update, and then posts the friends request to the UI thread. A null
     * user stops the chain, so no friends list is fetched.
     */
    private Request.GraphUserCallback meCallback = new Request.GraphUserCallback() {
        public void onCompleted(GraphUser user, Response response) {
            if (user != null) {
                mCurrentUser = user;
                nativeProcessMe(mCurrentUser.getName(), mCurrentUser.getId());

                DCCore.runOnUiThread(new Runnable(){
                    public void run() {
                        Request.newMyFriendsRequest(mSession, mFriendsCallback).executeAsync();
                    }
                });
            }
        }
    };

    /**
     * Buffers the friends list for update. If update has not yet consumed an earlier list, the new
     * one is dropped instead of replacing it.
     */
    private Request.GraphUserListCallback mFriendsCallback = new Request.GraphUserListCallback() {
        public void onCompleted(List<GraphUser> users, Response response) {
            if (mFriends == null && users != null) {
                mFriends = users;
            }
        }
    };

    private static void log(String message){
    }

    /**
     * Given to UiLifecycleHelper so that its session changes are ignored; session handling goes
     * through the sessionCallback passed to openActiveSession.
     */
    private Session.StatusCallback noOpSessionCallback = new Session.StatusCallback(){
        public void call(Session session, SessionState state, Exception exception) {
        }
    };

    /**
     * Receives the outcome of share dialogs registered with trackPendingDialogCall, routed here by
     * activityResult. Success is ignored and errors are only printed.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback(){

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
        }

        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            System.out.println("FacebookDialog exception: " + error);
            System.out.println("FacebookDialog bundle: " + data);
        }
    };

    private Request.Callback screenshotCallback = new Request.Callback(){
        @Override
        public void onCompleted(Response response) {
            // now we can clean up the screen shot
            ((PhoenixActivity)DCCore.getInstance().getActivity()).clearScreenshot();
        }
    };

    /**
     * Runs when the requests dialog from invite closes. A non-null request ID means requests were
     * sent, and recipients come back under the keys to[0], to[1] and onward. The ID list is
     * buffered for update and, like the friends list, dropped if an earlier one is still waiting.
     */
    private WebDialog.OnCompleteListener inviteCallback = new WebDialog.OnCompleteListener(){
        public void onComplete(Bundle values, FacebookException error) {
            if (error == null) {
                final String requestId = values.getString("request");

                if (requestId != null) {
                    List<String> invitedFriendIds = new ArrayList<String>();
                    int i = 0;
                    String friendId = null;
                    // The do-while reads to[0] first. With to[0] and to[1] present, it then reads
                    // to[2], gets null and stops with two IDs. An empty value is skipped but does
                    // not end the loop.
                    do {
                        friendId = values.getString("to[" + i + "]");
                        if (!TextUtils.isEmpty(friendId)) {
                            invitedFriendIds.add(friendId);
                        }
                        i++;
                    } while (friendId != null);

                    if (mInvitedFriendIds == null) {
                        mInvitedFriendIds = invitedFriendIds;
                    }
                }
            }
        }
    };

    /**
     * One profile-image job: requestProfileImage creates it, the image thread fills in the bitmap
     * (left null on failure), and update hands it to native code.
     */
    private class ProfileImageRequest {
        public String userId = null;
        public Bitmap bitmap = null;
        public int requestId = -1;
        public int width = 0;
        public int height = 0;
    }

    /**
     * Body of the background image thread that update starts. It drains mRequestedImageQueue and
     * downloads each picture at the requested size. The finally block moves every polled request
     * to mPendingImageQueue, with a null bitmap if anything threw, so each request ID reaches
     * native code once.
     */
    private Runnable mImageQueueProcessor = new Runnable(){

        @Override
        public void run() {
            log("FacebookManager.mImageQueueProcessor START");
            ProfileImageRequest request = FacebookManager.this.mRequestedImageQueue.poll();
            while (request != null) {
                try {
                    log("FacebookManager.mImageQueueProcessor PROCESSING " + request.userId);
                    String fileUrl = "https://graph.facebook.com/" + request.userId + "/picture?width=" + request.width + "&height=" + request.height;
                    final URL url = new URL(fileUrl);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Asks for 4-byte ARGB_8888 pixels, the pixel layout that update copies into
                    // the buffer for native code.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap;
                    try (InputStream stream = url.openConnection().getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(stream, null, options);
                    }
                    // The reply may differ from the requested size, so the bitmap is scaled to
                    // exactly width by height; a 100x100 reply to a 64x64 request becomes 64x64. A
                    // null decode result throws here and ends in the catch, giving a null bitmap.
                    if (bitmap.getWidth() != request.width || bitmap.getHeight() != request.height) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, request.width, request.height, true);
                    }
                    request.bitmap = bitmap;
                } catch (Exception e) {
                    request.bitmap = null;
                } finally {
                    FacebookManager.this.mPendingImageQueue.offer(request);
                }
                request = FacebookManager.this.mRequestedImageQueue.poll();
            }
            log("FacebookManager.mImageQueueProcessor END");
            // Cleared on exit so that a later update starts a new thread for requests queued after
            // this loop found the queue empty.
            FacebookManager.this.mImageThread = null;
        };
    };

    /**
     * Set only when create succeeds. isSupported tests it, and the lifecycle forwarders do nothing
     * while it is null.
     */
    private UiLifecycleHelper mLifecycleHelper = null;
    /**
     * Set only by startSession once user_friends is granted, and cleared by signOut or by a closed
     * session; isSignedIn is just a null test on it.
     */
    private Session mSession = null;
    private GraphUser mCurrentUser = null;
    /**
     * These two fields carry results from SDK callbacks to update, which passes them to native
     * code and resets them to null.
     */
    private List<GraphUser> mFriends = null;
    private List<String> mInvitedFriendIds = null;
    /**
     * Concurrent queues because requestProfileImage and update run on the caller's thread while
     * the image thread polls one queue and offers to the other.
     */
    private Queue<ProfileImageRequest> mRequestedImageQueue = null;
    private Queue<ProfileImageRequest> mPendingImageQueue = null;
    /**
     * update starts a new image thread only while this is null.
     */
    private Thread mImageThread = null;
    /**
     * Request IDs run 0, 1, 2 and so on in call order and pair each request with its native
     * answer.
     */
    private int mNextRequestId = 0;
    private boolean mSigningIn = false;

    /**
     * nativeProcessMe runs from meCallback on the SDK's callback thread, while the friends, invite
     * and image methods run from update on its caller's thread.
     */
    private native void nativeInit();
    private native void nativeProcessMe(String name, String userID);
    private native void nativeProcessFriendsList(String[] name, String[] userID);
    private native void nativeProcessInviteList(String[] userID);
    private native void nativeSignedIn();
    private native void nativeProcessImageRequest(String userID, int requestID, ByteBuffer buffer, int width, int height);

    private FacebookManager() {
        mRequestedImageQueue = new ConcurrentLinkedQueue<FacebookManager.ProfileImageRequest>();
        mPendingImageQueue = new ConcurrentLinkedQueue<FacebookManager.ProfileImageRequest>();
        nativeInit();
    }

    public static FacebookManager getInstance(){
        if(instance == null){
            instance = new FacebookManager();
        }

        return instance;
    }

    /**
     * Must be forwarded from the activity's onActivityResult so the SDK can complete login and
     * dialog flows; dialog outcomes go to dialogCallback.
     */
    public void activityResult(int requestCode, int resultCode, Intent data){
        log("FacebookManager.activityResult(" + requestCode + ", " + resultCode + ")");
        if (FacebookManager.this.mLifecycleHelper != null) {
            FacebookManager.this.mLifecycleHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
        }
    }

    /**
     * Initialise the Facebook integration with the given activity and saved instance state
     * @param activity The current activity
     * @param savedInstanceState The instance state
     */
    public void create(Activity activity, Bundle savedInstanceState){
        log("FacebookManager.create(...)");
        // If the helper cannot be built, mLifecycleHelper stays null, which makes isSupported
        // false and turns off invite, sharing and the lifecycle forwarders.
        try {
            mLifecycleHelper = new UiLifecycleHelper(activity, noOpSessionCallback);
            mLifecycleHelper.onCreate(savedInstanceState);
        } catch (Exception e) {
            System.out.println("FacebookManager.create(...) " + e);
            mLifecycleHelper = null;
        }

        // Runs even when the helper failed, because autoSignIn returns early only when supported.
        autoSignIn();
    }

    /**
     * Opens the active session without showing the login UI
     */
    public void autoSignIn(){
        log("FacebookManager.autoSignIn()");
        // Returns early only when the helper exists and a session is stored or a sign-in is
        // pending. Unlike signIn, this does not set mSigningIn.
        if (isSupported() && (isSignedIn() || isSigningIn())) {
            return;
        }

        DCCore.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // false opens the session only without showing the login UI; sessionCallback takes
                // over from there.
                Session.openActiveSession(DCCore.getInstance().getActivity(), false, sessionCallback);
            }
        });
    }

    public void destroy(){
        log("FacebookManager.destroy()");
        if (mLifecycleHelper != null) {
            mLifecycleHelper.onDestroy();
        }
    }

    /**
     * The display name of the user who is currently signed in, or null if no user is signed in
     * @return The display name of the currently signed in user, provided they are signed in
     */
    public String getCurrentUserDisplayName() {
        log("FacebookManager.getCurrentUserDisplayName()");
        return mCurrentUser != null ? mCurrentUser.getName() : null;
    }

    /**
     * The ID of the user who is currently signed in, or null if no user is signed in
     * @return The Facebook Graph ID of the currently signed in user, provided they are signed in
     */
    public String getCurrentUserID() {
        log("FacebookManager.getCurrentUserID()");
        return mCurrentUser != null ? mCurrentUser.getId() : null;
    }

    /**
     * Invite friends to the game
     * @param message The message included in the request
     * @param title The title of the request dialog
     */
    public void invite(final String message, final String title) {
        log("FacebookManager.invite(" + message + ", " + title + ")");
        if (isSupported()) {
            Bundle params = new Bundle();
            params.putString("message", message);
            params.putString("title", title);

            // The builder is made on the caller's thread; only build and show run on the UI
            // thread. The result goes to inviteCallback and reaches native code on a later update.
            final WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(DCCore.getInstance().getActivity(), mSession, params);
            builder.setOnCompleteListener(FacebookManager.this.inviteCallback);
            DCCore.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    builder.build().show();
                }
            });
        }
    }

    /**
     * Checks if the Facebook native app is installed
     * @return True if the Facebook native app is installed, false otherwise
     */
    public boolean isFacebookAppAvailable(){
        // Checks the PHOTOS share feature, the same one the photo share dialog in shareScreenshot
        // relies on.
        return FacebookDialog.canPresentShareDialog(DCCore.getInstance().getActivity(), FacebookDialog.ShareDialogFeature.PHOTOS);
    }

    public boolean isSignedIn(){
        log("FacebookManager.isSignedIn()");
        // True as soon as startSession stores the session, before the me request completes, so the
        // user getters can still return null.
        return mSession != null;
    }

    public boolean isSigningIn(){
        log("FacebookManager.isSigningIn()");
        return mSigningIn;
    }

    public boolean isSupported(){
        log("FacebookManager.isSupported()");
        return FacebookManager.this.mLifecycleHelper != null;
    }

    public void pause(){
        log("FacebookManager.pause()");
        if (FacebookManager.this.mLifecycleHelper != null) {
            FacebookManager.this.mLifecycleHelper.onPause();
        }
    }

    /**
     * Returns the ID at once. The image reaches nativeProcessImageRequest with this ID on some
     * later update, after update has started the thread and the thread has finished the download.
     */
    public int requestProfileImage(String userID, int width, int height){
        log("FacebookManager.requestProfileImage(" + userID + ", " + width + ", " + height + ")");
        ProfileImageRequest request = new ProfileImageRequest();
        request.requestId = mNextRequestId;
        request.userId = userID;
        request.width = width;
        request.height = height;
        mRequestedImageQueue.offer(request);
        mNextRequestId++;
        return request.requestId;
    }

    public void resume(){
        log("FacebookManager.resume()");
        if (FacebookManager.this.mLifecycleHelper != null) {
            FacebookManager.this.mLifecycleHelper.onResume();

            // Reports an app activation to Facebook app events on each resume, and only while the
            // helper exists.
            AppEventsLogger.activateApp(DCCore.getInstance().getActivity());
        }
    }

    public void saveInstanceState(Bundle outState){
        log("FacebookManager.saveInstanceState(...)");
        if (FacebookManager.this.mLifecycleHelper != null) {
            FacebookManager.this.mLifecycleHelper.onSaveInstanceState(outState);
        }
    }

    /**
     * Share a post on Facebook, using the share dialog if it can be presented, otherwise the feed dialog.
     * @param name The name of the post
     * @param link The link of the post
     * @param caption The caption of the post
     * @param picture The picture URL of the post
     * @param description The description of the post
     */
    public void sharePost(final String name, final String link, final String caption, final String picture, final String description) {
        log("FacebookManager.sharePost(" + name + ", " + link + ", " + caption + ", " + picture + ", " + description + ")");
        if (isSupported()) {
            final Activity activity = DCCore.getInstance().getActivity();
            if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                final FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(DCCore.getInstance().getActivity());
                // Only non-null arguments are set, so a null argument leaves that field of the
                // dialog unset.
                if (name != null) {
                    builder.setName(name);
                }
                if (link != null) {
                    builder.setLink(link);
                }
                if (caption != null) {
                    builder.setCaption(caption);
                }
                if (picture != null) {
                    builder.setPicture(picture);
                }
                if (description != null) {
                    builder.setDescription(description);
                }

                DCCore.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        FacebookDialog dialog = builder.build();
                        // Tracking the pending call lets activityResult route this dialog's
                        // outcome to dialogCallback.
                        mLifecycleHelper.trackPendingDialogCall(dialog.present());
                    }
                });
            } else {
                final Bundle params = new Bundle();
                if (name != null) {
                    params.putString("name", name);
                }
                if (link != null) {
                    params.putString("link", link);
                }
                if (caption != null) {
                    params.putString("caption", caption);
                }
                if (picture != null) {
                    params.putString("picture", picture);
                }
                if (description != null) {
                    params.putString("description", description);
                }

                DCCore.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // The feed dialog uses the SDK's active session rather than mSession.
                        new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params).build().show();
                    }
                });
            }
        }
    }

    /**
     * Shares the file from PhoenixActivity.getScreenshot in the photo share dialog, so the current
     * activity must be a PhoenixActivity or the cast throws. If the dialog cannot be presented,
     * nothing is shown and no fallback is tried.
     */
    public void shareScreenshot(String message){
        log("FacebookManager.shareScreenshot(" + message + ")");
        if (isSupported()) {
            final PhoenixActivity activity = (PhoenixActivity)DCCore.getInstance().getActivity();
            DCCore.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    FacebookDialog.PhotoShareDialogBuilder builderPhoto = new FacebookDialog.PhotoShareDialogBuilder(activity);
                    Collection<File> photos = new ArrayList<File>(1);
                    photos.add(activity.getScreenshot());
                    builderPhoto.addPhotoFiles(photos);

                    if (builderPhoto.canPresent()) {
                        FacebookDialog dialog = builderPhoto.build();
                        mLifecycleHelper.trackPendingDialogCall(dialog.present());
                    }
                }
            });
        }
    }

    public void signIn() {
        log("FacebookManager.signIn()");
        if (isSupported() && (isSignedIn() || isSigningIn())) {
            return;
        }

        // Set before posting so that a second signIn made before the UI thread runs returns early;
        // sessionCallback clears it.
        FacebookManager.this.mSigningIn = true;
        DCCore.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // true lets the SDK show the login UI, unlike the call in autoSignIn.
                Session.openActiveSession(DCCore.getInstance().getActivity(), true, sessionCallback);
            }
        });
    }

    public void signOut() {
        log("FacebookManager.signOut()");
        // Posts the close when a session is stored, and also whenever the helper is missing.
        if (!isSupported() || isSignedIn()) {
            DCCore.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // mSession is cleared only when this runs, so isSignedIn() stays true until
                    // the UI thread gets to it. An earlier sign-out may have closed it already.
                    if (FacebookManager.this.mSession != null)
                        FacebookManager.this.mSession.close();
                    FacebookManager.this.mSession = null;
                }
            });
        }
    }

    /**
     * Pass the queued results of the asynchronous requests to the native code.
     */
    public void update(){
        // Each buffered result is delivered once and then set to null, so the SDK callbacks can
        // buffer the next one.
        if (FacebookManager.this.mFriends != null) {
            String[] name = new String[FacebookManager.this.mFriends.size()];
            String[] userID = new String[FacebookManager.this.mFriends.size()];
            // name[i] and userID[i] describe the same friend, keeping the two arrays parallel for
            // native code.
            for (int i = 0; i < FacebookManager.this.mFriends.size(); i++) {
                GraphUser friend = FacebookManager.this.mFriends.get(i);
                name[i] = friend.getName();
                userID[i] = friend.getId();
            }

            nativeProcessFriendsList(name, userID);
            FacebookManager.this.mFriends = null;
        }

        if (FacebookManager.this.mInvitedFriendIds != null) {
            String [] userID = new String[FacebookManager.this.mInvitedFriendIds.size()];
            FacebookManager.this.mInvitedFriendIds.toArray(userID);
            nativeProcessInviteList(userID);
            FacebookManager.this.mInvitedFriendIds = null;
        }

        // Starts the image thread only when none is running; requests queued while it runs are
        // picked up by its own loop.
        if (mImageThread == null && !mRequestedImageQueue.isEmpty()) {
            log("FacebookManager.mRequestedImageQueue STARTING on mImageQueueProcessor");
            mImageThread = new Thread(mImageQueueProcessor);
            mImageThread.start();
        }

        if (!mPendingImageQueue.isEmpty()) {
            log("FacebookManager.mPendingImageQueue START");
            ProfileImageRequest request = mPendingImageQueue.poll();
            while (request != null) {
                log("FacebookManager.mPendingImageQueue PROCESSING " + request.userId);
                Bitmap bitmap = request.bitmap;
                if (bitmap != null) {
                    // Size is the row stride times the height; a 64x64 ARGB_8888 bitmap has
                    // 256-byte rows, giving 16384 bytes. A direct buffer lets native code address
                    // the pixels without copying.
                    ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getRowBytes() * bitmap.getHeight());
                    bitmap.copyPixelsToBuffer(buffer);
                    nativeProcessImageRequest(request.userId, request.requestId, buffer, request.width, request.height);
                } else {
                    // A failed download is reported with a null buffer and zero size, so native
                    // code still learns that the request ID finished.
                    nativeProcessImageRequest(request.userId, request.requestId, null, 0, 0);
                }
                request = mPendingImageQueue.poll();
            }
            log("FacebookManager.mPendingImageQueue END");
        }
    }

    /**
     * Called only from sessionCallback once user_friends is granted. The session is stored before
     * the me request is posted, so isSignedIn turns true at once, and meCallback continues the
     * chain.
     */
    private void startSession(final Session session) {
        log("FacebookManager.startSession(...)");
        mSession = session;
        DCCore.runOnUiThread(new Runnable(){
            public void run() {
                Request.newMeRequest(session, meCallback).executeAsync();
            }
        });
    }
}
