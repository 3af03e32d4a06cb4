/*
 * Dialog that shows a list of options chosen by an integer type: type 0 offers ways to tell a
 * friend, and type 1 offers feedback or a store rating. The constructor sets the layout, onCreate
 * fills the title and the list adapter, and item clicks start activities through the host
 * activity. A tweet started from type 0 uses request code 14, which onActivityResult matches to
 * show a thank-you toast.
 */
package com.calberia.walletini.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.logic.DialogListBaseAdapter;
import com.calberia.walletini.views.SendFeedback;
import com.calberia.walletini.views.Tweet;

public class WalletiniListDialog extends Dialog {
    private Context context;
    private int dialogType;
    /**
     * Host that starts every activity launched from the list, so results are delivered to it.
     */
    private Activity activity;

    public WalletiniListDialog(Context context, int type, Activity activity) {
        super(context, R.style.CustomDialog);
        dialogType = type;
        this.activity = activity;
        this.context = context;

        // Set here, before onCreate, so the ListView and title view already exist when onCreate
        // looks them up.
        setContentView(R.layout.dialog_list_custom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView lv = (ListView) findViewById(R.id.list);

        // Types other than 0 and 1 leave an empty list with no click handling.
        switch (dialogType) {
        // tell a friend
        case 0:
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.tell_a_friend);

            // The adapter pairs each option label with the image at the same index in the second
            // array.
            DialogListBaseAdapter dialogListTellAFriend = new DialogListBaseAdapter(
                    Walletini.getAppContext(), Walletini.getAppContext().getResources()
                            .getStringArray(R.array.tell_a_friend_options),
                    Walletini.getAppContext().getResources()
                            .getStringArray(R.array.tell_a_friend_images));
            lv.setAdapter(dialogListTellAFriend);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int i, long l) {
                    // Item positions follow the order of the tell_a_friend_options array.
                    switch (i) {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // The intent goes through a chooser so the user picks the sending app; the
                        // dialog stays open after each of the first three options.
                        intent.setType("plain/text");
                        intent.putExtra(Intent.EXTRA_SUBJECT, Walletini.getAppContext()
                                .getResources().getString(R.string.email_subject_tell_a_friend));
                        intent.putExtra(Intent.EXTRA_TEXT, Walletini.getAppContext()
                                .getResources()
                                .getString(R.string.email_message_tell_a_friend));

                        activity.startActivity(Intent.createChooser(intent, Walletini
                                .getAppContext().getResources().getString(R.string.send_email)));
                        break;

                    case 1:
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);

                        sendIntent.putExtra("sms_body", Walletini.getAppContext().getResources()
                                .getString(R.string.sms_text));

                        // This type string asks the system messaging app to open a message
                        // prefilled with sms_body.
                        sendIntent.setType("vnd.android-dir/mms-sms");
                        activity.startActivity(sendIntent);
                        break;

                    case 2:
                        Intent tweetIntent = new Intent(activity, Tweet.class);
                        // Request code 14 is the value onActivityResult checks for.
                        activity.startActivityForResult(tweetIntent,
                                14);
                        break;

                    // Position 3 does nothing and keeps the dialog open, while any later position
                    // closes it.
                    case 3:
                        break;
                    default:
                        cancel();
                    }
                }
            });

            break;
        // rate the app
        case 1:
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.rate_walletini);

            DialogListBaseAdapter dialogListRateWalletini = new DialogListBaseAdapter(
                    Walletini.getAppContext(), Walletini.getAppContext().getResources()
                            .getStringArray(R.array.rate_walletini_options),
                    Walletini.getAppContext().getResources()
                            .getStringArray(R.array.rate_walletini_images));
            lv.setAdapter(dialogListRateWalletini);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int i, long l) {
                    switch (i) {
                    case 0:
                        // Opens the feedback screen and then closes this dialog.
                        Intent sendFeedback = new Intent(activity, SendFeedback.class);
                        activity.startActivity(sendFeedback);
                        cancel();
                        break;

                    case 1:
                        // The market scheme opens the store page for this app's package name. If
                        // no app handles it, a toast appears instead, and the dialog closes either
                        // way.
                        Uri uri = Uri.parse("market://details?id="
                                + Walletini.getAppContext().getPackageName());
                        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            activity.startActivity(myAppLinkToMarket);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, R.string.missing_play_store, Toast.LENGTH_LONG).show();
                        }
                        cancel();
                        break;
                    default:
                        cancel();
                    }
                }
            });
            break;
        }
    }

    /**
     * Shows a thank-you toast only when request code 14 comes back with RESULT_OK; any other
     * result is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 14) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(context, R.string.tweet_posted_thanks, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
