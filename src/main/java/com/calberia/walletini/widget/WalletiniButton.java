/*
 * Button that takes its typeface from a font file in the app's "fonts/" asset folder. The file
 * name comes either from the first attribute of the WalletiniButton styleable in XML or from a
 * later call to setCustomButtonFont. The one-argument constructor reads no attributes and so sets
 * no font.
 */
package com.calberia.walletini.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.WalletiniHelpers;

public class WalletiniButton extends Button {

    public WalletiniButton(Context ctx) {
        super(ctx);
    }

    public WalletiniButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setCustomButtonFont(ctx, attrs);
    }

    public WalletiniButton(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        setCustomButtonFont(ctx, attrs);
    }

    private void setCustomButtonFont(Context ctx, AttributeSet attrs) {
        TypedArray attributes =
                ctx.obtainStyledAttributes(attrs, R.styleable.WalletiniButton);
        // Index 0 is the first attribute of the WalletiniButton styleable; it is null when the XML
        // does not set it.
        String customFont = attributes.getString(0);
        setCustomButtonFont(ctx, customFont);
        // The TypedArray must be recycled once it has been read; the font name was already copied
        // out above.
        attributes.recycle();
    }

    public boolean setCustomButtonFont(Context ctx, String asset) {
        
    	Typeface tf = null;
        // Any exception while loading the asset is logged and reported as false, and the current
        // typeface is left unchanged.
        try {
           tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + asset);
        } catch (Exception e) {
        	WalletiniHelpers.logException(e);
            return false;
        }

        super.setTypeface(tf);
        return true;
    }
    
    public boolean setCustomButtonFont(String asset) {
        // Uses the application context, so callers that hold no Context can still switch the font.
        return setCustomButtonFont(Walletini.getAppContext(), asset);
    }

}
