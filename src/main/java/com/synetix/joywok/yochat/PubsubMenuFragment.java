/*
 * Shows a row of menu buttons for a subscription's custom menu and runs the chosen entry's action.
 * The button row is built only if setSubscription was called before the view is created. Tapping a
 * button that has sub entries opens a popup list of them; otherwise the entry itself is acted on.
 * An entry whose action type is "jumpsite" opens its site URL in WebViewActivity, and any other
 * entry sends a request to the URL template that setType chose.
 */
package com.synetix.joywok.yochat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.data.JMSubDetailMenu;
import com.synetix.joywok.data.JMSubmenu;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

/**
 * Yochat 聊天界面订阅号自定义菜单
 */
public class PubsubMenuFragment extends Fragment {
    JMSubscription mSubscription;
    LinearLayout mLayoutSubMenu;
    LinearLayout mLayoutMenu;
    LayoutInflater mInflater;

    /**
     * Template filled in onMenuAction: the first %s is the subscription id and the second is the
     * menu entry id. The default is the same path that MENU_TYPE_PUB selects.
     */
    String MENU_URL = "/api2/pubaccount/menudata?id=%s&menuid=%s";

    public static final int MENU_TYPE_APP = 0;
    public static final int MENU_TYPE_PUB = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = new LinearLayout(getActivity());

        getResources().getDisplayMetrics();

        mInflater = inflater;
        // With no subscription set, the empty root layout is returned and no menu is built.
        if (mSubscription != null) {
            configMenu(rootView);
        }

        return rootView;
    }

    public void setType(int type) {
        // Any value other than MENU_TYPE_PUB, including MENU_TYPE_APP, selects the appaccount
        // path; only later onMenuAction calls see the change.
        if (type== MENU_TYPE_PUB) {
            MENU_URL = "/api2/pubaccount/menudata?id=%s&menuid=%s";
        } else {
            MENU_URL = "/api2/appaccount/menudata?id=%s&menuid=%s";
        }
    }

    public void setSubscription(JMSubscription subscription) {
        this.mSubscription = subscription;
    }

    /**
     * Requires mSubscription and mInflater; onCreateView sets mInflater before it calls here.
     */
    public void configMenu(ViewGroup rootView) {
        JMSubmenu menu = mSubscription.menu;
        // A status of 0, or menu data that is null or empty, hides the whole row.
        if (menu.status==0||menu.data==null||menu.data.length==0) {
            rootView.setVisibility(View.GONE);
            return;
        }
        rootView.setVisibility(View.VISIBLE);
        // Clears earlier buttons so that calling this again does not add duplicates.
        rootView.removeAllViews();
        int i = 0;
        for(i=0; i<menu.data.length; i++) {
            JMSubDetailMenu pubMenu = menu.data[i];
            TextView menuText = (TextView) mInflater.inflate(R.layout.chat_pub_menu, rootView, false);
            menuText.setOnClickListener(onClickListener);
            // The tag carries the entry to onClickListener, which reads it back with getTag.
            menuText.setTag(pubMenu);
            menuText.setText(pubMenu.name);
            JMSubDetailMenu subMenu[] = pubMenu.sub_data;
            if (subMenu != null && subMenu.length > 0) {
                // Entries that have sub entries get a different background from plain ones.
                menuText.setBackgroundResource(R.drawable.background_pub_multimenu);
            }

            rootView.addView(menuText);
        }

        // Fill up to three slots with empty entries
        for (; i<3; i++) {
            // Filler views get no tag and no listener, so tapping them does nothing. For example,
            // one real entry adds two fillers, while three or more entries add none.
            TextView menuText = (TextView) mInflater.inflate(R.layout.chat_pub_menu, rootView, false);
            menuText.setText("");
            rootView.addView(menuText);
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JMSubDetailMenu pubMenu = (JMSubDetailMenu) v.getTag();
            final JMSubDetailMenu subMenu[] = pubMenu.sub_data;
            if ( subMenu != null && subMenu.length > 0) {
                // Titles keep the order of subMenu, so a popup position maps straight back to its
                // entry.
                String menuTitles[] = new String[subMenu.length];
                for (int i=0; i<subMenu.length; i++) {
                    menuTitles[i] = subMenu[i].name;
                }
                final ListPopupWindow popMenu = new ListPopupWindow(getActivity());
                popMenu.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.chat_pub_menu_sub, menuTitles));
                popMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        JMSubDetailMenu subPubMenu = subMenu[position];
                        onMenuAction(subPubMenu);
                        popMenu.dismiss();
                    }
                });
                popMenu.setAnchorView(v);
                // Modal, so the popup keeps focus while it is shown.
                popMenu.setModal(true);
                popMenu.show();
            } else {
                onMenuAction(pubMenu);
            }
        }
    };

    public void onMenuAction(JMSubDetailMenu menu) {
        // "jumpsite" is matched in any letter case, and ENABLE_JAVA is passed as true to the web
        // view.
        if (menu.actionType.equalsIgnoreCase("jumpsite")) {
            Intent i = new Intent(getActivity(), WebViewActivity.class);
            i.putExtra(WebViewActivity.URL, menu.siteurl);
            i.putExtra(WebViewActivity.ENABLE_JAVA, true);
            getActivity().startActivity(i);
        } else {
            HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener();
            // Example: subscription id "s1" and entry id "m2" with the pub template give
            // "/api2/pubaccount/menudata?id=s1&menuid=m2". The request is sent without cache to a
            // plain HttpUtilListener.
            String url = String.format(MENU_URL, mSubscription.id, menu.id);
            JWDataHelper.shareDataHelper().getJWDataWithoutCache(url, listener);
        }
    }
}
