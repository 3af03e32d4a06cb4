/*
 * Dialog built from one shared layout whose title, text, subtext, illustration and buttons
 * onCreate fills in according to the integer type passed to the constructor. Most types show fixed
 * strings with a single dismiss button. Type 2 adds an illustration and a second button that
 * closes this dialog and opens a type 9 dialog. Types 11 and 12 format their text from the params
 * map. Every button whose listener is this dialog just dismisses it, and unknown types keep the
 * layout's default content.
 */
package com.calberia.walletini.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.views.TextActivity;

import java.util.Map;

/**
 * Custom dialog for displaying messages and coachmarks
 */
public class WalletiniCustomDialog extends Dialog implements android.view.View.OnClickListener {
    /**
     * Host activity, passed on when this dialog opens the follow-up type 9 dialog.
     */
    private Activity activity;
    /**
     * Selects the content set up in onCreate; the handled values are 2 and 4 through 15.
     */
    private int dialogType;
    private Context ctx;
    /**
     * Set only by the four-argument constructor. Types 11 and 12 read "numberOfTickets", "sender"
     * and "event" from it.
     */
    private Map<String, String> params;
    private Button learnMore;
    /**
     * Suffix passed into the formatted text of types 11 and 12; it is cleared when exactly one
     * ticket is involved.
     */
    private String plural = "s";

    public WalletiniCustomDialog(Context context, int type, Activity activity) {
        super(context, R.style.CustomDialog);

        this.activity = activity;
        this.dialogType = type;
        ctx = context;
    }

    /**
     * Needed for types 11 and 12, which read their values from params; the three-argument
     * constructor leaves params null.
     */
    public WalletiniCustomDialog(Context context, int type, Activity activity, Map<String, String> params) {
        super(context, R.style.CustomDialog);

        this.activity = activity;
        this.dialogType = type;
        ctx = context;

        this.params = params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_coachmark_and_help);

        // Kept in a field because type 2 changes its text, visibility and click behaviour below.
        learnMore = (Button) findViewById(R.id.tellMeMore);

        // Each case fills the same layout. A case that calls showSingleGotItButton hides the
        // two-button row and shows a single dismiss button in its place.
        switch (dialogType) {
        // The following cases are coach marks, not help
        case 2:
            ((WalletiniTextView) findViewById(R.id.title)).setText(R.string.transfer_tickets_to_anyone);
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.what_is_a_transfer);
            ((WalletiniTextView) findViewById(R.id.subtext)).setVisibility(View.GONE);

            ImageView illustration = (ImageView) findViewById(R.id.illustration);
            illustration.setImageResource(R.drawable.illustration_transfer);
            illustration.setVisibility(View.VISIBLE);

            // Type 2 keeps the two-button row: this red button dismisses the dialog, while
            // learnMore leads on to the transfer help.
            Button gotIt = (Button) findViewById(R.id.redButton);
            gotIt.setText(R.string.button_got_it_thanks);
            gotIt.setOnClickListener(this);

            learnMore.setText(R.string.how_do_i_transfer);
            learnMore.setVisibility(View.VISIBLE);
            learnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first makes the new dialog replace this one rather than stack on
                    // top of it.
                    dismiss();

