/*
 * Builds drop-down popup menus and shows them anchored to a view: a fixed add menu, a more menu
 * headed by the current user's avatar and name, and one-off menus made from title and icon arrays
 * the caller supplies. Each entry reports its title string resource id to the listener set with
 * setListener, or MENU_MINE_ID for the user row, and then dismisses the popup held in mPopMenu.
 * The add and more layouts are built on first show and reused, while sns menus are rebuilt on
 * every call.
 */
package com.synetix.joywok;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.http.JWDataHelper;

public class ActionMenu {
    /**
     * Negative, so it cannot clash with the positive resource ids that the other entries report.
     */
    public static final int MENU_MINE_ID = -1;
    /**
     * Each title array pairs with the icon array below it by index.
     */
    int[] actionAddTitle = { R.string.new_chat, R.string.new_invite };
    int[] actionAddIcon = { R.drawable.new_chat, R.drawable.new_invite };
    int[] actionMoreTitle = { R.string.app_setting, R.string.action_search };
    int[] actionMoreIcon = { R.drawable.action_setting, R.drawable.action_search};
    /**
     * Replaced by a new PopupWindow on each showMenu call; the item listeners dismiss whichever
     * popup is current.
     */
    private PopupWindow mPopMenu;
    private Context mContext = null;
    private LinearLayout mMenuAdd = null;
    private LinearLayout mMenuMore = null;
    private DisplayMetrics mDisplay;
    private ActionListener mListener;

    public ActionMenu(Context context) {
        mContext = context;
        mDisplay = mContext.getResources().getDisplayMetrics();
    }

    private void prepareMoreMenu() {
        // Runs only while mMenuMore is null, so this call creates the layout with the two standard
        // entries; the user row is then added at index 0, above them.
        mMenuMore = prepareMenu(mMenuMore, actionMoreTitle, actionMoreIcon);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with mMenuMore as parent only to get layout params; addView below is what
        // attaches it.
        View view = inflater.inflate(R.layout.mine_menu, mMenuMore, false);

        ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
        JWDataHelper dataHelper = JWDataHelper.shareDataHelper();

        // Avatar and name come from the user JWDataHelper holds when the menu is first built.
        // Because the layout is reused, later changes to that user do not appear.
        dataHelper.setImageToView(2, dataHelper.getUser().avatar.avatar_l, imageViewIcon, R.drawable.default_avatar, dataHelper.getLayoutSize(imageViewIcon));
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewIcon);
        textViewTitle.setText(dataHelper.getUser().name);

        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(MENU_MINE_ID);
                }
                mPopMenu.dismiss();
            }
        });
        mMenuMore.addView(view, 0);
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, so 28 px. The padding
     * code in prepareMenu truncates instead, so its 15 dp gives 41 px at that density.
     */
    public int Dp2Px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Adds one text entry per title to menuLayout, inflating custom_menu_list when menuLayout is
     * null. Icons are optional per entry: an icon array shorter than the titles leaves the last
     * entries without one, and extra icons are ignored.
     */
    private LinearLayout prepareMenu(LinearLayout menuLayout, int[] actionMenuTitle, int[] actionMenuIcon) {

        final int actionTitleCount = actionMenuTitle.length;
        final int actionIconCount = actionMenuIcon.length;
        LayoutInflater mInflater= (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (menuLayout == null) {
            menuLayout = (LinearLayout) mInflater.inflate(R.layout.custom_menu_list, null);
        }

        for (int i = 0; i < actionTitleCount; i ++) {
            TextView menuText = new TextView(mContext);
            menuText.setPadding(
                (int) (15 * mDisplay.density),
                (int) (15 * mDisplay.density),
                (int) (10 * mDisplay.density),
                (int) (15 * mDisplay.density)
            );
            menuText.setText(actionMenuTitle[i]);
            menuText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

            if (actionIconCount > i) {
                menuText.setCompoundDrawablesWithIntrinsicBounds(
                    mContext.getResources().getDrawable(actionMenuIcon[i]),
                    null, null, null
                );
            }

            menuText.setCompoundDrawablePadding(
                (int) (10 * mDisplay.density)
            );

            menuText.setClickable(true);

            // Captured per entry so that each click reports its own title id; two entries with the
            // same title report the same id.
            final int resId = actionMenuTitle[i];
            menuText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClick(resId);
                    }
                    mPopMenu.dismiss();
                }
            });
            menuLayout.addView(menuText, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        return menuLayout;
    }

    /**
     * 点击Action Item 后弹出的菜单，根据情况显示不同的菜单内容
     */

    private void showMenu(View menuLayout, View anchor, int x, int y) {
        // Width is 200 dp and height wraps the content; the final true makes the popup focusable.
        mPopMenu = new PopupWindow(menuLayout, (int) (200 * mDisplay.density), LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mPopMenu.setTouchable(true);
        mPopMenu.setOutsideTouchable(true);
        // The background drawable has no bitmap, so the popup paints no background of its own.
        mPopMenu.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap)null));
        // 调整X轴到最大宽度
        int anchorMarginRight = mDisplay.widthPixels;
        int[] lc = new int[2];
        anchor.getLocationOnScreen(lc);
        // Shifts the popup left so it stays on screen. At 1080 px width, density 3 and anchor left
        // 900, xOff is 1080 - 900 - 630 = -450, so the 600 px popup spans 450 to 1050. With anchor
        // left 100, the result 350 is clamped to 0 and the popup starts at the anchor.
        int xOff = (int)(anchorMarginRight - lc[0] - 210 * mDisplay.density);
        if (xOff > 0) xOff = 0;
        mPopMenu.showAsDropDown(anchor, xOff, y);
    }

    public void showAddMenu(View anchor) {
        // Built only once; passing the still-null field makes prepareMenu inflate a new layout.
        if (mMenuAdd == null) mMenuAdd = prepareMenu(mMenuAdd, actionAddTitle, actionAddIcon);
        showMenu(mMenuAdd, anchor, 0, 0);
    }

    public void showSnsDetailMenu(View anchor, int[] menuItems, int[] menuIcons) {
        // Always builds a new layout, so titles and icons can differ from one call to the next.
        LinearLayout snsMenu = prepareMenu(null, menuItems, menuIcons);
        showMenu(snsMenu, anchor, 0, 0);
    }

    public void showMoreMenu(View anchor) {
        if (mMenuMore == null) prepareMoreMenu();
        showMenu(mMenuMore, anchor, 0, 0);
    }

    public void setListener(ActionListener listener) {
        mListener = listener;
    }

    /**
     * The default onClick ignores the id; a subclass overrides it to handle selections.
     */
    public static class ActionListener {
        public void onClick(int menuId) {}
    }
}
