/*
 * Shows a paginated list of comments under a caller-supplied header and a bar of forward, comment
 * and favorite counts, with an input bar that posts text or hold-to-record voice comments. The
 * caller sets the header, source URL, app type and optional mail mode before the view is built;
 * onResume then calls setCommentInfo, which redraws the counts and, when a URL is set, reloads the
 * first page. Pages arrive through JWDataHelper, and udpateAdapter fills CommentAdapter and stores
 * the JMStatus whose next_cursor drives the next page when the list is scrolled to the bottom.
 * postComment shows a pending row at the top at once, then swaps in the server's comment or marks
 * the row failed. While the audio button is held, MediaRecorder writes a file, a Timer task polls
 * loudness for the icon, and dragging up cancels the recording.
 */
package com.synetix.joywok.sns;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMAppInfo;
import com.synetix.joywok.data.JMAudio;
import com.synetix.joywok.data.JMComment;
import com.synetix.joywok.data.JMMailComment;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.http.HttpCache;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.MailActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * setHeader, setAppURL, commentEmail and isFocusable must be set before onCreateView: the header
 * is added only there, and the URL, app type and mail mode decide what onResume loads and where
 * postComment sends.
 */
public class CommentFragment extends Fragment {

    private ListView mList;
    private View mHeaderview;
    private ImageView mImageViewType;
    private EditText mEditTextContent;
    private Button mButtonSend;
    private LinearLayout mLayoutAudioIcon;
    private ImageView mImageViewAudioIcon;
    private TextView mTextViewAudioTip;
    private Button mButtonAudio;
    private MediaRecorder mMediaRecorder;
    private TextView mTextViewForwards;
    private TextView mTextViewComments;
    private TextView mTextViewFavorites;
    private CommentAdapter mAdapter;
    /**
     * Values 4 and 6 make onCreateView show file_comment_number instead of the comment-number row;
     * postComment sends this value converted by JMAppInfo.getAppTypeString.
     */
    private int mAppType = 5;
    private String mAppID = "";
    /**
     * While empty, setCommentInfo never loads the list.
     */
    private String mAppURL = "";
    /**
     * Allows one request at a time; set in loadNextPage and cleared by its callbacks or after a
     * cached page is applied.
     */
    private boolean mLoading = false;
    /**
     * Set when a page comes back without a status or with an empty cursor; only a refresh clears
     * it again.
     */
    private boolean mEndOfList = false;
    private String mAudioFile;
    /**
     * Measured in view pixels against beginY minus the current Y, e.g. beginY 500 and a finger at
     * 380 give 120, which is past the limit.
     */
    private final static int INTERVAL = 100;// 上滑超过此距离即取消录音
    float beginY;
    float beginX;
    private Timer mRecordTimer;
    private TimerTask mRecordTimerTask;
    /**
     * Read on the main thread by the timer's runnable to pick the cancel icon, and on release to
     * decide whether the recording is posted.
     */
    boolean preCancel = false;
    /**
     * The forward and favorite counts set to -1 together hide their labels in setCommentInfo.
     */
    private int mForwardCount = 0;
    private int mCommentCount = 0;
    private int mFavoriteCount = 0;
    InputMethodManager mKeyboard;
    JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * Status of the last loaded page; its next_cursor becomes max_id for the next page, and while
     * it is null only a refresh can load.
     */
    private JMStatus mDataStatus;
    /**
     * Prefix placed in the field when replying; postComment sends reply_id only if the content
     * still begins with it.
     */
    private String mReplyString;
    private String mReplyID;
    private View snsCommentNumber;
    private TextView fileCommentNumber;
    private TextView tvMsg;
    private ProgressBar commentProgressBar;

    public boolean isFocusable = false; // 是否自动弹出键盘
    private CommentInfoChange mCommentChnage;
    private View comment_null;
    /**
     * Start time in milliseconds, set once MediaRecorder.start succeeds; the release handler
     * derives the clip length from it.
     */
    private long mRecordStart;

