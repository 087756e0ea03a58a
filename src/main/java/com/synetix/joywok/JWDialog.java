package com.synetix.joywok;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;

/**
 * Holds at most one dialog at a time in a static field; each showDialog dismisses the previous
 * dialog before replacing the reference.
 */
public class JWDialog {
	public static final int STYLE_PROGRESS_INFO = 0;
	private static AlertDialogPro mDialog;
	/**
	 * Only STYLE_PROGRESS_INFO sets a content view; any other style shows an empty dialog.
	 */
	public static void showDialog(Context context, int style, String info){
		dismissPrevious();
		mDialog = new AlertDialogPro.Builder(context).create();
		mDialog.setCanceledOnTouchOutside(false);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		
		switch (style) {
		case STYLE_PROGRESS_INFO:
			ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.dialog_progress_info, null);
			TextView tv = (TextView) vg.findViewById(R.id.textView1);
			tv.setText(info);
			mDialog.setView(vg);
			break;

		default:
			break;
		}

		mDialog.show();
	}
	
	/**
	 * Always uses the progress layout, and cancelling (for example with the back key) finishes the
	 * given activity.
	 */
	public static void showDialog(Activity activity, String info){
		int style = STYLE_PROGRESS_INFO;
		dismissPrevious();
		mDialog = new AlertDialogPro.Builder(activity).create();
		mDialog.setCanceledOnTouchOutside(false);
		final Activity activ = activity;
		// Cancelling the dialog closes the calling activity
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				activ.finish();
			}
		});

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		
		switch (style) {
		case STYLE_PROGRESS_INFO:
			ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.dialog_progress_info, null);
			TextView tv = (TextView) vg.findViewById(R.id.textView1);
			tv.setText(info);
			mDialog.setView(vg);
			break;

		default:
			break;
		}

		mDialog.show();
	}
	
	/**
	 * Closes the dialog still held. One whose activity is already destroyed has lost its window
	 * and throws on dismiss; it is only dropped then.
	 */
	private static void dismissPrevious(){
		if (mDialog != null) {
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// window already removed with its activity
			}
			mDialog = null;
		}
	}

	/**
	 * Both runnables are posted to the main looper in order, so postTask runs after the dismiss,
	 * even when called from a background thread.
	 */
	public static void dismissDialog(Runnable postTask){
		Handler mainHandler = new Handler(Looper.getMainLooper());
		Runnable myRunnable = new Runnable() { 
		     @Override 
		     public void run() {
		    	 // Null check makes repeated dismiss calls harmless.
		    	 if (mDialog != null) {
		    		 mDialog.dismiss(); 
		    		 mDialog = null;
		    	 }
		    	 
		     } 
		}; 
		mainHandler.post(myRunnable);
		
		if (postTask != null) {
			mainHandler.post(postTask);
		}
	}
	
}
