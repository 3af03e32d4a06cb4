/*
 * Applies a font from the app's assets to a TextView. When the view is inflated from XML, the
 * customFont attribute of the WalletiniTextView styleable names a file under "fonts/", which is
 * loaded and set as the typeface. A view built in code keeps the default typeface.
 */
package com.calberia.walletini.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;

/**
 * A TextView that loads its customFont attribute from the assets "fonts/" folder, as
 * WalletiniButton does.
 */
public class WalletiniTextView extends TextView {

    public WalletiniTextView(Context ctx) {
        super(ctx);
    }

    public WalletiniTextView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setCustomFont(ctx, attrs);
    }

    public WalletiniTextView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        setCustomFont(ctx, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        // With no customFont set, getString returns null, so nothing is loaded and the array is
        // simply recycled below.
        TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.WalletiniTextView);
        String customFont = attributes.getString(R.styleable.WalletiniTextView_customFont);
        if (customFont != null) {
            try {
                setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/" + customFont));
            } catch (Exception e) {
                // The exception is logged and not rethrown, so a bad font name never stops the
                // layout from inflating and recycle still runs.
                WalletiniHelpers.logException(e);
            }
        }
        attributes.recycle();
    }
}
