package it.telroria.telroria;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import blog.BlogServer;
import it.telroria.telroria.Activities.FullArticleActivity;

/** Runs the blog stand-in on port 80, where the hosts file sends the app's blog address, two posts a page. */
public abstract class ServerTest {

    protected BlogServer server;

    @Before
    public void startServer() throws Exception {
        server = new BlogServer(80, 2, "key", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: AsyncTask and loopj work on real threads, and
     * a layout waits for the next frame. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    /** Runs start with the AsyncTask work it begins held back, then runs that work. */
    protected static void holdingFetches(Runnable start) {
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        start.run();
        ShadowPausedAsyncTask.reset();
        fetches.forEach(Runnable::run);
    }

    protected static FullArticleActivity openArticle(Intent intent) throws Exception {
        // The fetch is held back until the first frame has built the action bar's share action,
        // as it is on a device, where the network is slower than a frame.
        FullArticleActivity[] opened = new FullArticleActivity[1];
        holdingFetches(() -> {
            opened[0] = Robolectric.buildActivity(FullArticleActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        });
        FullArticleActivity article = opened[0];
        idleUntil(() -> article.findViewById(R.id.progress_bar_full_article).getVisibility() == View.GONE);
        return article;
    }

    protected static String page(FullArticleActivity article) {
        return shadowOf((WebView) article.findViewById(R.id.webViewContent)).getLastLoadDataWithBaseURL().data;
    }
}
