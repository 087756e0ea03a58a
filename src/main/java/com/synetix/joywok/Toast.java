package com.synetix.joywok;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

/**
 * This wraps the platform toast with a view inflated from R.layout.toast, whose root must be a
 * TextView. Each call builds a new instance, so setText can only change a toast that is still
 * held.
 */
public class Toast {

	/**
	 * These values match the platform's LENGTH_SHORT and LENGTH_LONG and are passed straight to
	 * it. They are not final, so assigning to them changes every later duration.
	 */
	public static int LENGTH_LONG = 1;
	public static int LENGTH_SHORT = 0;
	
	android.widget.Toast toast;
	TextView content;
	
	/**
	 * Construct a Toast whose view is the text view inflated from the toast layout.
	 *
	 * @param context The context to use.
	 */
	public Toast(Context context) {
		toast = new android.widget.Toast(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflate call passes no parent, so the root's layout params are dropped. The cast
		// fails unless the layout's root is a TextView.
		content = (TextView) inflater.inflate(R.layout.toast, null);
		toast.setView(content);
	}

	/**
	 * Make a toast with the text from a resource.
	 *
	 * @param context The context to use.
	 * @param resId The resource id of the text to show.
	 * @param duration How long to display the message. Either
	 *            {@link #LENGTH_SHORT} or {@link #LENGTH_LONG}
	 */
	public static Toast makeText(Context context, int resId, int duration) {
		Toast t = new Toast(context);
		t.setText(resId);
		t.setDuration(duration);
		return t;
	}

	/**
	 * Make a toast that just contains a text view.
	 *
	 * @param context The context to use.
	 * @param text The text to show. Can be formatted text.
	 * @param duration How long to display the message. Either
	 *            {@link #LENGTH_SHORT} or {@link #LENGTH_LONG}
	 */

	public static Toast makeText(Context context, CharSequence text,
			int duration) {
		Toast t = new Toast(context);
		t.setText(text);
		t.setDuration(duration);
		return t;
	}

	/**
	 * Set how long to show the view for.
	 * 
	 * @see #LENGTH_SHORT
	 * @see #LENGTH_LONG
	 * 
	 * @param duration
	 */
	public void setDuration(int duration) {
		toast.setDuration(duration);
	}

	/**
	 * set the view's position
	 * 
	 * @param gravity
	 *            a gravity constant such as Gravity.TOP or Gravity.CENTER
	 * @param xOffset
	 *            the offset of x axis direction
	 * @param yOffset
	 *            the offset of y axis direction
	 */
	public void setGravity(int gravity, int xOffset, int yOffset) {
		toast.setGravity(gravity, xOffset, yOffset);
	}

	/**
	 * Both margins are fractions of the container size, not pixels, as the platform toast defines
	 * them.
	 */
	public void setMargin(float horizontalMargin, float verticalMargin) {
		toast.setMargin(horizontalMargin, verticalMargin);
	}

	/**
	 * Update the text in a Toast that was previously created using one of the
	 * makeText() methods.
	 *
	 * @param resId The resource id of the new text.
	 */
	public void setText(int resId) {
		content.setText(resId);
	}

	public void setText(CharSequence s) {
		content.setText(s);
	}

	public void show() {
		toast.show();
	}

}
