/*
 * Tests that FacebookManager, driven on the GL thread through GameHarness, reports sign-in, the
 * friends list, profile-image failures and invite lists to the engine as text lines, and that
 * sharing, inviting and signing out report nothing. Each test sets a local account on Session
 * before start(), drains the start lines with engine(), then acts and compares only the lines that
 * begin with "FacebookManager.". Callbacks the manager keeps in private fields are read by
 * reflection and called directly, so the friends and invite paths run without a network.
 */
package com.elritia.phoenix;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FacebookJobTest extends GameHarness {
    /**
     * Keeps only FacebookManager lines, so lines from audio, core updates or other modules in the
     * same frame don't break the exact list comparisons.
     */
    private static List<String> facebookLines(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("FacebookManager.")).collect(Collectors.toList());
    }

    @Test
    public void signInSendsMeAndFriendsAndProfileImageFailuresToEngine() throws Exception {
        Session.setLocalAccount("fb42", "Fay Book");
        start();
        FacebookManager facebook = FacebookManager.getInstance();
        engine();

        // Signing in twice in one run must still give a single "me" line, and the friends list
        // arrives only on the following frame.
        gl.run(() -> {
            facebook.signIn();
            facebook.signIn();
        });
        assertTrue(facebook.isSignedIn());
        assertEquals(List.of("FacebookManager.nativeProcessMe Fay Book fb42"), facebookLines(engine()));
        gl.frame();
        assertEquals(List.of("FacebookManager.nativeProcessFriendsList [] []"), facebookLines(engine()));

        int[] ids = new int[2];
        List<String> images;
        // The image host is pointed at a closed port of this machine, so each fetch fails here
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket at once leaves that port
        // closed, so connections made through the proxy below are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Pointing the HTTPS proxy at the closed port makes every image fetch fail quickly without
        // leaving the machine; the finally block clears both properties so later tests run without
        // the proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        try {
            gl.run(() -> {
                ids[0] = facebook.requestProfileImage("fb42", 64, 64);
                ids[1] = facebook.requestProfileImage("fb7", 32, 32);
            });
            // Fetches run in the background, so frames are drawn until the second request's line
            // appears; both failure lines come in request order with null data and two zeros.
            images = facebookLines(frameUntil("FacebookManager.nativeProcessImageRequest fb7"));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // After a fresh start the two requests get ids 0 and 1, and each failure line carries its
        // own id after the user id.
        assertEquals(0, ids[0]);
        assertEquals(1, ids[1]);
        assertEquals(List.of("FacebookManager.nativeProcessImageRequest fb42 0 null 0 0",
                "FacebookManager.nativeProcessImageRequest fb7 1 null 0 0"), images);

        // Invite, post sharing and screenshot sharing send no line to the engine, and a second
        // sign-out must leave the user name and id null like the first.
        gl.run(() -> {
            facebook.invite("Play with me", "Hockey");
            facebook.sharePost("Goal", "http://example.com", null, null, "Top corner");
            facebook.shareScreenshot("Look");
            facebook.signOut();
            facebook.signOut();
        });
        gl.frame();
        assertFalse(facebook.isSignedIn());
        assertNull(facebook.getCurrentUserDisplayName());
        assertNull(facebook.getCurrentUserID());
        assertEquals(List.of(), facebookLines(engine()));
    }

    /**
     * Builds a dialog result shaped as the invite callback reads it: the request id under
     * "request" and each recipient under "to[0]", "to[1]" and so on.
     */
    private static Bundle invite(String request, String... to) {
        Bundle values = new Bundle();
        values.putString("request", request);
        for (int i = 0; i < to.length; i++)
            values.putString("to[" + i + "]", to[i]);
        return values;
    }

    /**
     * Gives a GraphUser whose getId and getName return the given strings, enough for the friends
     * callback to build its name and id lists.
     */
    private static GraphUser user(String id, String name) {
        return new GraphUser() {
            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        };
    }

    @Test
    public void friendsAndInvitesReachEngineOncePerUpdateAndLaterOnesAreDroppedUntilThen() throws Exception {
        Session.setLocalAccount("fb43", "Fay Book");
        start();
        FacebookManager facebook = FacebookManager.getInstance();
        // get climbs superclasses, so these private callback fields are found wherever in the
        // class chain they are declared.
        Request.GraphUserListCallback friends = (Request.GraphUserListCallback) get(facebook, "mFriendsCallback");
        WebDialog.OnCompleteListener invites = (WebDialog.OnCompleteListener) get(facebook, "inviteCallback");
        engine();

        // Two friend lists and two invite results arrive before one frame; only the first of each
        // reaches the engine, and the empty recipient in r1 is dropped, giving [u1, u3].
        friends.onCompleted(List.of(user("f1", "Ann"), user("f2", "Bob")), null);
        friends.onCompleted(List.of(user("f3", "Cat")), null);
        invites.onComplete(invite("r1", "u1", "", "u3"), null);
        invites.onComplete(invite("r2", "u9"), null);
        gl.frame();
        assertEquals(List.of("FacebookManager.nativeProcessFriendsList [Ann, Bob] [f1, f2]",
                "FacebookManager.nativeProcessInviteList [u1, u3]"), facebookLines(engine()));

        // A result with no request id and one carrying an error are both ignored; r4, sent after
        // the next frame, is accepted, so earlier drops last only until an update.
        invites.onComplete(invite(null, "u5"), null);
        invites.onComplete(invite("r3", "u6"), new FacebookException("cancelled"));
        gl.frame();
        invites.onComplete(invite("r4", "u4"), null);
        gl.frame();
        assertEquals(List.of("FacebookManager.nativeProcessInviteList [u4]"), facebookLines(engine()));
    }
}
