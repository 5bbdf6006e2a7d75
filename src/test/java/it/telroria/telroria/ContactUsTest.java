/*
 * Drives MainActivity under Robolectric through the contact form: fillAndSend opens the form from
 * the menu, fills its four fields and presses send. One test checks the mail intent wrapped in a
 * chooser and that Back returns to the news list. The other makes activity resolution strict, so
 * that no app handles the mail, and expects a toast instead.
 */
package it.telroria.telroria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.telroria.telroria.Activities.MainActivity;
import it.telroria.telroria.Fragments.ContactUsFragment;
import it.telroria.telroria.Fragments.NewsFragment;

@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {

    private MainActivity activity;

    private void fillAndSend() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_contact_us));
        // The fragment transaction that the menu click starts is committed asynchronously, and
        // idling the main looper runs it before the container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ContactUsFragment);
        ((EditText) activity.findViewById(R.id.edit_text_customer_name)).setText("Anna");
        ((EditText) activity.findViewById(R.id.edit_text_customer_email_address)).setText("anna@mail.example");
        ((EditText) activity.findViewById(R.id.edit_text_subject_mail)).setText("Ciao");
        ((EditText) activity.findViewById(R.id.edit_text_content_mail)).setText("Un saluto");
        activity.findViewById(R.id.button_send_mail).performClick();
    }

    @Test
    public void sendHandsTheFormToAMailChooser() {
        fillAndSend();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"social@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Ciao", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the message, a blank line and a "--" separator, then the sender's name with
        // the address in brackets.
        assertEquals("Un saluto\n\n--\nSend from: \nAnna(anna@mail.example)", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Back pops the contact fragment that the menu click put on the back stack.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NewsFragment);
    }

    @Test
    public void noMailAppShowsToast() {
        // With checkActivities on, starting an intent that no activity resolves fails, which is
        // how a missing mail client is simulated. It must be set before fillAndSend presses send.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        fillAndSend();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }
}
