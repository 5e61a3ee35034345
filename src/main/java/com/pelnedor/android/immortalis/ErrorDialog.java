/*
 * Builds and shows a non-cancelable alert whose title and message come from resource IDs given to
 * the constructor. The alert has a quit button and also a retry button unless
 * enableRetryButton(false) was called before showDialog. The built dialog is kept so that dismiss
 * can close it later. Calling dismiss before the first showDialog does nothing.
 */
package com.pelnedor.android.immortalis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelnedor.android.immortalis.lib.R;

public class ErrorDialog {
	
	/**
	 * Stay -1 only until the constructor runs; showDialog passes them to the builder as string
	 * resource IDs.
	 */
	private int mTitle = -1;
	private int mMessage = -1;
	
	private Activity mActivityContext = null;
	
	/**
	 * Records only whether its own button was clicked, so each button needs a separate instance
	 * for its flag to say which one was pressed.
	 */
	private class LocalButtonListener implements DialogInterface.OnClickListener {

		private boolean mChosen = false;
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mChosen = true;
		}

		public boolean isChosen() {
			return mChosen;
		}
	}
	
	private AlertDialog			mAlertDialog = null;
	private boolean				mPositiveButtonEnabled = true;
	
	public ErrorDialog(Activity context, int titleResource, int messageResource) {
		this.mActivityContext = context;
		this.mTitle = titleResource;
		this.mMessage = messageResource;
	}

	/**
	 * The flag is read only while showDialog builds the alert, so it must be set before that call.
	 */
	public void enableRetryButton(boolean enabled) {
		mPositiveButtonEnabled = enabled;
	}
	
	/**
	 * Show error dialog
	 */
	public boolean showDialog() {
		
		boolean result = false;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivityContext);
		
		alertDialogBuilder.setTitle(mTitle);
		alertDialogBuilder.setMessage(mMessage);
		
		if (mPositiveButtonEnabled) {
			LocalButtonListener retryListener = new LocalButtonListener();
			alertDialogBuilder.setPositiveButton(R.string.error_retry_button, retryListener);
		}
		
		LocalButtonListener quitListener = new LocalButtonListener();
		alertDialogBuilder.setNegativeButton(R.string.error_quit_button, quitListener);
		
		// The back key can't close the alert, which leaves its buttons as the only way out.
		alertDialogBuilder.setCancelable(false);
		mAlertDialog = alertDialogBuilder.create();
		mAlertDialog.setOwnerActivity(mActivityContext);
		mAlertDialog.show();
		// The result is the negation of the quit listener's flag, read once as soon as show()
		// returns.
		result = !quitListener.isChosen();
		
		return result;
	}
	
	public void dismiss() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}
}
