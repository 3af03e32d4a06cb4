/*
 * Gives an EditText a typeface from the app's assets. The two constructors that receive XML
 * attributes read a font file name from the WalletiniEditText styleable, load "fonts/" plus that
 * name and apply it; the code-only constructor keeps the default typeface.
 */
package com.calberia.walletini.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;

/**
 * An EditText that loads its customEditTextFont attribute from the assets "fonts/" folder, as
 * WalletiniButton does.
 */
public class WalletiniEditText extends EditText {

    public WalletiniEditText(Context ctx) {
        super(ctx);
    }

    public WalletiniEditText(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setCustomFont(ctx, attrs);
    }

    public WalletiniEditText(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        setCustomFont(ctx, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        // The TypedArray must be recycled after use. That happens below on every path, because any
        // exception from loading the font is caught.
        TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.WalletiniEditText);
        String customFont = attributes.getString(R.styleable.WalletiniEditText_customEditTextFont);
        if (customFont != null) {
            try {
                setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/" + customFont));
            } catch (Exception e) {
                // A missing or unreadable font file is only logged, so the view keeps its default
                // typeface instead of failing to inflate.
                WalletiniHelpers.logException(e);
            }
        }
        attributes.recycle();
    }
}