                    // opens the "how to transfer" help dialog
                    WalletiniCustomDialog sampleDialog = new WalletiniCustomDialog(
                            ctx, 9,
                            activity);
                    sampleDialog.show();
                }
            });
            break;
        case 4:
            ((WalletiniTextView) findViewById(R.id.title)).setText(R.string.help_select_tickets_title);
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.help_select_tickets_text);
            ((WalletiniTextView) findViewById(R.id.subtext)).setText(R.string.help_select_tickets_subtext);
            showSingleGotItButton();
            break;
        case 5:
            ((WalletiniTextView) findViewById(R.id.title)).setText(R.string.help_select_to_who_title);
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.help_select_to_who_text);
            ((WalletiniTextView) findViewById(R.id.subtext)).setText(R.string.help_select_to_who_subtext);
            showSingleGotItButton();
            break;
        case 6:
            ((WalletiniTextView) findViewById(R.id.title)).setText(R.string.help_payment_title);
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.help_payment_text);
            ((WalletiniTextView) findViewById(R.id.subtext)).setText(R.string.help_payment_subtext);
            showSingleGotItButton();
            break;
        case 7:
            ((WalletiniTextView) findViewById(R.id.title)).setText(R.string.help_bank_info_title);
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.help_bank_info_text);
            ((WalletiniTextView) findViewById(R.id.subtext)).setText(R.string.help_bank_info_subtext);
            showSingleGotItButton();
            break;
        case 8:
            ((WalletiniTextView) findViewById(R.id.title)).setText(R.string.help_barcode_title);
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.help_barcode_text);
            ((WalletiniTextView) findViewById(R.id.subtext)).setText(R.string.help_barcode_subtext);
            showSingleGotItButton();
            break;
        case 9:
            ((WalletiniTextView) findViewById(R.id.title)).setText(R.string.how_do_i_transfer);
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.how_to_transfer);
            ((WalletiniTextView) findViewById(R.id.subtext)).setVisibility(View.GONE);

            showSingleGotItButton();

            break;
        case 10:
            ((WalletiniTextView) findViewById(R.id.title)).setText(R.string.help_add_email_title);
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.help_add_email_text);
            ((WalletiniTextView) findViewById(R.id.subtext)).setText(R.string.help_add_email_subtext);
            showSingleGotItButton();
            break;

        // These are the actual dialogs (not coach marks)
        case 11:
            ((WalletiniTextView) findViewById(R.id.title)).setText(R.string.accept_free_title);
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.accept_free_text);
            ((WalletiniTextView) findViewById(R.id.subtext)).setText(R.string.accept_free_subtext);

            // The text set just above is replaced here by the formatted string.
            WalletiniTextView textFreeTransfer = (WalletiniTextView) findViewById(R.id.text);
            String textStringFree = Walletini.getAppContext().getString(R.string.accept_free_text);

            // Uses an exact string match, so "1" sets the suffix to "" while "3" keeps "s". A null
            // map or a missing count throws a NullPointerException here.
            if (params.get("numberOfTickets").equals("1"))
                plural = "";

            // The format arguments go in this order: sender, ticket count, plural suffix, event.
            // The string resource must take four placeholders in that order.
            textFreeTransfer.setText(String.format(textStringFree,
                    params.get("sender"), params.get("numberOfTickets"), plural,
                    params.get("event")));

            showSingleGotItButton();
            break;
        case 12:
            ((WalletiniTextView) findViewById(R.id.title)).setText(R.string.accept_paid_title);
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.accept_paid_text);
            ((WalletiniTextView) findViewById(R.id.subtext)).setText(R.string.accept_paid_subtext);

            WalletiniTextView text = (WalletiniTextView) findViewById(R.id.text);
            String textStringPaid = Walletini.getAppContext().getString(R.string.accept_paid_text);

            // Same plural rule as type 11; for example, a count of "2" keeps the suffix "s".
            if (params.get("numberOfTickets").equals("1"))
                plural = "";

            text.setText(String.format(textStringPaid, params.get("sender"),
                    params.get("numberOfTickets"), plural, params.get("event")));

            showSingleGotItButton();
            break;

        case 13:
            ((WalletiniTextView) findViewById(R.id.title)).setText(R.string.outgoing_transfer_title);
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.outgoing_transfer_text);
            ((WalletiniTextView) findViewById(R.id.subtext)).setText(R.string.outgoing_transfer_subtext);

            showSingleGotItButton();
            break;

        case 14:
            ((WalletiniTextView) findViewById(R.id.title)).setText(R.string.pay_for_transfer_title);
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.pay_for_transfer_text);
            ((WalletiniTextView) findViewById(R.id.subtext)).setText(R.string.pay_for_transfer_subtext);

            showSingleGotItButton();
            break;

        case 15:
            ((WalletiniTextView) findViewById(R.id.title)).setText(R.string.confirm_import_help_title);
            ((WalletiniTextView) findViewById(R.id.text)).setText(R.string.confirm_import_help_text);
            ((WalletiniTextView) findViewById(R.id.subtext)).setText(R.string.confirm_import_help_subtext);
            showSingleGotItButton();
            break;

        // Other values keep the layout's default texts, and the close and red buttons still
        // dismiss the dialog.
        default:
            break;
        }

        // the close button is always present.
        ((ImageButton) findViewById(R.id.close)).setOnClickListener(this);
        ((Button) findViewById(R.id.redButton)).setOnClickListener(this);
    }

    /**
     * Shared by the close button, the red button and the single red button, and each of them only
     * dismisses the dialog.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Swaps the two-button row for the single-button row and makes its button dismiss the dialog.
     */
    private void showSingleGotItButton() {
        ((LinearLayout) findViewById(R.id.buttonLayout)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.singleButton)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.singleRedButton)).setOnClickListener(this);
    }

    @SuppressWarnings("unused")
    private void showFAQButton() {
        learnMore.setVisibility(View.VISIBLE);
        learnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, TextActivity.class);
                intent.putExtra("Page", 1);
                dismiss();
                activity.startActivity(intent);
            }
        });
    }
}
