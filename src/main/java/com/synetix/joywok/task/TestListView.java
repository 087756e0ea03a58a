/*
 * Fills a ListViewCompat with 60 empty message items and draws each row as a SlideView wrapping
 * the mail item layout. The adapter reuses recycled rows unless they are flagged as deleted, and
 * each item keeps a reference to the row last bound to it.
 */
package com.synetix.joywok.task;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.joymail.ListViewCompat;
import com.synetix.joywok.joymail.MailListActivity;
import com.synetix.joywok.joymail.SlideView;

import java.util.ArrayList;
import java.util.List;

public class TestListView extends BaseActionBarActivity {

    private ListViewCompat listView;

    private List<MailListActivity.MessageItem> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_listview);
        listView = (ListViewCompat) findViewById(R.id.listview);

        for(int i = 0 ; i < 60 ; i++){
            MailListActivity.MessageItem m = new MailListActivity.MessageItem();
            list.add(m);
        }

        listView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public Object getItem(int position) {
                return list.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The item id is simply the position.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SlideView slideView = (SlideView) convertView;
                // A recycled row is reused unless it is null or flagged isDelete; in that case a
                // new SlideView is built around a freshly inflated item_mail.
                if (slideView == null || slideView.isDelete) {
                    View itemView = View.inflate(TestListView.this, R.layout.item_mail, null);
                    slideView = new SlideView(TestListView.this);
                    slideView.setContentView(itemView);
                }

                MailListActivity.MessageItem item = list.get(position);
                // Because rows are recycled, an item bound earlier may still point at a SlideView
                // that now shows another position.
                item.slideView = slideView;
                return slideView;
            }
        });
    }
}
