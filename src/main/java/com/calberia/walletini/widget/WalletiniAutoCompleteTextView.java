/*
 * Autocomplete field that starts suggesting after the first typed character and runs no filter on
 * input that is only whitespace. When a suggestion is picked, only its last space-separated word
 * is inserted.
 */
package com.calberia.walletini.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class WalletiniAutoCompleteTextView extends AutoCompleteTextView {

    public WalletiniAutoCompleteTextView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        // Android treats a threshold of zero or less as one, so filtering starts after a single
        // character.
        setThreshold(0);
    }

    public WalletiniAutoCompleteTextView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setThreshold(0);
    }
    
    public WalletiniAutoCompleteTextView(Context ctx) {
    	super(ctx);
        setThreshold(0);    	
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        String filterText = text.toString().trim();
        // Input that trims to nothing starts no filtering; other input is filtered in its trimmed
        // form.
        if (!TextUtils.isEmpty(filterText)) {
            super.performFiltering(filterText, keyCode);
        }
    }

    @Override
    protected void replaceText(CharSequence text) {
        super.replaceText(extrapolateEmailAddress(text));
    }

    private String extrapolateEmailAddress(CharSequence text) {
        // For example, "first second\n" splits into "first" and "second\n"; the last piece loses
        // its line break, so "second" is what gets inserted.
        String[] strings = text.toString().split(" ");
        String last = strings[strings.length - 1];

        last = last.replaceAll("(\\r|\\n)", "");
        
        return last;
    }
}
