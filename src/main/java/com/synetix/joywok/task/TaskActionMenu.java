/*
 * Builds and shows a popup list with one text row per string resource id, anchored below a given
 * view. showMoreMenu builds a fresh layout and opens a new PopupWindow each time it is called.
 * Tapping a row reports that row's resource id to the listener set through setListener, then
 * dismisses the popup. The popup is 200dp wide and is shifted left when the anchor sits near the
 * right edge of the screen.
 */
package com.synetix.joywok.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.R;

import java.util.List;

public class TaskActionMenu {
    private Context mContext;
    private DisplayMetrics mDisplay;
    private PopupWindow mPopMenu;
    private ActionListener mListener;
    private LinearLayout mMenuMore;

    public TaskActionMenu(Context context){
        mContext = context;
        mDisplay = mContext.getResources().getDisplayMetrics();
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3dp at density 1.5
     * gives 4.5 + 0.5, which casts to 5.
     */
    public int  Dp2Px( Context context, float dp ) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private LinearLayout prepareMenu(LinearLayout layout, List<Integer> titleIds) {
        int n = titleIds.size();
        LayoutInflater infalter = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A layout passed in is reused as is, so rows are appended to any existing ones.
        if ( null == layout ) {
            layout = (LinearLayout) infalter.inflate(R.layout.custom_menu_list, null);
        }
        for (int i = 0; i < n; ++i) {
            TextView text = new TextView(mContext);
            // Padding is in dp scaled by density: 15 on the left, top and bottom, and 10 on the
            // right.
            text.setPadding((int)(15 * mDisplay.density), (int)(15*mDisplay.density), (int)(10*mDisplay.density), (int)(15*mDisplay.density));
            text.setText(titleIds.get(i));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setCompoundDrawablePadding((int)(10*mDisplay.density));
            text.setClickable(true);

            // The resource id is copied into a final local so each row's listener reports its own
            // id.
            final int resId = titleIds.get(i);

            text.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( null != mListener ) {
                        mListener.onClick(resId);
                    }
                    // The popup is dismissed on every tap, whether or not a listener is set.
                    mPopMenu.dismiss();
                }
            });

            layout.addView(text, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return layout;
    }

    private void showMenu(View layout, View attachedView, int x, int y) {
        // The last argument makes the popup focusable, so it takes key and touch focus while open.
        mPopMenu = new PopupWindow(layout, (int)(200 * mDisplay.density), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopMenu.setTouchable(true);
        mPopMenu.setOutsideTouchable(true);
        // A background is set together with outside-touchable so that touches outside the popup
        // can close it.
        mPopMenu.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap)null));

        int width = mDisplay.widthPixels;
        int[] offset2 = new int[2];
        attachedView.getLocationOnScreen( offset2 );
        // The value is negative when the anchor's left edge is within 210dp of the right screen
        // edge. At width 1080, density 2 and anchor x 900, 1080 - 900 - 420 = -240, shifting the
        // popup 240px left; positive values are clamped to 0.
        int off = (int)(width - offset2[0] - 210*mDisplay.density);

        if ( off > 0 ) {
            off = 0;
        }

        mPopMenu.showAsDropDown(attachedView, off, y);
    }

    public void showMoreMenu(View attachedView, List<Integer> titleIds){
        mMenuMore = prepareMenu(null, titleIds);
        showMenu(mMenuMore, attachedView, 0, 0);
    }

    public void setListener(ActionListener listener) {
        mListener = listener;
    }

    public interface ActionListener {
        void onClick(int menuId);
    }
}
