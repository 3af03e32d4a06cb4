/*
 * Stand-in for the barcode scanner app's ITF encoder (not served by any registry), over zxing core:
 * an Interleaved 2 of 5 barcode of the contents (an even count of digits), dimension pixels wide.
 */
package com.google.zxing.client.android.encode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.oned.ITFWriter;

public final class ITFEncoder {

	private final String contents;
	private final int dimension;

	public ITFEncoder(String contents, int dimension) {
		this.contents = contents;
		this.dimension = dimension;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		return BarcodeBitmap.fromMatrix(new ITFWriter().encode(contents, BarcodeFormat.ITF, dimension, dimension / 3));
	}
}
