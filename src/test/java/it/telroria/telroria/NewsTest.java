package it.telroria.telroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import it.telroria.telroria.Activities.FullArticleActivity;
import it.telroria.telroria.Activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends ServerTest {

    private MainActivity activity;
    private RecyclerView list;

    private void start(int rows) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        // Both counts are awaited because the adapter can hold the rows before a layout pass has
        // made their views, and findViewHolderForAdapterPosition finds only laid-out rows.
        idleUntil(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
    }

    private void clickRow(int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private String text(int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void newsListShowsFirstPageWithFooter() throws Exception {
        start(3);
        assertEquals("Le novità di dicembre", text(0, R.id.titolo));
        assertEquals("Una guida & due consigli", text(1, R.id.titolo));
        // The month name depends on the locale, so only the shape is matched; the first argument
        // shows the actual text on failure.
        assertTrue(text(0, R.id.data), text(0, R.id.data).matches("10 \\S+ 2026 - from Marco"));
        assertEquals("Load more", text(2, R.id.button_footer));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar_news).getVisibility());
    }

    @Test
    public void loadMoreAppendsUntilNoMorePostsAndRefreshStartsOver() throws Exception {
        start(3);
        // Row 2 is the footer. The next page adds one post, so the list grows to 4 rows: three
        // posts and the footer.
        clickRow(2);
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Benvenuti su Telroria", text(2, R.id.titolo));

        // Row 3 is now the footer. With no posts left a toast appears and the count drops to 3, so
        // the footer has gone.
        clickRow(3);
        idleUntil(() -> "No more posts".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, list.getAdapter().getItemCount());

        // A refresh reloads the first page, with the footer back.
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        // The list is hidden as soon as the refresh starts, before the reload ends.
        assertEquals(View.GONE, list.getVisibility());
        idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
        assertEquals("Le novità di dicembre", text(0, R.id.titolo));
        assertEquals("Load more", text(2, R.id.button_footer));
    }

    @Test
    public void networkErrorShowsToastAndViews() throws Exception {
        server.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> "Network error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar_news).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_recycler_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewNews).getVisibility());

        // A result that comes after the screen is left is dropped.
        holdingFetches(() -> Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapOpensFullArticle() throws Exception {
        start(3);
        clickRow(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullArticleActivity.class.getName(), intent.getComponent().getClassName());
        // The top row is the post with id 3.
        assertEquals(3, intent.getIntExtra("article_id", -1));
        // The tap is also reported to the tracker, read here from the first log line under the
        // Tracker tag.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("Articolo aperti"));

        String page = page(openArticle(intent));
        // The article screen builds its page as HTML, with accented letters written as entities.
        assertTrue(page.contains("<h1>Le novit&agrave; di dicembre</h1>"));
        assertTrue(page.contains("<img src=\"http://www.newsblog.example/wp-content/uploads/telroria.png\" />"));
        assertTrue(page.contains("<p>Tutte le novit&agrave; del mese.</p>"));
        assertTrue(page.contains("href=\"http://www.newsblog.example/2026/12/10/novita/\""));
    }

    @Test
    public void shareCarriesTitleAndLink() throws Exception {
        openArticle(new Intent(RuntimeEnvironment.getApplication(), FullArticleActivity.class).putExtra("article_id", 2));
        // ShareActionProvider keeps its intent in the package-private ActivityChooserModel.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        Method getIntent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        // get returns the model for the default share history file, and getIntent gives the intent
        // that the share action was given.
        Intent share = (Intent) getIntent.invoke(get.invoke(null, RuntimeEnvironment.getApplication(),
                ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The title keeps its &amp; entity in the shared text, followed by a comma and the post's
        // link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "Una guida &amp; due consigli, http://www.newsblog.example/2026/11/20/guida/"));
    }

    @Test
    public void unknownOrBrokenArticleBuildsEmptyPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullArticleActivity.class).putExtra("article_id", 99);
        assertTrue(page(openArticle(intent)).contains("<h1>null</h1>"));

        // A reply that breaks off in its body.
        server.stop();
        // A raw socket on the same port serves one connection. It reads the request headers up to
        // the blank line, then sends a chunked reply that announces a 0x40-byte chunk but writes
        // only the start of the JSON before closing.
        try (ServerSocket socket = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = socket.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!request.readLine().isEmpty()) {
                    }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n{\"post\":".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            // The broken-off reply also ends in a page titled null.
            assertTrue(page(openArticle(intent.putExtra("article_id", 3))).contains("<h1>null</h1>"));
        }
    }
}
