package it.telroria.telroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obvezo.pushnotifications.OAuthRequestParams;
import com.obvezo.pushnotifications.PushNotifications;
import com.obvezo.pushnotifications.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import it.telroria.telroria.Activities.FullArticleActivity;
import it.telroria.telroria.Activities.MainActivity;
import it.telroria.telroria.Utility.Utility;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A one-element array lets the anonymous handler store the outcome; null means no callback has
     * come yet.
     */
    private final String[] result = new String[1];

    private void register(RestClient client, String url) throws Exception {
        client.register(url, "token-1", "token-0", new RestClient.RegisterHandler() {
            @Override
            public void onRegistered() {
                result[0] = "registered";
            }

            @Override
            public void onRegisterFailed(String message) {
                result[0] = "failed: " + message;
            }
        });
        // idleUntil both idles the main looper and sleeps, so a callback is seen whichever thread
        // it starts from.
        idleUntil(() -> result[0] != null);
    }

    @Test
    public void registersAtStartOnce() throws Exception {
        // This instance is separate from the one that MainActivity makes, yet it sees the token
        // that the activity's registration stores.
        PushNotifications push = new PushNotifications(app, Utility.GCM_SENDER_ID);
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> push.getToken() != null);
        String token = push.getToken();
        // The test expects the token to begin with the sender id.
        assertTrue(token.startsWith(Utility.GCM_SENDER_ID));
        assertFalse(push.isExpired());
        assertTrue(server.tokens().contains(token));

        // A second launch must not register again. Idling, a real sleep and idling again give any
        // background work time, and the token stays the same.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(token, push.getToken());
        assertTrue(server.tokens().contains(token));
    }

    @Test
    public void signedRegistration() throws Exception {
        PushNotifications push = new PushNotifications(app, Utility.GCM_SENDER_ID, "key", "secret");
        push.refreshToken(Utility.PUSH_REGISTER_URL);
        idleUntil(() -> push.getToken() != null);
        assertTrue(server.tokens().contains(push.getToken()));

        // With the right key but a wrong secret, the failure message is the server's refusal text.
        register(new RestClient(app, "Android", "key", "wrong"), Utility.PUSH_REGISTER_URL);
        assertEquals("failed: Invalid signature.", result[0]);
    }

    @Test
    public void failedMessagingRegistrationSendsNothingAndStaysExpired() throws Exception {
        // With no active network the messaging registration fails, so nothing is logged under
        // RestClient's tag and the registration stays expired.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PushNotifications push = new PushNotifications(app, Utility.GCM_SENDER_ID);
        push.refreshToken(Utility.PUSH_REGISTER_URL);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag(RestClient.class.toString()).isEmpty());
        assertTrue(push.isExpired());
    }

    @Test
    public void failureBodyThatIsNotJsonGivesTransportMessage() throws Exception {
        register(new RestClient(app, "Android"), Utility.BLOG_URL + "nothing/");
        assertEquals("failed: status code: 404, reason phrase: Not Found", result[0]);
    }

    private Intent message(String id, String type) {
        // Imitates a message in the form GCM delivers: the c2dm RECEIVE action with the app's
        // package as category. Without message_type it is an ordinary message.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra(PushNotifications.ID, id).putExtra(PushNotifications.TITLE, "Novità");
        return type == null ? intent : intent.putExtra("message_type", type);
    }

    @Test
    public void messageBecomesNotificationOpeningTheArticle() throws Exception {
        app.sendBroadcast(message("2", null));
        app.sendBroadcast(message("3", null));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification's id is the article id, so the two messages give two notifications,
        // and the one for post 2 carries id 2 in its intent.
        assertEquals(2, shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent().getIntExtra(PushNotifications.ID, 0));
        Notification notification = shadowOf(notifications).getNotification(3);
        assertNotNull(notification);
        // The message title becomes the notification text, and the app name becomes its title.
        assertEquals("Novità", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Telroria", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FullArticleActivity.class.getName(), open.getComponent().getClassName());

        assertTrue(page(openArticle(open)).contains("<h1>Le novit&agrave; di dicembre</h1>"));
    }

    @Test
    public void badIdOrErrorTypeShowsNothing() {
        // An id that isn't a number, and the send_error and deleted_messages types, each post
        // nothing.
        app.sendBroadcast(message("x", null));
        app.sendBroadcast(message("5", "send_error"));
        app.sendBroadcast(message("6", "deleted_messages"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void signatureFollowsOAuthHmacSha1() {
        OAuthRequestParams params = new OAuthRequestParams();
        params.put("os", "Android");
        params.put("token", "a b*~");
        params.put("oauth_consumer_key", "key");
        params.put("oauth_nonce", "123");
        params.put("oauth_timestamp", "1700000000");
        params.put("oauth_signature_method", "HMAC-SHA1");
        // The mixed-case host, the query string and the space, * and ~ in the token and the secret
        // all go into the signature base string. A change in how any of them is normalised or
        // percent-encoded changes this expected value.
        assertEquals("dG+6YquupAXh1k7u7zM1fEVek80=", params.getSignature("POST", "HTTP://WWW.NewsBlog.example/api/push/register/?x=1", "s e*c~"));
    }

    @Test
    public void expiresWithoutTokenOnVersionChangeAndAfterExpiry() {
        PushNotifications push = new PushNotifications(app, Utility.GCM_SENDER_ID);
        // A fresh install has nothing stored, so it counts as expired.
        assertTrue(push.isExpired());
        // A stored version of 1 with an expiry a minute ahead counts as current. Changing the
        // stored version to 2, or moving the expiry into the past, each makes it expired again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("appVersion", 1)
                .putLong("onServerExpirationTimeMs", System.currentTimeMillis() + 60000).commit();
        assertFalse(push.isExpired());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("appVersion", 2).commit();
        assertTrue(push.isExpired());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("appVersion", 1)
                .putLong("onServerExpirationTimeMs", System.currentTimeMillis() - 1).commit();
        assertTrue(push.isExpired());
    }
}