    /**
     * Switches between text and voice input by which one is visible; the type icon then shows the
     * mode the next tap would switch to.
     */
    View.OnClickListener commentTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mEditTextContent.getVisibility() == View.VISIBLE) {
                mImageViewType.setImageResource(R.drawable.chat_text);

                mEditTextContent.setMaxLines(1);
                mEditTextContent.setVisibility(View.INVISIBLE);
                mButtonAudio.setVisibility(View.VISIBLE);
                mButtonSend.setVisibility(View.INVISIBLE);

                // The text field is now hidden, so the keyboard is closed.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                }
            }
            else {
                // Text mode lets the field grow to four lines.
                mEditTextContent.setMaxLines(4);
                mImageViewType.setImageResource(R.drawable.chat_audio);

                mEditTextContent.setVisibility(View.VISIBLE);
                mButtonAudio.setVisibility(View.INVISIBLE);
                mButtonSend.setVisibility(View.VISIBLE);
                mEditTextContent.requestFocus();
            }

        }
    };

    View.OnClickListener sendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            JMComment item = new JMComment();
            // Content is read before the field is cleared; clearing also makes the text watcher
            // disable the send button.
            item.content = mEditTextContent.getText().toString();
            mEditTextContent.setText("");
            mButtonSend.setEnabled(false);
            postComment(item);
            // The pending row that postComment inserts makes the list non-empty, so the empty
            // placeholder is hidden and the divider restored.
            comment_null.setVisibility(View.GONE);
            mList.setDivider(getResources().getDrawable(R.drawable.single_line_gray));
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
        }
    };

    /**
     * Loads the next page once the last row is visible; headers count in totalItemCount, e.g. 2
     * headers and 10 comments give 12, reached when firstVisibleItem 5 plus 7 visible rows equals
     * 12.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // This also fires during the first layout; loadNextPage then returns early while
            // mDataStatus is still null.
            if ((firstVisibleItem + visibleItemCount) == (totalItemCount) && !mLoading && !mEndOfList) {
                loadNextPage(false);
            }
        }
    };

    /**
     * Tapping a row or its comment text starts a reply: the comment_reply string formatted with
     * the author's name is stored as the prefix, the comment id as the reply target, and the
     * keyboard is shown.
     */
    View.OnClickListener onListItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                final JMComment item = (JMComment) view.getTag();
                String s = getResources().getString(R.string.comment_reply);
                s = String.format(s, item.user.name);
                mReplyString = s;
                mReplyID = item.id;
                mEditTextContent.setText(s);
                mEditTextContent.requestFocus();
                // Places the cursor after the prefix so typing continues after it.
                Selection.setSelection(mEditTextContent.getText(), mEditTextContent.getText().length());
                InputMethodManager inputManager = (InputMethodManager) mEditTextContent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEditTextContent, 0);
            }
        }
    };

    /**
     * Authors other than the signed-in user get only a reply option; the user's own comments get
     * delete at index 0 and reply at index 1. Returning true consumes the press so the tap
     * listener does not also fire.
     */
    View.OnLongClickListener onListItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View view) {
            if (view.getTag() != null) {
                final JMComment item = (JMComment) view.getTag();
                JMUser user = JWDataHelper.shareDataHelper().getUser();
                // Compares the comment author's id with the signed-in user's id.
                if (!item.user.id.equals(user.id)) // 不是自己的评论，只能回复
                {
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(getActivity());
                    String[] items = { getResources().getString(R.string.reply_comment) };
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                if (view.getTag() != null) {
                                    // Reads the row's tag again when the option is chosen and
                                    // fills the reply prefix the same way as a tap.
                                    JMComment item = (JMComment) view.getTag();
                                    String s = getResources().getString(R.string.comment_reply);
                                    s = String.format(s, item.user.name);
                                    mReplyString = s;
                                    mReplyID = item.id;
                                    mEditTextContent.setText(s);
                                    mEditTextContent.requestFocus();
                                    Selection.setSelection(mEditTextContent.getText(), mEditTextContent.getText().length());
                                    InputMethodManager inputManager = (InputMethodManager) mEditTextContent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.showSoftInput(mEditTextContent, 0);
                                }
                            }
                        }
                    });
                    builder.show();
                    return true;
                }
                else {
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(getActivity());
                    String[] items = { getResources().getString(R.string.delete_comment), getResources().getString(R.string.reply_comment) };
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                delete();
                            }
                            if(which == 1){
                                if (view.getTag() != null) {
                                    JMComment item = (JMComment) view.getTag();
                                    String s = getResources().getString(R.string.comment_reply);
                                    s = String.format(s, item.user.name);
                                    mReplyString = s;
                                    mReplyID = item.id;
                                    mEditTextContent.setText(s);
                                    mEditTextContent.requestFocus();
                                    Selection.setSelection(mEditTextContent.getText(), mEditTextContent.getText().length());
                                    InputMethodManager inputManager = (InputMethodManager) mEditTextContent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.showSoftInput(mEditTextContent, 0);
                                }
                            }
                        }

                        // Asks for confirmation, then calls the destroy endpoint with the id of
                        // the comment captured when the long press began.
                        private void delete() {
                            new AlertDialogPro.Builder(getActivity()).setTitle(R.string.comment_delete)
                                    .setMessage(R.string.comment_delete_affirm)
                                    .setPositiveButton(getResources().getString(R.string.chat_delete_item), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String url = "/api2/comments/destroy?id=" + item.id;
                                            JWDataHelper.shareDataHelper().getJWData(getActivity(), url, new HttpUtil.HttpUtilListener() {
                                                @Override
                                                public void onSuccessJson(Hashtable<String, Object> data) {
                                                    Toast.makeText(getActivity(), R.string.delete_success, Toast.LENGTH_SHORT).show();
                                                    // The count never drops below zero; setCommentInfo
                                                    // also redraws the labels, tells the listener and,
                                                    // with a URL set, reloads the first page.
                                                    if (mCommentCount > 0) {
                                                        mCommentCount--;
                                                        setCommentInfo();
                                                    }
                                                    // Removes the row holding this same comment object.
                                                    mAdapter.remove(item);
                                                    mAdapter.notifyDataSetChanged();
                                                }

                                                @Override
                                                public void onFail() {
                                                    Toast.makeText(getActivity(), R.string.delete_error, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
                        }
                    });
                    builder.show();
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Pull-to-refresh reloads from the first page.
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadNextPage(true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.comment_fragment, container, false);

        mList = (ListView) rootView.findViewById(R.id.listView);
        View layoutHeader = rootView.findViewById(R.id.layoutHeader);
        commentProgressBar = (ProgressBar) rootView.findViewById(R.id.comment_progressBar);
        tvMsg = (TextView) rootView.findViewById(R.id.tv_msg);
        comment_null = rootView.findViewById(R.id.comment_null);

        // 每次都要通过LayoutParams来重新设置ListView的布局
        if (mHeaderview != null) {
            // The caller's header is added first, so it sits above the counts bar.
            AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            mHeaderview.setLayoutParams(headerParams);
            mList.addHeaderView(mHeaderview);
        }

        // The counts bar is taken out of its place in the inflated layout and added as a list
        // header so it scrolls with the comments; its text views are looked up from rootView
        // before it is moved.
        ViewGroup v = (ViewGroup) layoutHeader.getParent();
        mTextViewForwards = (TextView) rootView.findViewById(R.id.textViewForwards);
        mTextViewComments = (TextView) rootView.findViewById(R.id.textViewComments);
        mTextViewFavorites = (TextView) rootView.findViewById(R.id.textViewFavorites);
        v.removeView(layoutHeader);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        layoutHeader.setLayoutParams(params);
        mList.addHeaderView(layoutHeader);
        // getView builds its own CommentItemView rows, so the layout id given here is never
        // inflated.
        mAdapter = new CommentAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice);
        mList.setAdapter(mAdapter);
        mList.setOnScrollListener(onScrollListener);

        mImageViewType = (ImageView) rootView.findViewById(R.id.imageViewType);
        mEditTextContent = (EditText) rootView.findViewById(R.id.editTextContent);
        mLayoutAudioIcon = (LinearLayout) rootView.findViewById(R.id.layoutAudioIcon);
        mButtonAudio = (Button) rootView.findViewById(R.id.buttonAudio);
        mButtonSend = (Button) rootView.findViewById(R.id.buttonSend);
        mButtonSend.setOnClickListener(sendListener);
        mImageViewType.setOnClickListener(commentTypeListener);
        // Pressing, dragging and releasing this button drive recording.
        mButtonAudio.setOnTouchListener(audioButtonListener);
        // Enables send for non-empty text and opens the contact picker when one '@' is typed.
        mEditTextContent.addTextChangedListener(watcher);
        mEditTextContent.requestFocus();
        if (isFocusable) {
            mEditTextContent.setFocusable(true);
            mEditTextContent.setFocusableInTouchMode(true);
            mEditTextContent.requestFocus();
        }
        mImageViewAudioIcon = (ImageView) rootView.findViewById(R.id.imageViewAudioIcon);
        mTextViewAudioTip = (TextView) rootView.findViewById(R.id.textViewAudioTip);
        snsCommentNumber = rootView.findViewById(R.id.sns_comment_number);
        fileCommentNumber = (TextView) rootView.findViewById(R.id.file_comment_number);
        // For app types 4 and 6 the per-file comment count replaces the comment-number row.
        if (4 == mAppType || 6 == mAppType) {
            snsCommentNumber.setVisibility(View.GONE);
            fileCommentNumber.setVisibility(View.VISIBLE);
        }

        // A cancelled Timer cannot schedule again, so each new view gets a fresh one, cancelled in
        // onDestroyView.
        mRecordTimer = new Timer();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (mRecordTimer != null) {
            // Drops any amplitude polling still scheduled for this view.
            mRecordTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the counts and, with a URL set, reloads the first page each time the fragment
        // resumes.
        setCommentInfo();
    }

    public void setHeader(View v) {
        mHeaderview = v;
    }

    /**
     * Only stores the counts while detached; onResume applies them later.
     */
    public void setCommentInfo(int ForwardCount, int CommentCount, int FavoriteCount) {
        Context c = getActivity();
        mForwardCount = ForwardCount;
        mCommentCount = CommentCount;
        mFavoriteCount = FavoriteCount;

        if (c != null) {
            setCommentInfo();
        }
    }

    /**
     * Receives the current comment count each time setCommentInfo runs.
     */
    public interface CommentInfoChange {
        void commentNumberChange(int commentNumber);
    }

    public void setCommentInfoChange(CommentInfoChange commentChnage) {
        mCommentChnage = commentChnage;
    }

    /**
     * The listener is told first, even with no activity attached. For a count of 0 or 1, every
     * lowercase "s" is removed from that label's format string, so a format like "%d comments"
     * gives "1 comment".
     */
    private void setCommentInfo() {
        if (mCommentChnage != null) {
            mCommentChnage.commentNumberChange(mCommentCount);
        }
        Activity activity = getActivity();
        if (activity != null) {
            Resources r = getActivity().getResources();
            if (r != null) {
                String Forwards = r.getString(R.string.comment_forwards);
                String Comments = r.getString(R.string.comment_comments);
                String Favorites = r.getString(R.string.comment_favorites);
                if ((mForwardCount == 0 || mForwardCount == 1) && Forwards.contains("s")) {
                    Forwards = Forwards.replace("s", "");
                }
                if ((mCommentCount == 0 || mCommentCount == 1) && Comments.contains("s")) {
                    Comments = Comments.replace("s", "");
                }
                if ((mFavoriteCount == 0 || mFavoriteCount == 1) && Favorites.contains("s")) {
                    Favorites = Favorites.replace("s", "");
                }
                mTextViewForwards.setText(String.format(Forwards, mForwardCount));
                mTextViewComments.setText(String.format(Comments, mCommentCount));
                mTextViewFavorites.setText(String.format(Favorites, mFavoriteCount));

                // Each call with a URL set reloads the first page; loadNextPage ignores it while a
                // load is in progress.
                if (mAppURL.length() > 0) {
                    loadNextPage(true);
                }

                // Both counts at -1 hide the forward and favorite labels and show the
                // comment-number row instead.
                if (mForwardCount == -1 && mFavoriteCount == -1) {
                    mTextViewForwards.setVisibility(View.GONE);
                    mTextViewFavorites.setVisibility(View.GONE);
                    snsCommentNumber.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void setAppURL(String appURL, int appType, String appID) {
        mAppURL = appURL;
        mAppType = appType;
        mAppID = appID;
    }

    /**
     * A refresh fetches mAppURL from the network; a next page appends max_id set to the stored
     * cursor and uses the helper's cached copy of that URL if there is one, else fetches it.
     */
    private void loadNextPage(final boolean isRefresh) {
        if (mLoading)
            return;

        // The next page needs a cursor, so without a stored status only a refresh may start a
        // load.
        if (mDataStatus != null || isRefresh) {
            mLoading = true;
        }
        else {
            return;
        }
        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                // Responses that arrive after onDestroy are dropped.
                if (isDestroy) return;
                udpateAdapter(isRefresh, data);

                // Cleared only after udpateAdapter returns, so the setCommentInfo it calls finds a
                // load in progress and does not start another refresh.
                mLoading = false;
                //获得数据之后隐藏掉浮层 不再显示
                commentProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFail() {
                // A failed load shows the empty placeholder and its message.
                Log.w("", "load as list failed!");
                mLoading = false;
                comment_null.setVisibility(View.VISIBLE);
                tvMsg.setVisibility(View.VISIBLE);
                commentProgressBar.setVisibility(View.GONE);
            }
        };

        if (isRefresh) {
            // A refresh allows paging again after an earlier end of list.
            mEndOfList = false;
            helper.getJWData(getActivity(), mAppURL, listener);
        }
        else {
            String url = helper.urlAppendingParam(mAppURL, "max_id", mDataStatus.next_cursor);
            Hashtable<String, Object> data = helper.getJWDataCache(url);
            if (data == null) {
                helper.getJWData(getActivity(), url, listener);
            }
            else {
                // A cached page is applied at once; mLoading is cleared afterwards for the same
                // reason as in the network callback.
                udpateAdapter(isRefresh, data);
                mLoading = false;
            }
        }
    }

    /**
     * Scratch list in mail mode; in other modes it is replaced by the list taken from each
     * response.
     */
    private ArrayList<JMComment> snsList = new ArrayList<JMComment>();

    /**
     * In mail mode the comments come from the first mail in the JMmail response, otherwise from
     * JMComments. A refresh clears the old rows only when the new page has comments; an empty page
     * leaves the adapter as is and shows the placeholder.
     */
    private void udpateAdapter(boolean isRefresh, Hashtable<String, Object> data) {
        if (isDestroy) return;
        snsList.clear();
        if (isCommentEmail) {
            JMmail mail = (JMmail) data.get("JMmail");
            if (mail != null && mail.list != null) {
                // Only list[0] is read.
                for (JMComment co : mail.list[0].comments) {
                    snsList.add(co);
                }
            }
        }
        else {
            snsList = (ArrayList<JMComment>) data.get("JMComments");
        }
        // Replaced on every page, so the next load continues from this page's cursor.
        mDataStatus = (JMStatus) data.get("JMStatus");
        if (snsList != null && snsList.size() > 0) {
            if (isRefresh) {
                mAdapter.clear();
            }

            //评论数
            String s2 = getResources().getString(R.string.file_comment_number);
            // Shows the size of this page, not the server total.
            fileCommentNumber.setText(String.format(s2, snsList.size()));

            mAdapter.addAll(snsList);
            comment_null.setVisibility(View.GONE);
            if (isAdded()) {
                mList.setDivider(getResources().getDrawable(R.drawable.single_line_gray));
            }
        }
        else {
            comment_null.setVisibility(View.VISIBLE);
            tvMsg.setVisibility(View.VISIBLE);
            mList.setDivider(null);
        }

        // No status, a null cursor or an empty cursor all end paging.
        if (mDataStatus == null) {
            mEndOfList = true;
        }
        else {
            if (mDataStatus.next_cursor == null || mDataStatus.next_cursor.equalsIgnoreCase("")) {
                mEndOfList = true;
            }
            // The server's total replaces the local count.
            mCommentCount = mDataStatus.total_num;
        }
        setCommentInfo();
    }

    /**
     * Previous text, used to tell that exactly one character was added.
     */
    private String oldStr = "";
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 输入了一个"@"时打开联系人选择
            if (s.length() == oldStr.length() + 1 && s.length() > start + before && s.charAt(start + before) == '@') {
                Intent mIntent = new Intent(getActivity(), ObjectSelectActivity.class);
                mIntent.putExtra("Title", getResources().getString(R.string.select_contacts_aite));
                mIntent.putExtra("ObjectType", 268435455);
                mIntent.putExtra("SelecteMode", 0);
                mIntent.putExtra("FavoriteObjects", true);
                // Request code 7 is what onActivityResult checks for.
                startActivityForResult(mIntent, 7);
                getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
            oldStr = s.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            System.out.println(s + "##" + start + "##" + count + "##" + after);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any character, spaces included, enables sending.
            if (s.length() > 0) {
                mButtonSend.setEnabled(true);
            }
            else {
                mButtonSend.setEnabled(false);
            }
        }
    };

    /**
     * Down starts recording and polling, up or cancel stops it, and moving past INTERVAL toggles
     * the cancel state. Returning false leaves the button's own touch handling in place.
     */
    View.OnTouchListener audioButtonListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            final int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                beginY = event.getY();

                mButtonAudio.setText(R.string.chat_release_to_end);
                mButtonAudio.setBackgroundResource(R.drawable.background_round_corner);
                mTextViewAudioTip.setText(R.string.chat_moveup_to_cancel);

                mLayoutAudioIcon.setVisibility(View.VISIBLE);

                // On failure startRecord leaves mMediaRecorder null, so no polling is scheduled.
                startRecord();

                preCancel = false;
                mRecordTimerTask = new AudioTimerTask();
                if (mMediaRecorder != null) {
                    // Polls once right away, then every 300 ms.
                    mRecordTimer.schedule(mRecordTimerTask, 0, 300);
                }
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mRecordTimerTask.cancel();
                // Read before stopRecord sets the recorder to null.
                boolean recorded = mMediaRecorder != null;
                stopRecord();

                mButtonAudio.setText(R.string.chat_press_to_record);
                mButtonAudio.setBackgroundResource(R.drawable.border_round_corner);

                mLayoutAudioIcon.setVisibility(View.GONE);

                // Nothing is posted after an upward drag, a system cancel, or a recording that
                // never started.
                if (preCancel || action == MotionEvent.ACTION_CANCEL || !recorded) {
                    // do nothing.
                }
                else {
                    long recordEnd = (new Date()).getTime();
                    // Whole seconds, truncated; more than 1 is needed, so 1999 ms gives 1 and is
                    // dropped while 2500 ms gives 2 and is posted with audio_time 2.
                    long timelen = (recordEnd - mRecordStart) / 1000;
                    if (timelen > 1) {
                        // postComment uploads the path in aac as the attachment and later caches
                        // it under the server's URL.
                        String fileURL = "file://" + mAudioFile;
                        JMComment item = new JMComment();
                        item.audio = new JMAudio();
                        // Local id built from the current time in milliseconds.
                        item.audio.id = Long.toString(new Date().getTime());
                        item.audio.aac = fileURL;
                        item.audio.audio_time = (int) timelen;
                        item.content = "";
                        postComment(item);
                        comment_null.setVisibility(View.GONE);
                        mList.setDivider(getResources().getDrawable(R.drawable.single_line_gray));
                    }
                }
            }
            if (action == MotionEvent.ACTION_MOVE) {
                // Positive when the finger has moved up from where it went down.
                float moveY = beginY - event.getY();
                if (moveY > INTERVAL && !preCancel) {
                    mButtonAudio.setText(R.string.chat_release_to_cancel);
                    mTextViewAudioTip.setText(R.string.chat_release_to_cancel);
                    preCancel = true;
                }
                // Moving back under the limit restores the normal prompts.
                if (moveY < INTERVAL && preCancel) {
                    mButtonAudio.setText(R.string.chat_release_to_end);
                    mTextViewAudioTip.setText(R.string.chat_moveup_to_cancel);
                    preCancel = false;
                }
            }
            return false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 选择了要@的联系人，把名字插入到光标处
        if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            List<JMUser> list = (List<JMUser>) data.getSerializableExtra("SelectedUsers");
            JMUser user = list.get(0);
            String str = mEditTextContent.getText().toString();
            int Position = mEditTextContent.getSelectionStart();
            String s = str.substring(0, Position);
            s = s + user.name + " ";
            int p = s.length();
            s = s + str.substring(Position);
            mEditTextContent.setText(s);
            mEditTextContent.setSelection(p);
            MailActivity.openKeybord(mEditTextContent, getActivity());

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every row is a CommentItemView with one view type; recycled rows keep their listeners, and
     * the tag is reset on each bind so the click handlers receive the comment now shown.
     */
    public class CommentAdapter extends ArrayAdapter<JMComment> {
        public CommentAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            JMComment item = getItem(position);
            CommentItemView itemView = null;
            if (view == null) {
                itemView = new CommentItemView(getActivity());
                view = itemView;
                view.setOnClickListener(onListItemClickListener);
                view.setOnLongClickListener(onListItemLongClickListener);
                // The comment text gets the same tap listener and tag, so tapping the text also
                // starts a reply.
                itemView.mTextViewComment.setOnClickListener(onListItemClickListener);

            }
            else {
                itemView = (CommentItemView) view;
            }
            itemView.setCommentItem(item);
            view.setTag(item);
            itemView.mTextViewComment.setTag(item);
            return view;
        }
    }

    // ======================= Audio recorder =============================//
    private synchronized void startRecord() {
        // Synchronized on the fragment, as is the timer's amplitude read. A recorder left from
        // before is reused; a new one records the microphone into an MPEG-4 container with AAC
        // under JWDataHelper.tempDir.
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The file name is fixed, so each new recording writes to the same path.
            mAudioFile = JWDataHelper.tempDir + "/" + "JoywokAudio" + ".aac";
            mMediaRecorder.setOutputFile(mAudioFile);

        }
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();

            // start time.
            mRecordStart = (new Date()).getTime();
        }
        catch (IOException e) {
            e.printStackTrace();
            // Releasing and nulling the recorder tells the touch handler that no recording
            // started.
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * stop can throw, for example when almost nothing was recorded; finally still resets, releases
     * and nulls the recorder, and a missing recorder is ignored.
     */
    private synchronized void stopRecord() {
        if (mMediaRecorder == null) return;
        try {
            mMediaRecorder.stop();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Runs on the Timer's thread: reads the loudness under the fragment lock, then posts the icon
     * change to the main looper. Its drawables are loaded when the touch handler creates the task.
     */
    private class AudioTimerTask extends TimerTask {
        Drawable drawableVol = getResources().getDrawable(R.drawable.record_vol_level);
        Drawable drawableCancel = getResources().getDrawable(R.drawable.record_cancel);

        @Override
        public void run() {
            final int volume_level;
            synchronized (CommentFragment.this) {
                if (mMediaRecorder == null) return;
                // getMaxAmplitude returns the peak since the last call, 0 to 32767, so dividing by
                // 4096 gives levels 0 to 7, e.g. 12000 gives 2.
                volume_level = (mMediaRecorder.getMaxAmplitude() / 4096);
            }

            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (preCancel) {
                        mImageViewAudioIcon.setImageDrawable(drawableCancel);
                    }
                    else {
                        drawableVol.setLevel(volume_level);
                        mImageViewAudioIcon.setImageDrawable(drawableVol);
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Mail mode changes how pages are parsed, which endpoint postComment uses and which extra
     * fields it sends.
     */
    boolean isCommentEmail = false;
    String postUrl = "/api2/comments/comment?";

    /**
     * Must be called before any comment is posted or loaded for the mail.
     */
    public void commentEmail(JMmail m) {
        isCommentEmail = true;
        postUrl = "/api2/mail/comment?";
        mail = m;
    }

    private JMmail mail;

    /**
     * Stamps the comment with the signed-in user and the current time, shows it at the top with
     * post_status 1, then uploads; on success the server's comment replaces the row, otherwise the
     * row gets post_status 3.
     */
    public void postComment(final JMComment item) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        List<String> files = new ArrayList<String>();

        params.put("content", item.content);
        item.user = helper.getUser();
        item.setCreated_at(new Date().getTime());

        // comment_type is 0 for text and 2 for audio; mail mode repeats it as type.
        if (item.audio == null) {
            params.put("comment_type", "0");

            if (isCommentEmail) {
                params.put("type", "0");
            }
        }
        else {
            params.put("comment_type", "2");
            files.add(item.audio.aac);

            if (isCommentEmail) {
                params.put("type", "2");
            }
        }

        // replyString.
        if (mReplyString != null) {
            // reply_id is sent only when the content starts with the stored prefix, so editing the
            // prefix away sends a plain comment.
            int index = item.content.indexOf(mReplyString);
            if (index == 0) {
                params.put("reply_id", mReplyID);
            }
        }
        params.put("app_id", mAppID);
        params.put("app_type", JMAppInfo.getAppTypeString(mAppType));
        if (isCommentEmail) {
            // Mail mode also identifies the mail being commented on.
            params.put("id", mail.id);
            params.put("im_id", mail.im_id);
        }

        item.post_status = 1;
        // Shown right away, before the server answers.
        mAdapter.insert(item, 0);

        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onProgress(double bytePercent) {

            }

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                if (isDestroy) return;

                // The response holds either a JMComment or, for mail comments, a JMMailComment.
                JMComment comment = (JMComment) data.get("JMComment");
                if (comment == null) {
                    JMMailComment mc = ((JMMailComment) data.get("JMMailComment"));
                    comment = mc;
                }
                if (comment != null) {
                    // remove & insert its inserted at head.
                    if (comment != null && comment.audio != null) {
                        // Maps the server's audio URL to the local file, then stores the file's
                        // bytes in HttpCache under the server URL so playback can use local data.
                        helper.addCacheItem(comment.audio.aac, item.audio.aac);

                        // added to http cache.
                        String fileURL = item.audio.aac;
                        if (fileURL.startsWith("file://")) {
                            fileURL = fileURL.substring("file://".length());
                        }
                        HttpCache cache = HttpCache.shareHttpCache(getActivity().getApplicationContext());
                        File f = new File(fileURL);
                        // The file length is cast to int and read with a single read call.
                        int fileLength = (int) f.length();

                        FileInputStream fileStream;
                        try {
                            fileStream = new FileInputStream(fileURL);
                            byte[] fileData = new byte[fileLength];
                            fileStream.read(fileData, 0, fileLength);
                            cache.addDataToCache(comment.audio.aac, fileData);
                            fileStream.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Removes the pending row by reference and puts the server's version at the
                    // top.
                    mAdapter.remove(item);
                    mAdapter.insert(comment, 0);
                }
                else {
                    item.post_status = 3;
                }

                // Runs whether or not a comment came back; setCommentInfo then redraws the labels
                // and, with a URL set, reloads the first page.
                mCommentCount++;
                setCommentInfo();
                mAdapter.notifyDataSetChanged();

            }

            @Override
            public void onFail() {
                item.post_status = 3;
                mAdapter.notifyDataSetChanged();
            }
        };

        // Mail comments upload their attachment under attach[], others under attachment[].
        if (isCommentEmail) {
            helper.putJWData(postUrl, params, "attach[]", files, listener);
        }
        else {
            helper.putJWData(postUrl, params, "attachment[]", files, listener);
        }
        // The reply target is cleared after every send, while mReplyString is kept.
        mReplyID = "";
    }

    /**
     * Set in onDestroy; the network callbacks check it before touching views.
     */
    private boolean isDestroy = false;

    @Override
    public void onDestroy() {
        isDestroy = true;
        super.onDestroy();
    }
}
