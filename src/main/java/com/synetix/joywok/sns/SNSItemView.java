/*
 * Renders one activity-stream post as a RelativeLayout, either as a feed row or as the header of a
 * detail page. The (Context, boolean) constructor fixes the mode, inflates the matching layout and
 * wires the child views. setSnsItem binds a JMActiveStream: app or private-message header, author
 * and meta line, body text with an expand toggle, counters, first comment, forwarded or file
 * original, location, an attachment strip sized by file count, and one link, app-dynamic or
 * recommended-user card. Like and favorite change the bound item at once, animate the icon, send
 * the request and undo the change on failure. Pinning, deleting, forwarding and opening details go
 * through dialogs, intents and the SnsItemListener and RefreshCallBack that the owner sets.
 */
package com.synetix.joywok.sns;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.data.JMAppInfo;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMComment;
import com.synetix.joywok.data.JMDepartment;
import com.synetix.joywok.data.JMDynamic;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMLink;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.image.PhotoBrowserSlider;
import com.synetix.joywok.joymail.MailActivity;
import com.synetix.joywok.task.TaskDetailActivity;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.MapShowActivity;
import com.synetix.joywok.yochat.PlayAudio;

import java.util.ArrayList;
import java.util.Hashtable;

public class SNSItemView extends RelativeLayout {

    /**
     * Looked up by id in the constructor and may be null if the inflated layout lacks that id,
     * which is why setTopPaddingViewVisiable checks it before use.
     */
    private View mTopPaddingView = null;

    /**
     * Fixed at construction; it picks the layout and decides which child views and click listeners
     * exist, and most binding and refresh methods branch on it.
     */
    private boolean mIsDetailView = false;

    /**
     * Zero, so mLayoutWidth is simply the full screen width in pixels; any non-zero value here is
     * in dp and is scaled by density in the constructor.
     */
    private final int LAYOUT_MARGIN = 0;
    private Context mContext;
    /**
     * The item last passed to setSnsItem, the same object as the item field. favorite and
     * likeAction change its flags, counts and likers in place, so any other holder of this object
     * sees the new values.
     */
    public JMActiveStream mItem;
    /**
     * Computed once in the constructor; the base for attachment widths in setSnsItem and for the
     * width of the link card's text views.
     */
    private int mLayoutWidth;

    private View mLayoutApp;
    private View mLayoutContent;
    private View mLayoutOriginal;
    private View mScrollViewFiles;
    private View mLayoutLink;
    private View mLayoutLocation;
    private View mLayoutOperation;
    private View mLayoutComment;

    private View mActionFavorite;
    private View mActionForward;
    private View mActionLike;

    private TextView mTextCollectNum;
    private TextView mTextLikeNum;
    private TextView mForwordNum;

    private TextView mTextViewForwards;
    private TextView mTextViewComments;
    private TextView mTextViewLikes;
    private TextView mTextViewFavorites;

    private TextView mTextViewAppType;
    private TextView mTextViewAppName;
    private ImageView mImageViewAppIcon;
    /**
     * Kept from the app icon view so setSnsItem can change only its level: the app type number for
     * app posts, or 10 for private messages. Which picture each level shows depends on the
     * drawable resource.
     */
    private Drawable mImageViewAppDrawable;
    private ImageView mImageViewAvatar;
    private TextView mTextViewUserName;
    private TextView mTextViewCreatedAt;
    private ImageView mImageViewMore;
    private SnsTextView mTextViewContent;
    private TextView mTextViewPostBy;
    private SnsTextView mTextViewOriginal;
    private LinearLayout mLayoutFileList;
    private TextView mTextViewFileCount;
    private ImageView mImageViewIcon;
    private ImageView mImageViewBackground;
    private TextView mTextViewSubject;
    private TextView mTextViewLink1;
    private TextView mTextViewLink2;
    private View mViewCover;
    private TextView mTextViewLocation;
    private ImageView mImageViewLocation;
    private ImageView mImageViewForward;
    private ImageView mImageViewFavorite;
    private ImageView mImageViewLike;
    private TextView mTextViewComment;
    private View mLayoutLike;
    private ImageView mLikeIcon;
    private TextView mTvLikes;
    private ImageView mImageTop;
    private TextView mTextViewCommentUser;
    private SnsTextView mTextViewCommentContent;
    private TextView showDetail;


    /**
     * These four sizes start in dp and are multiplied by the screen density once in the
     * constructor, truncated to int; with density 1.5, ICON_SIZE becomes 120 and
     * SINGLE_IMAGE_HEIGHT 600 pixels.
     */
    private int ICON_SIZE = 80;
    private int SINGLE_IMAGE_HEIGHT = 400;
    private int MULTI_IMAGE_HEIGHT = 200;
    private int LOCATION_IMAGE_HEIGHT = 250;

    /**
     * Shared helper used here for image loading, network requests, the current user, relative time
     * text and dp-to-px conversion.
     */
    JWDataHelper helper = JWDataHelper.shareDataHelper();

    /**
     * Set by the five-argument setSnsItem: app_id goes into the sticky request, isSticky allows
     * the pin entry in the more menu, and sticky_to_type picks the wording of the pin
     * confirmation.
     */
    String app_id;
    boolean isSticky;
    JMActiveStream item;
    int sticky_to_type;

