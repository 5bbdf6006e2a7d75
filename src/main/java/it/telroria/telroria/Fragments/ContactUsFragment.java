/*
 * Lets the user compose a message from four text fields and hand it to whatever email app the
 * device offers, and shows a banner ad under the form. The click listener reads the fields only at
 * the moment of the tap, so the values sent are whatever is typed by then.
 */
package it.telroria.telroria.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import it.telroria.telroria.R;

public class ContactUsFragment extends Fragment {

    EditText customerName, customerAddress, subjectMail, contentMail;
    Button sendMail;
    Context context;
    AdView mAdView;

    public ContactUsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact_us, container, false);

        // The application context is kept so the toast in the click listener does not depend on
        // the activity.
        context = getActivity().getApplicationContext();
        customerName = (EditText)v.findViewById(R.id.edit_text_customer_name);
        customerAddress = (EditText)v.findViewById(R.id.edit_text_customer_email_address);
        subjectMail = (EditText)v.findViewById(R.id.edit_text_subject_mail);
        contentMail = (EditText)v.findViewById(R.id.edit_text_content_mail);
        sendMail = (Button)v.findViewById(R.id.button_send_mail);

        sendMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that declare they can send
                // email.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"social@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, subjectMail.getText().toString());
                // The body is the typed message, a blank line, a "--" separator, then a "Send
                // from:" line followed by the name with the sender's address in parentheses right
                // after it, with no space between.
                i.putExtra(Intent.EXTRA_TEXT, contentMail.getText().toString() + "\n\n" +
                        "--\n" +
                        "Send from: \n" + customerName.getText().toString() + "(" +
                        customerAddress.getText().toString()+")");
                try {
                    startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The ad request is built and loaded each time the view is created.
        mAdView = (AdView) v.findViewById(R.id.adViewContactUs);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        return v;
    }


}
