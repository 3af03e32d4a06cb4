/*
 * Gallery that scrolls on a fling only when the horizontal velocity is exactly one of six fixed
 * values (±750, ±1150, ±1850). Any other fling is reported as unhandled and does not move the
 * gallery.
 */
package com.calberia.walletini.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class WalletiniGallery extends Gallery {

	public WalletiniGallery(Context context) {
		super(context);
	}

	public WalletiniGallery(Context context, 
			AttributeSet attrs) {
			super(context, attrs);
	}
	
	
	public WalletiniGallery(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	@Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The comparison is exact on floats, so a velocity of 750.5 fails the test and returns
        // false.
        if (velocityX == 750 || velocityX == -750 
        		|| velocityX == 1150 || velocityX==-1150
        		|| velocityX == 1850 || velocityX == -1850) {
        	
    		return super.onFling(e1, e2, velocityX, velocityY);            
        }
        return false;
    }
}
