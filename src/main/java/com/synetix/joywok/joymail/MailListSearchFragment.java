/*
 * Shows the mail that matches a search string in a paged list. searchMail builds the first-page
 * request and loadNextPage builds the following ones. Both hand the response to the shared
 * listener, which calls udpateAdapter to replace or extend mMailList, set isEnd, update the
 * empty-state layout and count header, and refresh the adapter. The adapter's getView asks for the
 * next page whenever it binds the last row while isEnd is false, so scrolling drives the paging.
 * Tapping a row opens either a thread list or a single mail. The header view may be supplied
 * before or after the views exist.
 */
package com.synetix.joywok.joymail;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class MailListSearchFragment  extends Fragment {
    JWDataHelper helper = JWDataHelper.shareDataHelper();

    /**
     * Backing list for the adapter. A page-0 response replaces it with the received list; later
     * pages are appended to it.
     */
    private java.util.ArrayList<JMmail> mMailList = new ArrayList<JMmail>();

    private View mRootView;
    private TextView searchNumber;
    private SwipeRefreshLayout mSwipeLayout;
    private ListView mListView;
    /**
     * Status of the latest response. Its pageno decides whether results are appended and which
     * page loadNextPage requests next. Until a response arrives it is null and loadNextPage does
     * nothing.
     */
    private JMStatus mDataStatus;

    /**
     * The search text before URL encoding, kept for paging requests and for the count message.
     */
    private String mSearch;
    /**
     * Set true once a page returns fewer than 200 mails, which stops getView from requesting more
     * pages.
     */
    private boolean isEnd = false;

    /**
     * True while a next page requested by loadNextPage is on its way.
     */
    private boolean isLoading = false;

    /**
     * Header passed to addHeadView before init ran; init adds it once the ListView exists.
     */
    private View mHeadView;

    public static MailListSearchFragment newInstance() {
        MailListSearchFragment fragment = new MailListSearchFragment();

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_mail_list, container, false);

        init();
        return mRootView;
    }


    /**
     * true hides the empty-result layout; false shows it with the no-matching-mail text.
     */
    public void notSearchData(boolean isData) {
        if(isData) {
            mRootView.findViewById(R.id.default_search_layout).setVisibility(View.GONE);
        } else {
            mRootView.findViewById(R.id.default_search_layout).setVisibility(View.VISIBLE);
            ((TextView)mRootView.findViewById(R.id.tv_not_search_data)).setText(R.string.app_search_null_mail);
        }
    }

    public void init() {
        mSwipeLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_container);
        mListView = (ListView) mRootView.findViewById(R.id.list);

        // Pull-to-refresh only stops the spinner; it does not run the search again.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeLayout.setRefreshing(false);
            }
        });

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows shift list positions, so the header count is subtracted. A tap on
                // the header gives a negative index and is ignored.
                int i = position - mListView.getHeaderViewsCount();

                if (i >= 0 && i < mMailList.size()) {
                    JMmail mail = mMailList.get(i);
                    if (mail != null) {
                        // More than one mail means a thread, which opens the secondary list with
                        // isSecond set. A single mail opens directly, and its unread_num is zeroed
                        // locally so the unread icon is gone on the next bind.
                        if(mail.emails_num>1){
                            Intent intent = new Intent(getActivity(),
                                    MailListSecondaryActivity.class);
                            intent.putExtra("JMmail", (JMmail) mail);
                            intent.putExtra("isSecond", true);
                            startActivity(intent);
                        }else{
                            Intent intent = new Intent(getActivity(), MailActivity.class);
                            intent.putExtra("JMmail", (JMmail) mail);
                            startActivity(intent);
                            mail.unread_num = 0;
                            mAdapter.notifyDataSetChanged();
                        }



                    }
                }
            }
        });

        // Adds a header that was supplied before the ListView existed.
        if(null != mHeadView) {
            mListView.addHeaderView(mHeadView);
        }
    }

    /**
     * The header is kept in searchNumber in both cases so udpateAdapter can write the result count
     * into it.
     */
    public void addHeadView(TextView head) {
        searchNumber = head;
        if(null != mListView) {
            mListView.addHeaderView(head);
        } else {
            mHeadView = head;
        }
    }

    public void searchMail(String search) {
        mSearch = search;
        try {
            // The text is URL-encoded as UTF-8 for the query string; if encoding throws, the raw
            // text is used.
            search = URLEncoder.encode(search, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new search always asks for page 0 with 200 mails per page, sorted by updated_at. The
        // response therefore replaces the list instead of extending it.
        String url = "/api2/mail/all?type=1&searchstr="+search;
        url += "&pagesize=200&sort=updated_at&pageno=0";

        // The empty state is hidden while the request runs.
        notSearchData(true);
        mSwipeLayout.setRefreshing(true);
        helper.getJWData(url, listener);
    }


    /**
     * Shared by searchMail and loadNextPage. Success updates the list only while the fragment is
     * attached. Failure only stops the spinner and keeps the current list.
     */
    HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
        @Override
        public void onSuccessJson(Hashtable<String, Object> data) {
            isLoading = false;
            if(isAdded()) {
                if (null != mSwipeLayout) {
                    mSwipeLayout.setRefreshing(false);
                }
                udpateAdapter(data);
                if (null != mListView) {
                }
            }
        }

        @Override
        public void onFail() {
            isLoading = false;
            if(null != mSwipeLayout) {
                mSwipeLayout.setRefreshing(false);
            }
        }
    };

    public void loadNextPage() {
        String search = mSearch;
        try {
            search = URLEncoder.encode(search, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = "/api2/mail/all?type=1&searchstr="+search;
        // A page still on its way is not asked for again when the last row is bound once more.
        if (null != mDataStatus && !isLoading) {

            // The next page is the last received pageno plus one; after page 0 it requests
            // pageno=1 with the same size and sort.
            url += "&pagesize=200&sort=updated_at&pageno=" + (mDataStatus.pageno + 1);

            isLoading = true;
            mSwipeLayout.setRefreshing(true);
            helper.getJWData(url, listener);
        }
    }

    BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mMailList!=null? mMailList.size():0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JMmail mail = mMailList.get(position);

            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_search_mail, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mail = mail;

            // A row with several mails shows the bottom bar with comment and mail counts and up to
            // three avatars. ivHead1 first gets the sender's avatar, which the first share_objs
            // avatar replaces when one exists. ivHead2 and ivHead3 appear only for a second and
            // third share_objs entry.
            if(mail.emails_num > 1){
                holder.layoutBottom.setVisibility(View.VISIBLE);
                holder.tvComment.setText(mail.comments_num+"");
                holder.tvEmailsNum.setText(mail.emails_num+"");

                holder.ivHead3.setVisibility(View.GONE);
                holder.ivHead2.setVisibility(View.GONE);
                holder.ivHead1.setVisibility(View.GONE);
                if(mail.sender[0].avatar != null){
                    holder.ivHead1.setVisibility(View.VISIBLE);
                    helper.setImageToView(2, mail.sender[0].avatar.avatar_l, holder.ivHead1, R.drawable.default_avatar,helper.getLayoutSize(holder.ivHead1));
                }

                if(mail.share_objs!=null && mail.share_objs.length>0){
                    holder.ivHead1.setVisibility(View.VISIBLE);
                    if(mail.share_objs[0].avatar!=null){
                        helper.setImageToView(2, mail.share_objs[0].avatar.avatar_l, holder.ivHead1, R.drawable.default_avatar,helper.getLayoutSize(holder.ivHead1));
                    }
                    if(mail.share_objs.length>1){
                        holder.ivHead2.setVisibility(View.VISIBLE);
                        if(mail.share_objs[1].avatar!=null){
                            helper.setImageToView(2, mail.share_objs[1].avatar.avatar_l, holder.ivHead2, R.drawable.default_avatar,helper.getLayoutSize(holder.ivHead2));
                        }
                    }
                    if(mail.share_objs.length>2){
                        holder.ivHead3.setVisibility(View.VISIBLE);
                        if(mail.share_objs[2].avatar!=null){
                            helper.setImageToView(2, mail.share_objs[2].avatar.avatar_l, holder.ivHead3, R.drawable.default_avatar,helper.getLayoutSize(holder.ivHead3));
                        }
                    }
                }
            }else{
                holder.layoutBottom.setVisibility(View.GONE);
            }

            // Rows are recycled, so both avatar forms start hidden and exactly one is shown again
            // below.
            holder.head.setVisibility(View.GONE);
            holder.key.setVisibility(View.GONE);

            // An unreg_user sender gets a letter badge instead of a photo: the first character of
            // the upper-cased name, coloured by its place in the alphabet. For the name bob, B is
            // 66, so x is 1 and colors[1] is used. Any first character outside A to Z falls to
            // index 26.
            if(mail.sender[0].type.equals("unreg_user")){
                holder.key.setVisibility(View.VISIBLE);
                String key = mail.sender[0].name;
                key = key.toUpperCase();
                char[] c = key.toCharArray();
                String k = c[0] + "";
                int x = 26;
                if (c[0] >= 65 && c[0] <= 90) {
                    x = c[0] - 65;
                }
                holder.key.setBackgroundColor(colors[x]);
                holder.key.setText(k);
            }else{
                holder.head.setVisibility(View.VISIBLE);
                // The default avatar is set first so a recycled row never keeps the previous
                // sender's image when no avatar loads.
                holder.head.setImageResource(R.drawable.default_avatar);
                if(mail.sender[0].avatar != null){
                    helper.setImageToView(2, mail.sender[0].avatar.avatar_l, holder.head, R.drawable.default_avatar,helper.getLayoutSize(holder.head));
                }
            }

            // A missing or empty subject is replaced in the mail object itself with the no-subject
            // string.
            if (mail.subject == null || mail.subject.equals("")){
                mail.subject = getResources().getString(R.string.mail_nosubject);
            }
            int leftIcon = 0;
            // Unread mail gets the email_shape icon left of the title; attachments add
            // email_accessory on the right.
            if (mail.unread_num > 0){
                leftIcon = R.drawable.email_shape;
            }
            // When attaches_num is 0 but an attachment list exists, the count is taken from the
            // list length and stored back.
            if(mail.attaches_num == 0 && mail.attaches_list!=null){
                mail.attaches_num = mail.attaches_list.length;
            }
            if(mail.attaches_num > 0){
                holder.title.setCompoundDrawablesWithIntrinsicBounds(leftIcon,0,R.drawable.email_accessory,0);
            }else{
                holder.title.setCompoundDrawablesWithIntrinsicBounds(leftIcon,0,0,0);
            }
            holder.title.setText(mail.subject);
            // updated_at is in seconds, so it is multiplied by 1000 for Date. The yyyy-MM-dd
            // string loses its first five characters, the year and its dash, and the remaining
            // MM-dd is shown as MM/dd.
            long cTime = mail.updated_at * 1000L;
            String time = formatter.format(new Date(cTime));
            time = time.substring(5);
            time = time.replace("-","/");
            holder.time.setText(time);

            if(mail.recipient != null){

                // The text is the sender name, two spaces, then the recipient names joined with no
                // separator. Only the first first.length() characters, the sender name, get the
                // colour span.
                StringBuilder strBuilder = new StringBuilder();
                String first=mail.sender[0].name;
                strBuilder.append(first+"  ");
                for(JMUser u : mail.recipient){
                    strBuilder.append(u.name);
                }
                SpannableStringBuilder builder = new SpannableStringBuilder(strBuilder.toString());
                ForegroundColorSpan redSpan = new ForegroundColorSpan(0xff494949); //字体颜色
                builder.setSpan(redSpan, 0, first.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.recipient.setText(builder);
            }
            holder.time.setTag(mail);

            // The preview is built once per mail. The HTML content is reduced to text, cut to at
            // most 50 characters and cached in mail.text, so later binds reuse it.
            if(mail.text == null || mail.text.isEmpty()){
                String s = mail.content;
                s = MailActivity.getTextFromHtml(s);
                if(s.length() > 50){
                    mail.text = s.substring(0, 50);
                }else{
                    mail.text = s;
                }
            }
            holder.content.setText(mail.text);

            // Binding the last row is what loads the next page; once isEnd is true no further
            // request is made.
            if (position == mMailList.size() - 1 && !isEnd) {
                loadNextPage();
            }

            return convertView;
        }
    };

    public void udpateAdapter(Hashtable<String, Object> data) {
        // A response without JMStatus leaves the list and views unchanged.
        mDataStatus = (JMStatus) data.get("JMStatus");
        if (null != mDataStatus) {
            java.util.ArrayList<JMmail> mailList = (ArrayList<JMmail>) data
                    .get("JMmails");

            // Exactly 200 mails means more may follow; any smaller page marks the end. When the
            // total is an exact multiple of 200, one more request is made and returns a short
            // page.
            if(mailList.size() == 200) {
                isEnd = false;
            } else {
                isEnd = true;
            }

            // Page 0 replaces the list with the received one; higher pages are appended.
            if (mDataStatus.pageno > 0) {
                mMailList.addAll(mailList);
            } else {
                mMailList = mailList;
            }

            if(mMailList.size() == 0) {
                notSearchData(false);
            } else {
                notSearchData(true);
            }

            // The header text fills the app_search_mail_msg format with the number of mails loaded
            // so far and the search text. The header is given a 50 dp height when shown.
            String str = getResources().getString(R.string.app_search_mail_msg);
            str = String.format(str, mMailList.size() + "", mSearch);
            if(null != searchNumber) {
                searchNumber.setHeight(helper.dip2px(50));
                searchNumber.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                searchNumber.setText(str);
                searchNumber.setVisibility(View.VISIBLE);
            }

            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Holds one row's views so recycled rows skip the lookups; mail is the JMmail last bound to
     * the row.
     */
    public class ViewHolder{
        public JMmail mail;
        public ImageView head;
        public TextView title;
        public TextView time;
        public TextView recipient;
        public TextView content;

        public View layoutBottom;
        public TextView tvComment;
        public TextView tvEmailsNum;
        public ImageView ivHead1;
        public ImageView ivHead2;
        public ImageView ivHead3;
        public CircleView key;

        ViewHolder(View view){
            head = (ImageView) view.findViewById(R.id.iv_head);
            title = (TextView) view.findViewById(R.id.tv_title);
            time = (TextView) view.findViewById(R.id.tv_time);
            recipient = (TextView) view.findViewById(R.id.tv_recipient);
            content = (TextView) view.findViewById(R.id.tv_content);


            layoutBottom = (View) view.findViewById(R.id.layout_bottom);
            tvComment = (TextView) view.findViewById(R.id.tv_comment);
            tvEmailsNum = (TextView) view.findViewById(R.id.tv_emails_num);
            ivHead1 = (ImageView) view.findViewById(R.id.iv_head1);
            ivHead2 = (ImageView) view.findViewById(R.id.iv_head2);
            ivHead3 = (ImageView) view.findViewById(R.id.iv_head3);

            key = (CircleView) view.findViewById(R.id.tv_key);
        }
    }

    /**
     * Badge colours as signed ARGB ints, 27 in all. Indexes 0 to 25 serve first letters A to Z,
     * and index 26 serves any other first character.
     */
    public static int [] colors= new int[]{
            -12928528,
            -88320,
            -45013,
            -57506,
            -6661707,
            -14176671,
            -13264677,
            -47574,
            -9382700,
            -932849,
            -16724104,
            -955241,
            -2641691,
            -4802250,
            -359573,
            -145509,

            -10643791,
            -4662914,
            -9677264,
            -5421233,
            -12552625,
            -10520432,
            -6198226,
            -5590339,
            -1223322,
            -10642196,
            -11760412
    };

    /**
     * Static formatter shared by all instances; it produces yyyy-MM-dd strings that getView trims
     * to MM/dd.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
}
