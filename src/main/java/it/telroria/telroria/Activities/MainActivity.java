/*
 * Builds the launcher screen: on a first creation it puts a NewsFragment into the container, and
 * on every creation it asks PushNotifications whether the push registration has expired and, if
 * so, refreshes it at the register URL. The menu's contact item swaps the container to a
 * ContactUsFragment on the back stack, so Back returns to the news list.
 */
package it.telroria.telroria.Activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.obvezo.pushnotifications.PushNotifications;

import it.telroria.telroria.Fragments.ContactUsFragment;
import it.telroria.telroria.Fragments.NewsFragment;
import it.telroria.telroria.R;
import it.telroria.telroria.Utility.Utility;

/**
 * Launcher activity: shows the news list, registers for push notifications and opens the contact
 * form from its menu.
 */
public class MainActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start: after a recreation the fragment manager restores the fragment
        // that was in the container, and adding another would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new NewsFragment())
                    .commit();
        }

        PushNotifications pushNotifications = new PushNotifications(this, Utility.GCM_SENDER_ID);
        if (pushNotifications.isExpired()) {
            pushNotifications.refreshToken(Utility.PUSH_REGISTER_URL);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_contact_us) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new ContactUsFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
