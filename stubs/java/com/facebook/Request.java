// Stand-in for the Facebook 3.x SDK's Request: the me request answers the local account, the
// friends request an empty list (the local account has no friends); with no open session both
// answer null. No network: the answer is posted to the UI thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final GraphUserCallback meCallback;
    private final GraphUserListCallback friendsCallback;

    private Request(Session session, GraphUserCallback meCallback, GraphUserListCallback friendsCallback) {
        this.session = session;
        this.meCallback = meCallback;
        this.friendsCallback = friendsCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    /**
     * Returns nothing, where the SDK's executeAsync returns a RequestAsyncTask that can be used to
     * follow or cancel the call.
     */
    public void executeAsync() {
        final boolean open = session != null && session.isOpened();
        final String id = Session.accountId;
        final String name = Session.accountName;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (meCallback != null) {
                    GraphUser me = !open ? null : new GraphUser() {
                        public String getId() {
                            return id;
                        }

                        public String getName() {
                            return name;
                        }
                    };
                    meCallback.onCompleted(me, new Response());
                } else {
                    friendsCallback.onCompleted(open ? new ArrayList<GraphUser>() : null, new Response());
                }
            }
        });
    }
}
