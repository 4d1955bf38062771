/*
 * Drives the Facebook requests: login and logout with the account getters, posts and invitations
 * as SNSManager records them, friends and scores through a linked Gaia account, and the saved
 * profile picture.
 */
package com.valtavik.eve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelnera.facebook.SNSManager;

import org.junit.Test;
import org.libsdl.app.SDLActivity;

import java.io.File;


public class FacebookTest extends AppCase {
	@Test
	public void loginAnswersCallback40AndFillsTheAccount() {
		// Logging out first makes the status start at "0" whatever the earlier state.
		call("52|");
		assertEquals("0", call("43|"));
		call("10|40|logged");
		// Login answers at once with an empty string; the result comes later as the native call
		// "40|logged".
		assertEquals("", call("40|"));
		awaitNative("40|logged");
		assertEquals("1", call("43|"));
		assertEquals(SNSManager.ACCOUNT_ID, call("50|"));
		assertEquals(SNSManager.ACCOUNT_NAME, call("48|"));
		assertEquals("https://graph.facebook.com/" + SNSManager.ACCOUNT_ID + "/picture", call("51|"));
		// The invitable friends list fills after login through a separate details answer, so the
		// test waits for it.
		await(() -> !activity.invitableFriendsList().isEmpty());
		assertEquals("", call("52|"));
		assertEquals("0", call("43|"));
		assertEquals("", call("50|"));
	}

	@Test
	public void loginStatusWithoutNetworkIsMinus1007() {
		networkOff();
		assertEquals("-1007", call("43|"));
	}

	@Test
	public void postAndInvitationReachFacebookWithTheirValues() {
		call("40|");
		// The first field is not posted; the title "Slopes" takes its place.
		call("41|ignored|caption|desc|http://example.com|http://example.com/t.png");
		assertEquals("Slopes|caption|desc|http://example.com|http://example.com/t.png", SNSManager.posts.get(SNSManager.posts.size() - 1));
		call("46|100000000000002|Join me");
		assertEquals("100000000000002|Join me", SNSManager.invitations.get(SNSManager.invitations.size() - 1));
		SNSManager.getInstance().getUserDetails(SNSManager.ACCOUNT_ID);
		// Once invited, a friend drops out of the invitable list on the next details fetch.
		assertTrue(!activity.invitableFriendsList().contains("100000000000002"));
	}

	@Test
	public void linkedAccountAnswersFacebookFriendsScoresAndRank() {
		String friend = account("fb2");
		call("16|300|fb-lb|1");
		String me = account("fb1");
		call("16|500|fb-lb|1");
		call("19|" + friend);
		call("40|");
		assertEquals("1", call("47|fb1"));
		assertEquals("1", call("59|fb1|" + SDLActivity.getSessionKey()));
		assertEquals(friend, call("42|10"));
		assertEquals(friend, call("45|10"));
		// Scores are listed highest first as "account:score", so 500 comes before 300.
		assertEquals(me + ":500," + friend + ":300", call("49|fb-lb"));
		assertEquals("1", call("44|fb-lb"));
		call("24|fb2");
		// Logging in as fb2 changes the session key; fb2 was never linked through request 47, and
		// request 59 answers 0.
		assertEquals("0", call("59|fb2|" + SDLActivity.getSessionKey()));
	}

	@Test
	public void profilePictureIsSavedAs64By64PngAndAnswersItsCallback() {
		// The picture is fetched from the Gaia server by swapping "/v6/" in gaia.url for the
		// file's path.
		assertEquals("0", call("54|" + System.getProperty("gaia.url").replace("/v6/", "/files/picture.png") + "|me.png"));
		awaitNative("54|me.png");
		Bitmap picture = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "me.png").getPath());
		assertEquals(64, picture.getWidth());
		// The saved PNG is 64 by 64 pixels.
		assertEquals(64, picture.getHeight());
	}
}
