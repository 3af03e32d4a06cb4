/*
 * Stand-in for the barcode scanner app's QRCodeEncoder (not served by any registry), over zxing
 * core: a square QR code of the contents, dimension pixels wide.
 */
package com.google.zxing.client.android.encode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;

public final class QRCodeEncoder {

	private final String contents;
	private final int dimension;

	public QRCodeEncoder(String contents, int dimension) {
		this.contents = contents;
		this.dimension = dimension;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		// No charset hint; the app's encoder sets UTF-8 for non-Latin-1 text.
		return BarcodeBitmap.fromMatrix(new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension));
	}
}
