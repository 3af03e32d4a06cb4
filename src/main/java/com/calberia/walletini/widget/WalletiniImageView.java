/*
 * Image view that rounds the corners of any drawable set on it. It passes the drawable's bitmap
 * through WalletiniHelpers.roundBitmapCorners and shows the result, while the override of
 * setImageBitmap only forwards to the base class.
 */
package com.calberia.walletini.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calberia.walletini.WalletiniHelpers;

public class WalletiniImageView extends ImageView {

	public WalletiniImageView(Context context) {
		super(context);
	}

	public WalletiniImageView(Context context, 
			AttributeSet attrs) {
			super(context, attrs);
	}
	
	
	public WalletiniImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	@Override
	public void setImageDrawable(Drawable drawable){
		
		// The drawable must be a BitmapDrawable; any other type fails this cast with a
		// ClassCastException.
		Bitmap orig = ((BitmapDrawable) drawable).getBitmap();
		
		// The rounded bitmap is wrapped in a new drawable, and the caller's drawable is not shown.
		BitmapDrawable drawable2 = new BitmapDrawable(WalletiniHelpers.roundBitmapCorners(orig));
					
		super.setImageDrawable(drawable2);
	}

	@Override
	public void setImageBitmap(Bitmap input){
		super.setImageBitmap(input);
	}
}