    /**
     * Message 0 redraws the like state and message 1 the favorite state. Both are sent 200 ms
     * after an icon animation starts, so the icon changes while the animation is still running.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                likeChangeIcon();
            } else if (msg.what == 1) {
                favoriteChangeIcon();
            }
        }
    };

    /**
     * The two framework constructors only call super; mContext and every child-view field stay
     * unset, so only the (Context, boolean) constructor prepares the view for setSnsItem.
     */
    public SNSItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SNSItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates the detail or list layout, scales the size fields by density, sizes the link and
     * location views, caches all child views and attaches listeners. The text-tap, comment, more,
     * like, favorite and forward listeners are attached only in list mode.
     */
    public SNSItemView(Context context, boolean isDetail) {
        super(context);

        mContext = context;
        mIsDetailView = isDetail;

        // Inflating with attachToRoot true makes the layout's views children of this view, so the
        // findViewById calls below find them.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int resId;
        if (mIsDetailView) {
            resId = R.layout.sns_item_detail;
            inflater.inflate(resId, this, true);
        } else {
            resId = R.layout.sns_item;
            inflater.inflate(resId, this, true);
            // The show-detail toggle exists only in the list layout; in detail mode showDetail
            // stays null, which is why setSnsItem checks it before use.
            showDetail = (TextView) findViewById(R.id.tv_show_detail);
            showDetail.setOnClickListener(moreClick);//展开更多
        }
        mTopPaddingView = findViewById(R.id.top_paddiing_view);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Worked example at density 3: ICON_SIZE 80 to 240, SINGLE_IMAGE_HEIGHT 400 to 1200,
        // MULTI_IMAGE_HEIGHT 200 to 600, LOCATION_IMAGE_HEIGHT 250 to 750 pixels.
        ICON_SIZE *= dm.density;
        SINGLE_IMAGE_HEIGHT *= dm.density;
        MULTI_IMAGE_HEIGHT *= dm.density;
        LOCATION_IMAGE_HEIGHT *= dm.density;
        // With LAYOUT_MARGIN 0 on a 1080-pixel-wide screen this gives 1080.
        mLayoutWidth = (int) (dm.widthPixels - LAYOUT_MARGIN * dm.density);

        mLayoutApp = findViewById(R.id.layoutApp);
        mLayoutContent = findViewById(R.id.layoutContent);
        mLayoutOriginal = findViewById(R.id.layoutOriginal);
        mScrollViewFiles = findViewById(R.id.scrollViewFiles);
        mLayoutLink = findViewById(R.id.layoutLink);
        mLayoutLocation = findViewById(R.id.layoutLocation);
        mLayoutOperation = findViewById(R.id.layoutOperation);
        mLayoutComment = findViewById(R.id.layoutComment);
        mActionFavorite = findViewById(R.id.action_favorite);
        mActionForward = findViewById(R.id.action_forward);
        mActionLike = findViewById(R.id.action_like);

        mTextCollectNum = (TextView) findViewById(R.id.tv_collect_num);
        mTextLikeNum = (TextView) findViewById(R.id.tv_like_num);
        mForwordNum = (TextView) findViewById(R.id.tv_forward_num);

        // The four counter text views exist only in the detail layout and are read only by the
        // detail branch of setCommentInfo.
        if (mIsDetailView) {
            mTextViewForwards = (TextView) findViewById(R.id.textViewForwards);
            mTextViewComments = (TextView) findViewById(R.id.textViewComments);
            mTextViewLikes = (TextView) findViewById(R.id.textViewLikes);
            mTextViewFavorites = (TextView) findViewById(R.id.textViewFavorites);
        }

        mTextViewAppType = (TextView) findViewById(R.id.textViewAppType);
        mTextViewAppName = (TextView) findViewById(R.id.textViewAppName);
        mImageViewAppIcon = (ImageView) findViewById(R.id.imageViewAppIcon);
        mImageViewAppDrawable = mImageViewAppIcon.getDrawable();
        mImageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
        mTextViewUserName = (TextView) findViewById(R.id.textViewUserName);
        mTextViewCreatedAt = (TextView) findViewById(R.id.textViewCreatedAt);
        mImageViewMore = (ImageView) findViewById(R.id.imageViewMore);
        mTextViewContent = (SnsTextView) findViewById(R.id.textViewContent);
        mTextViewPostBy = (TextView) findViewById(R.id.textViewPostBy);
        mTextViewOriginal = (SnsTextView) findViewById(R.id.textViewOriginal);
        mLayoutFileList = (LinearLayout) findViewById(R.id.layoutFileList);
        mTextViewFileCount = (TextView) findViewById(R.id.textViewFileCount);

        mImageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);
        // Room taken by the link icon plus 20 dp. With a 60-pixel icon at density 3 this is 60 +
        // 60 = 120, so the subject and both link lines get 1080 - 120 = 960 pixels on a 1080-pixel
        // screen.
        int linkMargin = (int) (mImageViewIcon.getLayoutParams().width + 20 * dm.density);
        mImageViewBackground = (ImageView) findViewById(R.id.imageViewBackground);
        // The link background image covers half the layout width and takes its height from the
        // link card's layout params as inflated.
        mImageViewBackground.getLayoutParams().width = mLayoutWidth / 2;
        mImageViewBackground.getLayoutParams().height = mLayoutLink.getLayoutParams().height;
        mTextViewSubject = (TextView) findViewById(R.id.textViewSubject);
        mTextViewSubject.getLayoutParams().width = mLayoutWidth - linkMargin;
        mTextViewLink1 = (TextView) findViewById(R.id.textViewLink1);
        mTextViewLink1.getLayoutParams().width = mLayoutWidth - linkMargin;
        mTextViewLink2 = (TextView) findViewById(R.id.textViewLink2);
        mTextViewLink2.getLayoutParams().width = mLayoutWidth - linkMargin;
        mViewCover = findViewById(R.id.viewCover);

        mTextViewLocation = (TextView) findViewById(R.id.textViewLocation);
        mImageViewLocation = (ImageView) findViewById(R.id.imageViewLocation);
        // The location preview gets a fixed height and the full layout width, whatever size the
        // map image has.
        mImageViewLocation.getLayoutParams().height = LOCATION_IMAGE_HEIGHT;
        mImageViewLocation.getLayoutParams().width = mLayoutWidth;

        mImageViewForward = (ImageView) findViewById(R.id.imageViewForward);
        mImageViewFavorite = (ImageView) findViewById(R.id.imageViewFavorite);
        mImageViewLike = (ImageView) findViewById(R.id.imageViewLike);
        mTextViewComment = (TextView) findViewById(R.id.textViewComment);

        mLayoutLike = findViewById(R.id.layout_like);
        mLikeIcon = (ImageView) findViewById(R.id.like_icon);
        mTvLikes = (TextView) findViewById(R.id.tv_likes);
        mImageTop = (ImageView) findViewById(R.id.image_top);

        mTextViewCommentUser = (TextView) findViewById(R.id.textViewCommentUser);
        mTextViewCommentContent = (SnsTextView) findViewById(R.id.textViewCommentContent);

        // Avatar, app icon and location taps work in both modes; every listener below this check
        // is attached only to list rows.
        mImageViewAppIcon.setOnClickListener(showShareRange);
        mImageViewAvatar.setOnClickListener(showPersonalInfo);
        mImageViewLocation.setOnClickListener(showLocation);

