package it.telroria.telroria;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;

import blog.BlogServer;
import it.telroria.telroria.Activities.MainActivity;

/**
 * The app's start here: launches MainActivity against the blog stand-in (the one already running
 * on port 80, or a new one) and prints the news list it shows. Run with mvn -q test -Dtest=Launch;
 * its name matches none of the default test run's patterns.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        BlogServer server = null;
        try {
            server = new BlogServer(80, 10, null, null);
        } catch (BindException alreadyRunning) {
            System.out.println("Using the blog stand-in already on port 80");
        }
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
            ServerTest.idleUntil(() -> list.getChildCount() > 1);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = (TextView) list.getChildAt(i).findViewById(R.id.titolo);
                TextView date = (TextView) list.getChildAt(i).findViewById(R.id.data);
                System.out.println(title == null ? "[Load more]" : title.getText() + "\n    " + date.getText());
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
