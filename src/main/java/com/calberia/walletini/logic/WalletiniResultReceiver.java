/*
 * Results arrive in onReceiveResult on the given Handler and go straight to the current Receiver.
 * setReceiver does not replay a stored result, so a newly set Receiver must fetch it with the
 * pending getters and then call resetPendingResult.
 */
package com.calberia.walletini.logic;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * ResultReceiver that forwards results to a Receiver, keeping the last one pending while no Receiver is set.
 */
public class WalletiniResultReceiver extends ResultReceiver {
	
	/**
	 * Pending code meaning nothing is stored.
	 */
	public static final int REQUEST_STATUS_NONE = -1;
	public static final int REQUEST_STATUS_ERROR = 0;
	public static final int REQUEST_STATUS_FINISHED = 1;
	
	private Receiver receiver;
	private int pendingResultCode = REQUEST_STATUS_NONE;
	private Bundle pendingResultData;

	public WalletiniResultReceiver(Handler handler) {
		super(handler);
	}
	
	public void setReceiver(Receiver theReceiver) {
		receiver = theReceiver;
	}
	
	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}
	
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (receiver != null) {
			receiver.onReceiveResult(resultCode, resultData);
		} else {
			// Keep the result until a receiver is set
			pendingResultCode = resultCode;
			// A second result that arrives before a receiver is set overwrites the first.
			pendingResultData = resultData;
		}
	}
	
	public int getPendingResultCode() {
		return pendingResultCode;
	}
	
	public Bundle getPendingResultData() {
		return pendingResultData;
	}
	
	public void resetPendingResult() {
		pendingResultCode = REQUEST_STATUS_NONE;
		pendingResultData = null;
	}
	
}