        if (!isDetail) {
            mImageViewMore.setOnClickListener(moreOperation);
            mTextViewComment.setOnClickListener(doComment);
            mTextViewCommentContent.setOnTextClick(snsClick);
            mTextViewContent.setOnTextClick(snsClick);
            mTextViewOriginal.setOnTextClick(snsClick);
            mActionFavorite.setOnClickListener(doFavorite);
            mActionForward.setOnClickListener(doForward);
            mActionLike.setOnClickListener(likeClickListener);
        }
    }

    /**
     * Binds with sticky off and no app id; passes -1 as sticky type, which matches none of the
     * sticky_to_type wordings in stickyAction.
     */
    public void setSnsItem(JMActiveStream asItem, int excludeAppType) {
        setSnsItem(asItem, excludeAppType, false);
    }

    public void setSnsItem(JMActiveStream asItem, int excludeAppType, boolean sticky) {
        setSnsItem(asItem, excludeAppType, sticky, null, -1);
    }


    /**
     * Main binding step; it must run before any tap or action method, since they all read mItem or
     * item. It can be called again on the same view: the file strip is rebuilt, and the link card
     * and icon listener are reset before the new item is drawn.
     */
    public void setSnsItem(JMActiveStream asItem, int excludeAppType, boolean sticky, String id, int type) {
        item = asItem;
        mItem = asItem;
        isSticky = sticky;
        sticky_to_type = type;
        app_id = id;
        // A private message takes priority over app info: the header shows the private-message
        // label with an empty name and drawable level 10.
        if (item.pm_flag == 1) {
            mTextViewAppType.setText(mContext.getResources().getString(R.string.sns_private_message));
            mTextViewAppName.setText("");
            mImageViewAppDrawable.setLevel(10);
            mLayoutApp.setVisibility(View.VISIBLE);
        } else if (item.appinfo != null && excludeAppType != item.appinfo.getApp_type_enum()) {
            String s = mContext.getResources().getString(R.string.sns_from_app) + " ";
            String[] appType = mContext.getResources().getStringArray(R.array.sns_app_type);
            // Guards the label lookup: if the type number is not below the array length, for
            // example 7 with a five-entry array, the header shows only the from-app prefix
            // followed by the app name.
            if (appType.length > item.appinfo.getApp_type_enum()) {
                // Type 2 uses a separate team label when the app's type string is jw_n_dept, and
                // the array entry otherwise.
                if (item.appinfo.getApp_type_enum() == 2) {
                    if ("jw_n_dept".equals(item.appinfo.type)) {
                        s += getResources().getString(R.string.group_team_str);
                    } else {
                        s += appType[item.appinfo.getApp_type_enum()];
                    }
                } else {
                    s += appType[item.appinfo.getApp_type_enum()];
                }
            }
            mTextViewAppType.setText(s);
            mTextViewAppName.setText(item.appinfo.name);
            mImageViewAppDrawable.setLevel(item.appinfo.getApp_type_enum());
            mLayoutApp.setVisibility(View.VISIBLE);
        } else {
            mLayoutApp.setVisibility(View.GONE);
        }

        // The user and avatar of the item are read without checks. The user id goes into the
        // avatar's tag, where showPersonalInfo reads it back.
        String avatarURL = item.user.avatar.avatar_l;
        mImageViewAvatar.setTag(item.user.id);
        this.helper.setImageToView(2, avatarURL, mImageViewAvatar, R.drawable.default_avatar);
        mTextViewUserName.setText(item.user.name);
        // Builds the meta line from an optional public label, the space, the relative time and the
        // client. A public post in a space with a client reads as: public label, space, time text,
        // client, each joined by a comma and space.
        String str = "";
        if (item.getShare_enum() == 0) {
            str = mContext.getResources().getString(R.string.share_public) + ", ";
        }
        if (item.space != null && !item.space.isEmpty()) {
            str += item.space + ", ";
        }
        str += helper.toTimeAgo(item.getCreated_at());

        // client.length() is called directly, so the item must carry a client string, possibly
        // empty; an empty one adds nothing.
        if (item.client.length() > 0) {
            str += ", " + item.client;
        }

        // Failures while setting the text are printed and skipped, so the rest of the binding
        // still runs.
        try {
            mTextViewCreatedAt.setText(str);
            mTextViewContent.setText(item.content);
            mTextViewContent.scanLinkInfo(item.contain_info);
            // The expanded state lives on the item, so binding the same item again keeps it: 200
            // lines when expanded, 10 when collapsed.
            if (!mIsDetailView) {
                if (mItem.isShowMoreText) {
                    mTextViewContent.setMaxLines(200);
                    showDetail.setText(R.string.sns_close_detail);
                } else {
                    mTextViewContent.setMaxLines(10);
                    showDetail.setText(R.string.sns_show_detail);
                }
            }

            // The toggle is hidden but keeps its space until the text has been laid out and
            // measured.
            if (showDetail != null) {
                showDetail.setVisibility(View.INVISIBLE);
            }
            if (!mIsDetailView) {
                // Posting defers the count until the text view has been laid out, when getLayout
                // can return a layout. The count is kept in lines for moreClick, and the toggle
                // appears only above 10 lines.
                mTextViewContent.post(new Runnable() {
                    @Override
                    public void run() {
                        Layout l = mTextViewContent.getLayout();
                        if (l != null) {
                            lines = l.getLineCount();
                            if (lines > 10) {
                                if (showDetail != null) {
                                    showDetail.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Draws the favorite, like and comment counters from the newly bound item.
        favoriteChangeIcon();
        likeChangeIcon();
        setCommentInfo();

        if (!mIsDetailView) {
            // The more button is shown to the post's author, compared without case, or when
            // pinning is allowed. These are the same two conditions under which moreOperation adds
            // menu entries.
            if (this.helper.getUser().id.equalsIgnoreCase(item.user.id) || isSticky) {
                mImageViewMore.setVisibility(View.VISIBLE);
            } else {
                mImageViewMore.setVisibility(View.INVISIBLE);
            }

            // Only the first comment is previewed; an audio comment shows a fixed placeholder text
            // instead of its content.
            if (!(item.comments != null && item.comments.length > 0 && !mIsDetailView)) {
                mLayoutComment.setVisibility(View.GONE);
            } else {
                mLayoutComment.setVisibility(View.VISIBLE);

                JMComment comment = item.comments[0];
                mTextViewCommentUser.setText(comment.user.name);
                if (comment.audio == null) {
                    mTextViewCommentContent.setText(comment.content);
                    mTextViewCommentContent.scanLinkInfo(comment.contain_info);
                } else {
                    mTextViewCommentContent.setText(mContext.getResources().getString(R.string.sns_audio_comment));
                }
            }
        }
        // From here on the location, files, link card and sticky badge are read from mStream,
        // which becomes the forwarded original for a valid forward. A forward therefore shows the
        // original's attachments, not its own.
        JMActiveStream mStream = item;

        // post_type 2 is a forward. A missing original, or one without id, is treated as deleted:
        // a notice is shown, the sections below are hidden or reset here, and the method returns
        // early.
        if (mStream.post_type == 2) {
            if (mStream.forward_as == null || mStream.forward_as.id == null) {
                mLayoutOriginal.setVisibility(View.VISIBLE);
                mLayoutLocation.setVisibility(View.GONE);

                mTextViewFileCount.setVisibility(View.GONE);
                mScrollViewFiles.setVisibility(View.GONE);
                mLayoutLink.setVisibility(View.GONE);

                mTextViewPostBy.setText(R.string.sns_deletede_msg);
                mTextViewOriginal.setText("");
                // In this early return the pin badge follows the forward's own sticky flag, while
                // the normal path at the end of the method reads it from mStream.
                if (mImageTop != null) {
                    mImageTop.setVisibility(mStream.sticky == 1 ? View.VISIBLE : View.GONE);
                }

                return;
            }
            // For a forward, the original's author fills the posted-by line through the format
            // string, and the original's text and link info fill the original block.
            mStream = mStream.forward_as;

            String s = mContext.getResources().getString(R.string.sns_original_post);

            mTextViewPostBy.setText(String.format(s, mStream.user.name));
            mTextViewOriginal.setText(mStream.content);
            mTextViewOriginal.scanLinkInfo(mStream.contain_info);

            mLayoutOriginal.setVisibility(View.VISIBLE);
        } else if (mStream.post_type == 3) {
            if (mStream.files != null && mStream.files.length > 0) {
                JMAttachment file = mStream.files[0];
                String s = mContext.getResources().getString(R.string.sns_original_file);

                if (file.user != null) {
                    mTextViewPostBy.setText(String.format(s, file.user.name));
                } else {
                    mTextViewPostBy.setText(file.error);
                }

                mTextViewOriginal.setText(null);
                mLayoutOriginal.setVisibility(View.VISIBLE);
            } else {
                mLayoutOriginal.setVisibility(View.GONE);
            }
        } else {
            mLayoutOriginal.setVisibility(View.GONE);
        }

        // Location shows only when there is a location and no files. The address text is set only
        // if share_geo exists; otherwise the text view keeps its previous content.
        if (mStream.location == null || (mStream.files != null && mStream.files.length > 0)) {
            mLayoutLocation.setVisibility(View.GONE);
        } else {
            mLayoutLocation.setVisibility(View.VISIBLE);
            if (mStream.share_geo != null) {
                mTextViewLocation.setText(mStream.share_geo.address);
            }
            try {
                helper.setImageToView(1, mStream.location.preview.url,
                        mImageViewLocation, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sizes the attachment strip by file count. Above three: fixed height MULTI_IMAGE_HEIGHT,
        // a count label, and per-file widths computed in the loop. Three or two: square tiles
        // sharing the width. One: full width, height from the preview. None: the strip is hidden.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int imageSpace = (int) (3 * dm.density);
        JMAttachment[] docList = mStream.files;
        int fileCount = (docList == null ? 0 : docList.length);
        int imageMinSize = (int) (40 * dm.density);
        int imageWidth = 0;
        int imageHeight = 0;
        int scaleType = 2;
        // Clears the tiles of any earlier binding and resets the count label and strip visibility
        // before the cases below.
        mLayoutFileList.removeAllViews();
        mTextViewFileCount.setVisibility(View.GONE);
        mScrollViewFiles.setVisibility(View.VISIBLE);
        // Example at density 3 with five files: imageHeight is 600 pixels, the label shows the
        // count 5, and each tile's width comes from its own preview ratio in the loop.
        if (fileCount > 3) {
            imageHeight = MULTI_IMAGE_HEIGHT;
            String s = mContext.getResources().getString(R.string.sns_files_count);
            mTextViewFileCount.setText(String.format(s, docList.length));
            mTextViewFileCount.setVisibility(View.VISIBLE);
            scaleType = 5;
        } else if (fileCount == 3) {
            // Three tiles with two gaps: at density 3 on a 1080-pixel width, the gap is 9 and each
            // tile is (1080 - 18) / 3 = 354 pixels square.
            imageWidth = (mLayoutWidth - imageSpace * 2) / 3;
            imageHeight = imageWidth;
        } else if (fileCount == 2) {
            // Two tiles with one gap: (1080 - 9) / 2 = 535 pixels square on the same screen.
            imageWidth = (mLayoutWidth - imageSpace) / 2;
            imageHeight = imageWidth;
        } else if (fileCount == 1) {
            scaleType = 1;
            JMAttachment file = docList[0];
            imageWidth = mLayoutWidth;
            // One file: with no preview, or an xlsx or xls file, the height is ICON_SIZE.
            // Otherwise the preview height is clamped between 40 dp and SINGLE_IMAGE_HEIGHT; at
            // density 3 a preview height of 90 becomes 120 and one of 2000 becomes 1200. The raw
            // preview height is compared with pixel limits.
            if (file.preview == null || "xlsx".equals(file.ext_name) || "xls".equals(file.ext_name)) {
                imageHeight = ICON_SIZE;
            } else {
                if (file.preview.height > imageMinSize) {
                    imageHeight = file.preview.height;
                } else {
                    imageHeight = imageMinSize;
                }
                if (imageHeight > SINGLE_IMAGE_HEIGHT) imageHeight = SINGLE_IMAGE_HEIGHT;
            }
        } else {
            mScrollViewFiles.setVisibility(View.GONE);
        }

        // With more than three files this tracks the tallest clamped preview height, capped at
        // imageHeight after the loop; with three or fewer it simply equals imageHeight.
        float maxImageHeight = 0;
        for (int i = 0; i < fileCount; i++) {
            JMAttachment file = docList[i];
            if (fileCount > 3) {
                float fileWidth = 0, fileHeight = 0;
                if (file.preview != null) {
                    fileWidth = file.preview.width;
                    fileHeight = file.preview.height;
                }
                // Previews smaller than 40 dp, or missing, count as 40 dp. The factor only
                // shrinks, never enlarges: at density 3 with imageHeight 600, a 400x1200 preview
                // gives factor 0.5 and width 200, while a 300x200 preview gives factor 3, capped
                // to 1, and width 300.
                if (!(fileWidth > imageMinSize)) fileWidth = imageMinSize;
                if (!(fileHeight > imageMinSize)) fileHeight = imageMinSize;
                if (!(maxImageHeight > fileHeight)) maxImageHeight = fileHeight;
                float factor = imageHeight / fileHeight;
                if (factor > 1) factor = 1;
                imageWidth = (int) (fileWidth * factor);
                if (imageWidth < imageMinSize) imageWidth = imageMinSize;
            } else {
                maxImageHeight = imageHeight;
            }

            // Video branch, taken for file type 3 or file_type jw_n_video: inflates a video tile
            // whose tag holds the file, which playVideoListener reads.
            if (file.getFile_type_enum() == 3 || "jw_n_video".equals(file.file_type)) {

                View videoItem = View.inflate(mContext, R.layout.item_sns_video, null);
                ImageView iv = (ImageView) videoItem.findViewById(R.id.image_view);

                // 背景色
                videoItem.setBackgroundColor(0xFFF5F5F5);

                // Height -1 is MATCH_PARENT. Every tile except the last gets a right margin, so
                // gaps appear only between tiles.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, -1);
                if (i < fileCount - 1) params.rightMargin = imageSpace;
                videoItem.setLayoutParams(params);
                videoItem.setTag(file);
                videoItem.setOnClickListener(playVideoListener);
                mLayoutFileList.addView(videoItem);
                if (file.preview == null) {
                    helper.setImageToView(scaleType, file.icon, iv, 0, new Point(imageWidth, imageHeight));
                } else {
                    // Only a single file whose preview is wider than 320 is cropped to fill the
                    // tile; other previews are centered without scaling.
                    if (scaleType == 1 && file.preview.width > 320) {
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        iv.setScaleType(ImageView.ScaleType.CENTER);
                    }
                    helper.setImageToView(scaleType, file.preview.url, iv, 0, new Point(imageWidth, imageHeight));
                }
            } else if (file.getFile_type_enum() == 2 || "jw_n_audio".equals(file.file_type)) {

                ImageView iv = new ImageView(mContext);

                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setBackgroundColor(0xFFF5F5F5);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, -1);
                if (i < fileCount - 1)
                    params.rightMargin = imageSpace;
                iv.setLayoutParams(params);
                iv.setTag(file);
                iv.setOnClickListener(playMp3Listener);
                mLayoutFileList.addView(iv);

                iv.setImageResource(R.drawable.mp3_bg_3);
                // When the shared player reports that it is playing this same file id, its image
                // field is pointed at the new view, so a rebuilt row stays linked to the current
                // playback.
                if(PlayAudio.playAudio.isPlaying && PlayAudio.playAudio.id.equals(file.id)) {
                    PlayAudio.playAudio.image = iv;
                }

            } else {
                ImageView iv = new ImageView(mContext);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setBackgroundColor(0xFFF5F5F5);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, -1);
                if (i < fileCount - 1)
                    params.rightMargin = imageSpace;
                iv.setLayoutParams(params);
                iv.setTag(i);
                iv.setOnClickListener(showPhotoBrowser);
                mLayoutFileList.addView(iv);

                // File type 42 shows the missing-file picture and loads nothing.
                if (file.getFile_type_enum() == 42) {
                    iv.setImageResource(R.drawable.sns_missing_file);
                } else {
                    // With no preview, or for xlsx and xls files, an extension icon from
                    // PhotoBrowserSlider is shown with 15 dp side padding. With more than three
                    // files the tile wraps its content instead of taking the computed width.
                    if (file.preview == null || "xlsx".equals(file.ext_name) || "xls".equals(file.ext_name)) {
                        LinearLayout.LayoutParams ppp = new LinearLayout.LayoutParams(imageWidth, -1);
                        if (fileCount > 3) {
                            ppp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, -1);
                        }
                        if (i < fileCount - 1)
                            ppp.rightMargin = imageSpace;
                        iv.setLayoutParams(ppp);
                        iv.setPadding(helper.dip2px(15), 0, helper.dip2px(15), 0);
                        int icon = PhotoBrowserSlider.getIcon(file.ext_name);
                        iv.setImageResource(icon);
                        if (scaleType == 1) {
                            iv.setScaleType(ImageView.ScaleType.CENTER);
                        }
                    } else {
                        if (scaleType == 1 && file.preview.width > 320) {
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        } else {
                            iv.setScaleType(ImageView.ScaleType.CENTER);
                        }
                        helper.setImageToView(scaleType, file.preview.url, iv, 0, new Point(imageWidth, imageHeight));
                    }
                }
            }
        }

        // Caps the strip height at imageHeight: with five files at density 3 and a tallest clamped
        // preview of 1500, the strip is 600 pixels high.
        if (maxImageHeight > imageHeight) maxImageHeight = imageHeight;
        mLayoutFileList.getLayoutParams().height = (int) maxImageHeight;
        // Hides the card and drops any icon click listener that showRecommand set for a previous
        // item. The card then shows a link first, else an app dynamic, else a recommended user.
        mLayoutLink.setVisibility(View.GONE);
        mImageViewIcon.setOnClickListener(null);
        mImageViewIcon.setClickable(false);
        if (mStream.link != null) {
            showLink(mStream.link);
        } else if (mStream.dynamic != null) {
            showAppDynamic(mStream.dynamic, mStream.appinfo);
        } else if (mStream.recommand != null) {
            showRecommand(mStream.recommand);
        }
        // The pin badge follows mStream, so a valid forward shows the original's sticky flag.
        if (mImageTop != null) {
            mImageTop.setVisibility(View.GONE);
            if (mStream.sticky == 1) {
                mImageTop.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Line count of the body text, set by the Runnable posted in setSnsItem after layout and read
     * by moreClick; it is 0 until the first count runs.
     */
    private int lines;//文本行数

    /**
     * Hides only the app header; the next setSnsItem call sets its visibility again.
     */
    public void goneView() {
        mLayoutApp.setVisibility(View.GONE);
    }

    /**
     * Detail pages swap the favorite icon and refresh the four counter texts. List rows also color
     * and fill the count, leaving it empty at zero or below.
     */
    private void favoriteChangeIcon() {
        if (mIsDetailView) {
            if (mItem.favorite_flag != 0) {
                mImageViewFavorite.setImageResource(R.drawable.sns_favorited_box);
            } else {
                mImageViewFavorite.setImageResource(R.drawable.sns_favorites_box);
            }
            setCommentInfo();
        } else {
            if (mItem.favorite_flag != 0) {
                mImageViewFavorite.setImageResource(R.drawable.sns_favorited_box);
                mTextCollectNum.setTextColor(0xff157EFB);
            } else {
                mImageViewFavorite.setImageResource(R.drawable.sns_favorites_box);
                mTextCollectNum.setTextColor(0xffAAAAAA);
            }
            if (mItem.favorite_num > 0) {
                mTextCollectNum.setText("" + mItem.favorite_num);
            } else {
                mTextCollectNum.setText("");
            }
        }
    }

    /**
     * List rows swap the like icon, color the count and leave it empty at zero or below; detail
     * pages only refresh the counter texts. In both modes the liker names are joined with the
     * separator in the code, the last one removed, so two users A and B read as A, separator, B.
     */
    private void likeChangeIcon() {
        if (mIsDetailView) {
            setCommentInfo();
        } else {
            if (mItem.like_flag == 0) {
                mImageViewLike.setImageResource(R.drawable.like_gray_big);
                mTextLikeNum.setTextColor(0xffAAAAAA);
            } else {
                mImageViewLike.setImageResource(R.drawable.like_blue_big);
                mTextLikeNum.setTextColor(0xff157EFB);
            }
            if (mItem.like_num > 0) {
                mTextLikeNum.setText("" + mItem.like_num);
            } else {
                mTextLikeNum.setText("");
            }
        }
        if (mItem.like_users != null && mItem.like_users.size() > 0) {
            mLayoutLike.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            for (JMUser user :
                    mItem.like_users) {
                sb.append(user.name + "，");
            }
            if (sb.length() > 0) {
                sb = sb.deleteCharAt(sb.length() - 1);
            }
            mTvLikes.setText(sb.toString());
        } else {
            mLayoutLike.setVisibility(View.GONE);
        }

    }

    /**
     * Optimistic toggle: the flag and count change before the request, and the URL (favorite or
     * unfavorite) follows the old flag. Unlike likeAction, the icon animation here runs in both
     * modes, and its start posts message 1 to redraw the icon.
     */
    public void favorite() {
        //favorite_flag:是否收藏 0表示没收藏 1 表示收藏了.
        String requestURL;
        if (mItem.favorite_flag == 0) {
            requestURL = "/api2/as/favorite?id=" + mItem.id;
            mItem.favorite_flag = 1;
            mItem.favorite_num++;
        } else {
            requestURL = "/api2/as/unfavorite?id=" + mItem.id;
            mItem.favorite_flag = 0;
            mItem.favorite_num--;
        }

        this.helper.putJWData(requestURL, null, null, null,
                new HttpUtil.HttpUtilListener() {
                    @Override
                    public void onSuccessJson(Hashtable<String, Object> data) {
                        // A failed status is handled as a failed request: the toggle is undone.
                        // On success, detail pages toast; list rows are already updated by the
                        // animation message.
                        JMStatus status = (JMStatus) data.get("JMStatus");
                        if (status == null || status.code != 0) {
                            onFail();
                        } else if (mIsDetailView) {
                            if (mItem.favorite_flag == 0) {
                                Toast.makeText(mContext, R.string.unsubscribe, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mContext, R.string.collect, Toast.LENGTH_SHORT).show();
                            }
                            favoriteChangeIcon();
                        }
                    }

                    @Override
                    public void onFail() {
                        // The current flag tells which request failed: a flag of 0 means an
                        // unfavorite was sent. The flag and count are then switched back and
                        // redrawn.
                        if (mItem.favorite_flag == 0) {
                            Toast.makeText(mContext, R.string.unsubscribe_error, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, R.string.collect_error, Toast.LENGTH_SHORT).show();
                        }
                        if (mItem.favorite_flag == 0) {
                            mItem.favorite_flag = 1;
                            mItem.favorite_num++;
                        } else {
                            mItem.favorite_flag = 0;
                            mItem.favorite_num--;
                        }
                        favoriteChangeIcon();
                    }
                });
        // The animation's start callback comes with the first frame drawn after this method
        // returns, so the listener set after startAnimation still receives it.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dianzan_anim);
        mImageViewFavorite.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Lg.i("AnimationStart");
                handler.sendEmptyMessageDelayed(1, 200);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Lg.i("AnimationEnd");

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Lg.i("AnimationRepeat");
            }
        });
    }


    /**
     * Shows or removes the top padding view; nothing happens when the layout has none.
     */
    public void setTopPaddingViewVisiable(boolean visiable) {
        if (mTopPaddingView != null) {
            mTopPaddingView.setVisibility(visiable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Detail pages fill four counters from format strings. A count of 0 or 1 removes every letter
     * s from its format string, so a string reading count plus comments becomes count plus
     * comment. List rows show the comment label, with the count appended when above zero, and the
     * forward count or an empty text.
     */
    public void setCommentInfo() {
        if (mIsDetailView) {
            Resources r = mContext.getResources();
            if (r != null) {
                String forward = r.getString(R.string.comment_forwards);
                String comment = r.getString(R.string.comment_comments);
                String strlike = r.getString(R.string.comment_str_likes);
                String favorite = r.getString(R.string.comment_favorites);

                if ((mItem.forward_num == 0 || mItem.forward_num == 1) && forward.contains("s")) {
                    forward = forward.replace("s", "");
                }

                if ((mItem.comments_num == 0 || mItem.comments_num == 1) && comment.contains("s")) {
                    comment = comment.replace("s", "");
                }

                if ((mItem.like_num == 0 || mItem.like_num == 1) && strlike.contains("s")) {
                    strlike = strlike.replace("s", "");
                }

                if ((mItem.favorite_num == 0 || mItem.favorite_num == 1) && favorite.contains("s")) {
                    favorite = favorite.replace("s", "");
                }

                mTextViewForwards.setText(String.format(forward, mItem.forward_num));
                mTextViewComments.setText(String.format(comment, mItem.comments_num));
                mTextViewLikes.setText(String.format(strlike, mItem.like_num));
                mTextViewFavorites.setText(String.format(favorite, mItem.favorite_num));
            }
        } else {
            String s = getResources().getString(R.string.sns_comment);
            if (mItem.comments_num > 0) {

                s = getResources().getString(R.string.sns_comment) + " " + mItem.comments_num;
            }
            mTextViewComment.setText(s);
            if (mItem.forward_num > 0) {
                mForwordNum.setText("" + mItem.forward_num);
            } else {
                mForwordNum.setText("");
            }
        }

    }

    /**
     * List-row like tap; it defers to likeAction.
     */
    OnClickListener likeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            likeAction();
        }
    };


    /**
     * Flips item.sticky first. If it is now 1, a pin was requested: the flag goes back to 0 and a
     * confirmation opens, whose pin button sets 1 and calls sticky(); cancel leaves 0. If it is
     * now 0, an unpin is sent at once. sticky_to_type 0, 1 or 2 picks the noun in the message; any
     * other type leaves the format string as it is.
     */
    public void stickyAction() {
        if (item.sticky == 0) {
            item.sticky = 1;
        } else if (item.sticky == 1) {
            item.sticky = 0;
        }
        if (item.sticky == 1) {
            item.sticky = 0;
            String s = getResources().getString(R.string.sns_top_msg_content);
            if (sticky_to_type == 0) {
                s = String.format(s, getResources().getString(R.string.action_group));
            } else if (sticky_to_type == 1) {
                s = String.format(s, getResources().getString(R.string.group_team_str));
            } else if (sticky_to_type == 2) {
                s = String.format(s, getResources().getString(R.string.app_task));
            }
            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext)
                    .setTitle(R.string.sns_top_msg_title)
                    .setMessage(s)
                    .setPositiveButton(R.string.sns_top_msg_pin, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            item.sticky = 1;
                            sticky();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), null);
            builder.show();
        } else {
            sticky();
        }
    }

    /**
     * Sends item.sticky as the request type with app_id and the item id, behind a waiting dialog.
     * Any onSuccessJson call gives a toast and the owner's refresh callback; a failure only closes
     * the dialog, and item.sticky keeps its new value.
     */
    public void sticky() {
        JWDialog.showDialog(mContext, 0, mContext.getResources().getString(R.string.app_waiting));
        String url = "/api2/as/sticky?type=" + item.sticky + "&appid=" + app_id + "&id=" + mItem.id;
        helper.getJWData(url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                JWDialog.dismissDialog(null);
                if (item.sticky == 0) {
                    Toast.makeText(mContext, R.string.sns_top_cancel_success, Toast.LENGTH_SHORT).show();
                } else if (item.sticky == 1) {
                    Toast.makeText(mContext, R.string.sns_top_success, Toast.LENGTH_SHORT).show();
                }
                if (mCallBack != null) {
                    mCallBack.refresh();
                }

            }

            @Override
            public void onFail() {
                super.onFail();
                JWDialog.dismissDialog(null);
            }
        });
    }

    /**
     * Set by the owner through setRefreshCallBack; called after a successful sticky request so the
     * owner can reload.
     */
    private RefreshCallBack mCallBack;

    interface RefreshCallBack {
        void refresh();
    }

    public void setRefreshCallBack(RefreshCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Optimistic like toggle, reverted on a non-zero status or failure. The current user is added
     * to or removed from like_users to match; removal relies on the user's equals matching the
     * stored entry. A missing like_users list is created before it is changed.
     */
    public void likeAction() {
        if (mItem.like_flag == 0) {
            mItem.like_flag = 1;
            mItem.like_num++;
            if (mItem.like_users == null) {
                mItem.like_users = new ArrayList<>();
            }
            // The current user from the helper is added to the likers, so the likers line shows
            // the new name as soon as the icon refreshes.
            mItem.like_users.add(helper.getUser());
        } else {
            mItem.like_flag = 0;
            if (mItem.like_users == null) {
                mItem.like_users = new ArrayList<>();
            }
            mItem.like_users.remove(helper.getUser());
            mItem.like_num--;
        }
        // Only list rows animate the icon; its start posts message 0 to redraw it. Detail pages
        // redraw on the server reply instead.
        if (!mIsDetailView) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dianzan_anim);
            mImageViewLike.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Lg.i("AnimationStart");
                    handler.sendEmptyMessageDelayed(0, 200);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Lg.i("AnimationEnd");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    Lg.i("AnimationRepeat");
                }
            });
        }
        // The type sent is the new flag: 1 likes, 0 removes the like.
        String url = "/api2/as/like?id=" + mItem.id +
                "&type=" + mItem.like_flag;
        helper.getJWData(url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                JMStatus status = (JMStatus) data.get("JMStatus");
                // A missing or non-zero status is undone like a failure: the current flag is
                // inverted back, with count and likers, before the redraw and error toast.
                // like_users is never null here because likeAction created it if needed.
                if (status == null || status.code != 0) {
                    if (mItem.like_flag == 0) {
                        mItem.like_flag = 1;
                        mItem.like_num++;
                        mItem.like_users.add(helper.getUser());
                    } else {
                        mItem.like_flag = 0;
                        mItem.like_users.remove(helper.getUser());
                        mItem.like_num--;
                    }
                    likeChangeIcon();
                    Toast.makeText(mContext, "ERROR", Toast.LENGTH_SHORT).show();
                } else {
                    if (mIsDetailView) {
                        if (mItem.like_flag == 1) {
                            Toast.makeText(mContext, R.string.like_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, R.string.cancel_like_success, Toast.LENGTH_SHORT).show();
                        }
                        likeChangeIcon();
                    }
                }
            }

            @Override
            public void onFail() {
                super.onFail();
                if (mItem.like_flag == 0) {
                    mItem.like_flag = 1;
                    mItem.like_num++;
                    mItem.like_users.add(helper.getUser());
                } else {
                    mItem.like_flag = 0;
                    mItem.like_users.remove(helper.getUser());
                    mItem.like_num--;
                }
                likeChangeIcon();
                Toast.makeText(mContext, "ERROR", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //展开/收起正文
    OnClickListener moreClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Above 200 lines, even the expanded cap would cut the text, so the detail page opens
            // instead. Otherwise the cap toggles between 10 and 200 lines and the state is saved
            // on the item for the next binding.
            if (lines > 200) {
                startDetailActivity(false);
            } else {
                if (mItem.isShowMoreText) {
                    mTextViewContent.setMaxLines(10);
                    showDetail.setText(R.string.sns_show_detail);
                } else {
                    mTextViewContent.setMaxLines(200);
                    showDetail.setText(R.string.sns_close_detail);
                }
                mItem.isShowMoreText = !mItem.isShowMoreText;
            }

        }
    };
    /**
     * Opens the share-scope screen with the item. The cast requires mContext to be an Activity for
     * the fade transition.
     */
    OnClickListener showShareRange = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, SnsScopeView.class);
            intent.putExtra("JMActiveStream", mItem);
            mContext.startActivity(intent);
            ((Activity) mContext).overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }
    };
    OnClickListener showPersonalInfo = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the user id that setSnsItem put into the avatar's tag.
            String id = (String) v.getTag();
            Intent intent = new Intent(mContext, PersonHomeActivity.class);
            intent.putExtra(PersonHomeActivity.UID, id);
            mContext.startActivity(intent);
        }
    };
    OnClickListener linkListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            // Reads the JMLink that showLink put into the card's tag; this listener is attached
            // only by showLink.
            JMLink link = (JMLink) mLayoutLink.getTag();
            intent.putExtra(WebViewActivity.URL, link.url.url);
            intent.putExtra("JMLink", link);
            mContext.startActivity(intent);
        }
    };

    //更多操作：置顶、删除
    OnClickListener moreOperation = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Lists a pin or unpin entry when pinning is allowed, by the current sticky flag, and
            // a delete entry for the author. The chosen row is matched by its text against those
            // two strings.
            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);
            ArrayList<String> list = new ArrayList<>();
            String s = "";
            if (isSticky) {
                if (item.sticky == 0) {
                    s = getResources().getString(R.string.app_sns_sticky);
                } else if (item.sticky == 1) {
                    s = getResources().getString(R.string.app_sns_cancel_sticky);
                }
                list.add(s);
            }
            String sticky = s;
            String deleteSns = getResources().getString(R.string.delete_sns);
            if (helper.getUser().id.equalsIgnoreCase(item.user.id)) {
                list.add(deleteSns);
            }
            Lg.i("SNS_ITEM--->" + helper.getUser().id + "&&&" + item.user.id);
            Lg.i("SNS_ITEM--->" + list + "&&" + list.size());
            int size = list.size();
            // The array keeps the list's order, so which in the click callback indexes the same
            // list.
            String[] items = list.toArray(new String[size]);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (deleteSns.equals(list.get(which))) {
                        delete();
                    }
                    if (sticky.equals(list.get(which))) {
                        stickyAction();
                    }
                }
            });
            builder.show();
        }
    };
    OnClickListener doForward = new OnClickListener() {
        @Override
        public void onClick(View v) {
            forward();
        }
    };
    OnClickListener doFavorite = new OnClickListener() {
        @Override
        public void onClick(View v) {
            favorite();
        }
    };
    OnClickListener doComment = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // A comment tap opens the detail page with the Comment flag set.
            startDetailActivity(true);
        }

    };
    /**
     * Reads share_geo from the forwarded original for forwards, else from the item, and assumes it
     * is set whenever the location image is shown.
     */
    OnClickListener showLocation = new OnClickListener() {
        @Override
        public void onClick(View v) {
            JMActiveStream stream = mItem.post_type == 2 ? mItem.forward_as : mItem;
            // Copies latitude, longitude and name into a new JMGeography for the map screen.
            JMGeography geo = new JMGeography();
            geo.latitude = stream.share_geo.latitude;
            geo.longitude = stream.share_geo.longitude;
            geo.name = stream.share_geo.name;

            Intent intent = new Intent(mContext, MapShowActivity.class);
            intent.putExtra("SharedLocation", geo);
            mContext.startActivity(intent);
        }
    };

    //点击查看图片
    OnClickListener showPhotoBrowser = new OnClickListener() {
        @Override
        public void onClick(View v) {
            JMAttachment file;
            // The tag is the position in the full files array. Files with a non-zero error_code
            // are left out of the browser list, so the index is remapped by id. Example: files A
            // ok, B failed, C ok; tapping C (index 2) gives the list A, C and position 1. Tapping
            // a failed file opens nothing.
            int index = (Integer) v.getTag();
            Intent intent = new Intent(mContext, PhotoBrowserActivity.class);
            ArrayList<JMAttachment> fileList = new ArrayList<JMAttachment>();
            // Forwards read the original's files, matching the strip that setSnsItem built from
            // mStream. Each listed file is stamped with its post's creation time.
            if (mItem.post_type == 2) {
                for (int i = 0; i < mItem.forward_as.files.length; i++) {
                    file = mItem.forward_as.files[i];
                    if (file.error_code == 0) {
                        file.setCreated_at(mItem.forward_as.getCreated_at());
                        fileList.add(file);
                    }
                }
                file = mItem.forward_as.files[index];
            } else {
                for (int i = 0; i < mItem.files.length; i++) {
                    file = mItem.files[i];
                    if (file.error_code == 0) {
                        file.setCreated_at(mItem.getCreated_at());
                        fileList.add(file);
                    }
                }
                file = mItem.files[index];
            }
            if (file.error_code == 0) {
                int x = 0;
                for (JMAttachment f : fileList) {
                    if (f.id.equals(file.id)) {
                        index = x;
                    }
                    x++;
                }
                intent.putExtra("AttachmentList", fileList);
                intent.putExtra("ImagePosition", index);
                mContext.startActivity(intent);
            }
        }
    };

    //点击播放语音
    OnClickListener playMp3Listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView image = (ImageView) v;
            JMAttachment file = (JMAttachment) v.getTag();
            // Resolves the stored mp3 path to a full URL and passes the tapped view, so the shared
            // player can update it.
            String path = helper.getFullUrl(file.mp3);
            PlayAudio.playAudio.play(path, file.id, image);
        }
    };

    //点击播放视频
    OnClickListener playVideoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the file from the tile's tag and starts the video screen with its full URL.
            JMAttachment file = (JMAttachment) v.getTag();
            String url = helper.getFullUrl(file.url);
            Intent intent = new Intent(SNSItemView.this.getContext(), PlayVideoActivity.class);
            intent.putExtra("VideoUrl", url);
            SNSItemView.this.getContext().startActivity(intent);
        }
    };

    /**
     * Taps in the body, original or comment text are passed to the owner's listener with the bound
     * item; nothing happens if no listener is set.
     */
    private SnsTextView.SnsTextViewClick snsClick = new SnsTextView.SnsTextViewClick() {
        @Override
        public void onClick() {
            if (mListener != null) {
                mListener.onClick(mItem);
            }
        }
    };

    SnsItemListener mListener;

    /**
     * Methods do nothing by default, so an owner overrides only the callbacks it needs. onDelete
     * is called from delete before the request is sent.
     */
    public static class SnsItemListener {

        /**
         * 删除.
         *
         * @param item
         */
        public void onDelete(JMActiveStream item) {

        }

        /**
         * 点击.
         *
         * @param item
         */
        public void onClick(JMActiveStream item) {

        }

    }

    /**
     * Opens the detail page with the bound item; isComment travels as the Comment extra.
     */
    public void startDetailActivity(boolean isComment) {
        Intent intent = new Intent(mContext, SnsDetailActivity.class);

        intent.putExtra("SnsItem", mItem);
        intent.putExtra("Comment", isComment);

        mContext.startActivity(intent);
    }

    /**
     * Opens the forward screen with the bound item.
     */
    public void forward() {
        Intent intent = new Intent(mContext, SnsForwardActivity.class);
        intent.putExtra("JMActiveStream", mItem);
        mContext.startActivity(intent);
    }

    public void setItemListener(SnsItemListener snsItemListener) {
        mListener = snsItemListener;
    }


    /**
     * After confirmation, the owner's onDelete and the deleted toast come first, then the destroy
     * request. A failure only shows an error toast; the item is not handed back to the owner.
     */
    public void delete() {
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext)
                .setTitle(R.string.sns_delete)
                .setMessage(R.string.sns_delete_affirm)
                .setPositiveButton(getResources().getString(R.string.chat_delete_item), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String url = "/api2/as/destroy?id=" + mItem.id;
                                if (mListener != null) {
                                    mListener.onDelete(mItem);
                                }
                                Toast.makeText(mContext, R.string.deleted, Toast.LENGTH_SHORT).show();
                                helper.getJWData(url, new HttpUtil.HttpUtilListener() {
                                    @Override
                                    public void onSuccessJson(Hashtable<String, Object> data) {
                                        super.onSuccessJson(data);

                                    }

                                    @Override
                                    public void onFail() {
                                        super.onFail();
                                        Toast.makeText(mContext, R.string.delete_error, Toast
                                                .LENGTH_SHORT).show();
                                    }
                                });
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * Styles the card as a banner: no side margins, 105 dp high, background image and cover
     * visible, icon on the right, white text, subject, and the URL on the second line with a link
     * icon. The tag keeps the link for linkListener.
     */
    private void showLink(JMLink link) {

        mLayoutLink.setVisibility(View.VISIBLE);
        mLayoutLink.setOnClickListener(linkListener);
        mLayoutLink.setTag(link);

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).leftMargin = 0;
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).rightMargin = 0;
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).height = (int) (105 * dm.density);

        mImageViewBackground.setVisibility(View.VISIBLE);
        mViewCover.setVisibility(View.VISIBLE);
        mTextViewLink1.setVisibility(View.GONE);
        mTextViewLink2.setVisibility(View.VISIBLE);

        ((RelativeLayout.LayoutParams) mTextViewSubject.getLayoutParams()).leftMargin = (int) (10 * dm.density);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageViewIcon.getLayoutParams();
        // addRule with 0 removes the left alignment that showAppDynamic or showRecommand may have
        // set on the same shared params before the right alignment is added.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mTextViewLink1.setTextColor(0xFFFFFFFF);
        mTextViewLink2.setTextColor(0xFFFFFFFF);
        mTextViewSubject.setTextColor(0xFFFFFFFF);

        // Clears both images before loading, so a logo from an earlier binding is not shown while
        // the new one loads.
        mImageViewBackground.setImageBitmap(null);
        mImageViewIcon.setImageBitmap(null);
        helper.setImageToView(4, link.logo, mImageViewBackground, 0);
        helper.setImageToView(4, link.logo, mImageViewIcon, 0);
        mTextViewSubject.setText(link.subject);
        mTextViewLink2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sns_link, 0, 0, 0);
        mTextViewLink2.setText(link.url.url);
    }

    /**
     * Click target by app type: mail, group and task apps open their screens with the app id;
     * anything else makes the card inert. Styling and texts are applied only when the dynamic has
     * a name.
     */
    private void showAppDynamic(JMDynamic dynamic, final JMAppInfo appinfo) {

        mLayoutLink.setVisibility(View.VISIBLE);

        if (appinfo != null && "jw_app_joymail".equals(appinfo.getApp_type())) {
            mLayoutLink.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SNSItemView.this.getContext(), MailActivity.class);
                    intent.putExtra("app_id", appinfo.id);
                    SNSItemView.this.getContext().startActivity(intent);
                }
            });
        } else if (appinfo != null && "jw_app_group".equals(appinfo.getApp_type())) {
            mLayoutLink.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SNSItemView.this.getContext(), GroupDetailActivity3.class);
                    intent.putExtra("app_id", appinfo.id);
                    SNSItemView.this.getContext().startActivity(intent);
                }
            });
        } else if (appinfo != null && "jw_app_task".equals(appinfo.getApp_type())) {
            mLayoutLink.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SNSItemView.this.getContext(), TaskDetailActivity.class);
                    intent.putExtra("app_id", appinfo.id);
                    SNSItemView.this.getContext().startActivity(intent);
                }
            });

        } else {
            mLayoutLink.setOnClickListener(null);
        }

        if (dynamic.name != null) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).leftMargin = (int) (15 * dm.density);
            ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).rightMargin = (int) (15 * dm.density);
            ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).height = (int) (80 * dm.density);

            mImageViewBackground.setVisibility(View.GONE);
            mViewCover.setVisibility(View.GONE);
            mTextViewLink1.setVisibility(View.VISIBLE);

            mTextViewLink1.setTextColor(0xFF999999);
            mTextViewLink2.setTextColor(0xFF999999);
            mTextViewSubject.setTextColor(0xFF494949);

            // The subject starts 90 dp in, to the right of the icon, which is aligned to the left
            // edge.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTextViewSubject.getLayoutParams();
            params.leftMargin = (int) (90 * dm.density);

            params = (RelativeLayout.LayoutParams) mImageViewIcon.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            mTextViewSubject.setText(dynamic.name);

            String link1Str = null;
            int linkDrawRes = 0;
            // First line priority: time info with a clock icon; else the description, with a
            // private or public icon by the app's share scope; else, when error_code is set, a
            // not-exists text chosen by the item's op_key prefix. If none applies, the line is
            // hidden but keeps its space.
            if (!TextUtils.isEmpty(dynamic.time_info)) {
                link1Str = dynamic.time_info;
                linkDrawRes = R.drawable.sns_dyna_time;
            } else if (!TextUtils.isEmpty(dynamic.desc)) {
                link1Str = dynamic.desc;
                if (appinfo != null && appinfo.share_scope.equalsIgnoreCase("private")) {
                    linkDrawRes = R.drawable.sns_dyna_private;
                } else {
                    linkDrawRes = R.drawable.sns_dyna_public;
                }
            } else if (!TextUtils.isEmpty(dynamic.error_code)) {
                if (mItem.op_key.startsWith("jw_group")) {
                    link1Str = this.getContext().getResources().getString(R.string.not_exist_group);
                    linkDrawRes = R.drawable.sns_dyna_public;
                } else if (mItem.op_key.startsWith("jw_task")) {
                    link1Str = this.getContext().getResources().getString(R.string.not_exist_task);
                    linkDrawRes = R.drawable.sns_dyna_time;
                }
            }

            if (link1Str != null) {
                mTextViewLink1.setVisibility(View.VISIBLE);
                mTextViewLink1.setText(link1Str);
                mTextViewLink1.setCompoundDrawablesWithIntrinsicBounds(linkDrawRes, 0, 0, 0);
            } else {
                mTextViewLink1.setVisibility(View.INVISIBLE);
            }

            // The second line shows user_info with an observer icon, or is hidden when user_info
            // is null or empty.
            if (dynamic.user_info != null && !dynamic.user_info.equalsIgnoreCase("")) {
                mTextViewLink2.setVisibility(View.VISIBLE);
                mTextViewLink2.setText(dynamic.user_info);
                mTextViewLink2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sns_dyna_observer, 0, 0, 0);
            } else {
                mTextViewLink2.setVisibility(View.INVISIBLE);
            }

            helper.setImageToView(2, dynamic.logo, mImageViewIcon, 0);

        }
    }

    /**
     * Shows a recommended user: avatar icon on the left, name in the subject, and a tap on the
     * icon opens that user's home. The card itself has no click listener or tag.
     */
    public void showRecommand(final JMUser user) {
        mLayoutLink.setVisibility(View.VISIBLE);
        mLayoutLink.setOnClickListener(null);
        mLayoutLink.setTag(null);

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).leftMargin = (int) (15 * dm.density);
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).rightMargin = (int) (15 * dm.density);
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).height = (int) (80 * dm.density);

        mImageViewBackground.setVisibility(View.GONE);
        mViewCover.setVisibility(View.GONE);
        mTextViewLink1.setVisibility(View.VISIBLE);

        mTextViewLink1.setTextColor(0xFF999999);
        mTextViewLink2.setTextColor(0xFF999999);
        mTextViewSubject.setTextColor(0xFF4174D9);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTextViewSubject.getLayoutParams();
        params.leftMargin = (int) (90 * dm.density);

        params = (RelativeLayout.LayoutParams) mImageViewIcon.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        helper.setImageToView(2, user.avatar.avatar_l, mImageViewIcon, 0);
        mTextViewSubject.setText(user.name);

        // With a title, the title is the first line and the departments, comma-joined, are the
        // second; departments R&D and QA read as R&D,QA. Without a title, the departments move to
        // the first line and the second is hidden.
        if (user.title != null) {
            mTextViewLink1.setVisibility(View.VISIBLE);
            mTextViewLink1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mTextViewLink1.setText(user.title);
            mTextViewLink2.setVisibility(View.INVISIBLE);
            StringBuilder sb = new StringBuilder();
            if (user.depts != null) {
                for (JMDepartment dep :
                        user.depts) {
                    sb.append(dep.name + ",");
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    mTextViewLink2.setVisibility(View.VISIBLE);
                    mTextViewLink2.setText(sb.toString());
                    mTextViewLink2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        } else {
            StringBuilder sb = new StringBuilder();
            if (user.depts != null) {
                for (JMDepartment dep :
                        user.depts) {
                    sb.append(dep.name + ",");
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    mTextViewLink1.setVisibility(View.VISIBLE);
                    mTextViewLink1.setText(sb.toString());
                    mTextViewLink1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
            mTextViewLink2.setVisibility(View.INVISIBLE);
        }
        mImageViewIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PersonHomeActivity.class);
                intent.putExtra(PersonHomeActivity.UID, user.id);
                mContext.startActivity(intent);
            }
        });

    }
}
