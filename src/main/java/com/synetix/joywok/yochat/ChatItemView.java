/*
 * Renders one chat message as a row whose layout and behavior depend on a type code fixed at
 * construction: left types inflate one layout, right types another, and each type then shapes the
 * bubble and attaches its own tap handler. setItem binds a message's ContentValues, filling in the
 * sender name, avatar, timestamp, failure icon and type-specific content, and ends by applying the
 * host activity's multi-select state. The listeners read the bound values when tapped, so they act
 * on the message most recently passed to setItem. Audio playback is tracked by a Timer that polls
 * AudioPlayer every 100 ms and swaps the speaker icon on the main thread. A static long-press flag
 * keeps the release of a long press from also opening a link.
 */
package com.synetix.joywok.yochat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.AudioPlayer;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMLink;
import com.synetix.joywok.data.JMUrl;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpCache;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.sns.PlayVideoActivity;
import com.synetix.joywok.util.Lg;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ChatItemView extends RelativeLayout
{
    /**
     * Row type codes come in left/right pairs, 1 to 16, plus CHAT_STATUS at 0.
     * CHAT_ITEM_TYPE_COUNT is one past the last value, so it equals the number of codes (17). The
     * value passed to the two-argument constructor picks the layout and the listeners, and setItem
     * picks its branch by the same value.
     */
    final static public int CHAT_STATUS       = 0;
    final static public int CHAT_TEXT_LEFT    = 1;
    final static public int CHAT_TEXT_RIGHT   = 2;
    final static public int CHAT_IMAGE_LEFT   = 3;
    final static public int CHAT_IMAGE_RIGHT  = 4;
    final static public int CHAT_AUDIO_LEFT   = 5;
    final static public int CHAT_AUDIO_RIGHT  = 6;
    final static public int CHAT_FILE_LEFT    = 7;
    final static public int CHAT_FILE_RIGHT   = 8;
    final static public int CHAT_LOCATION_LEFT = 9;
    final static public int CHAT_LOCATION_RIGHT = 10;
    final static public int CHAT_VIDEO_LEFT = 11;
    final static public int CHAT_VIDEO_RIGHT = 12;
    final static public int CHAT_LINK_LEFT = 13;
    final static public int CHAT_LINK_RIGHT = 14;
    final static public int CHAT_VIDEO_FILE_LEFT = 15;
    final static public int CHAT_VIDEO_FILE_RIGHT = 16;
    final static public int CHAT_ITEM_TYPE_COUNT = 17;
    
    private String linkUrl;
    protected TextView mTextViewTimeStamp;
    
    protected TextView mTextViewChat;
    private TextView mTextViewUserName;
    private ImageView mImageViewAvatar;
    private ImageView mImageViewBubble;

    private ImageView mImageViewChat;
    
    private View mVideoLayout;
    private ImageView mVideoImageViewChat;

    private View mLinkLayout;
    private TextView mLinkTitle;
    private ImageView mLinkLogo;
    private TextView   mLinkUrl;

    
    protected CheckBox mCheckBox1;
    private TextView mTextViewAudioTime;
    private ImageView mImageFail;
    /**
     * Polling timer for audio rows. The constructor creates one, and audioClick cancels and
     * replaces it on each play; the task cancels it and sets it to null once playback is no longer
     * reported.
     */
    private Timer mAudioTimer;
    /**
     * True once the timer has seen this row's audio playing and started the animation. audioClick
     * reads it to decide whether a tap starts playback or only stops it.
     */
    private boolean mAudioStarted;
    Context mContext;
    /**
     * The message currently bound by setItem. The click listeners read their columns from it when
     * tapped, not when bound.
     */
    ContentValues mItem;
    /**
     * Set only for left-side types in the constructor; setItem uses it to give text links white
     * color.
     */
    boolean isLeft;
    int mItemType;
    String mBareJID;
    long mMessageID;
    private TextView mTextViewFileName;
    
    /**
     * Identifier passed to AudioPlayer, so the timer can ask whether this particular clip is the
     * one playing.
     */
    private String mAudioID;
    private String mAudioPath;
    
    private class AudioTimerTask extends TimerTask
    {
        /**
         * Runs on the Timer's background thread, so it only posts a Runnable to the main looper,
         * where the view changes are made.
         */
        @Override
        public void run()
        {
          
          Handler mainHandler = new Handler(Looper.getMainLooper());
  
          Runnable myRunnable = new Runnable() {
             @Override
             public void run() {
               // The literals 5 and 6 below equal CHAT_AUDIO_LEFT and CHAT_AUDIO_RIGHT. The first
               // tick that sees this clip playing swaps in the animated drawable and starts it;
               // later playing ticks do nothing because mAudioStarted is already true.
               if( AudioPlayer.isPlayingID( mAudioID ) == true ) {
                   if( mAudioStarted == false ) {
                       mAudioStarted = true;
                       if( mItemType == 5 ) {
                           mImageViewChat.setImageResource(R.drawable.audio_anim_left);
                       }
                       if( mItemType == 6 ) {
                           mImageViewChat.setImageResource(R.drawable.audio_anim_right);
                       }
                       // The cast only holds because the two resources just set are animation
                       // drawables; any other item type would leave a different drawable here.
                       AnimationDrawable ad = ( AnimationDrawable )mImageViewChat.getDrawable();
                       ad.start();
                   }
               }
               else {
                   // On any tick where this ID is not reported as playing, the static icon returns
                   // and the timer is cancelled and dropped, so polling ends until the next tap.
                   mAudioStarted = false;
                   
                   if( mItemType == 5 ) {
                       mImageViewChat.setImageResource(R.drawable.volume_disable);
                   }
                   if( mItemType == 6 ) {
                       mImageViewChat.setImageResource(R.drawable.volume_right_disable);
                   }
                   
                   if( mAudioTimer != null ) {
                       mAudioTimer.cancel();
                       mAudioTimer = null;
                   }
               }
             }
          };
  
          mainHandler.post(myRunnable);        
        }
    }
    
    /**
     * Scales an image's pixel size so its longer side is at most half the screen width, keeps the
     * aspect ratio, and then raises each side to at least 40 dp. With widthPixels 1080 and density
     * 3, maxSize is 540 and minSize 120. A 1200x600 image gives 540x270, and an 800x40 image gives
     * 540x27, which is then raised to 540x120.
     */
    private Point getDisplaySize( int width, int height ) {
        int newWidth = width;
        int newHeight = height;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int minSize = (int)( 40 * dm.density );
        int maxSize = dm.widthPixels / 2;

        // A square image takes the else branch, where height is compared with the limit; the
        // result is the same either way.
        if( width > height ) {
            if( width > maxSize ) {
                newWidth = maxSize;
                newHeight = height * maxSize / width;
            }
        }
        else {
            if( height > maxSize ) {
                newHeight = maxSize;
                newWidth = width * maxSize / height;
            }            
        }
        
        // The minimum is applied after scaling and to each side separately, so very thin images
        // lose their aspect ratio.
        if( newWidth < minSize ) {
            newWidth = minSize;
        }
        if( newHeight < minSize ) {
            newHeight = minSize;
        }
        
        return new Point( newWidth, newHeight );
    }
    
    /**
     * Static, so it is shared by every row. operatorClick sets it after showing its dialog, and an
     * ACTION_DOWN on any bubble clears it. MyURLSpan ignores clicks while it is set, so releasing
     * a long press does not open a link.
     */
    static private boolean isLongClick=false;
    
    /**
     * Flips the checkbox rather than setting it, so each call toggles this row's selection.
     */
    public void setSelected()
    {
        mCheckBox1.setChecked(!mCheckBox1.isChecked());
    }
    public boolean getSelected()
    {
        return mCheckBox1.isChecked();
    }

    
    //设置显示是否显示checkbox
    protected   View.OnLongClickListener setItemCheckBox(View operatorListener)
    {
        // In multi-select mode, shows the checkbox with the activity's stored selection for this
        // message, disables the direct children, blocks descendant focus and removes the
        // long-press menu from the given view; it then returns null. Otherwise it undoes each of
        // these, installs operatorClick and returns it. mContext must be a ChatActivity, or the
        // cast fails.
        boolean showCheckBox;
        
        View.OnLongClickListener listener = null;
        
        final ChatActivity chatAct = (ChatActivity)mContext;
        
        showCheckBox= chatAct.getMultiSelectMode();
        if(showCheckBox)
        {
            mCheckBox1.setVisibility(VISIBLE);
            mCheckBox1.setChecked(chatAct.isSelected(mMessageID));
            
            final int count = this.getChildCount();  
            for( int i=0; i<count; i++ ) {
                View v = this.getChildAt(i);  
                // Only direct children are disabled; deeper views keep their state, but
                // FOCUS_BLOCK_DESCENDANTS below stops them from taking focus.
                v.setEnabled( false );
            }
            
            this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);  
            
            operatorListener.setOnLongClickListener(null);
            
        }
        else{
            mCheckBox1.setVisibility(GONE);
            
            // A row used again after the selection ends takes taps again.
            final int count = this.getChildCount();
            for( int i=0; i<count; i++ ) {
                this.getChildAt(i).setEnabled( true );
            }
            
            this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);  

            operatorListener.setOnLongClickListener(operatorClick);
            listener = operatorClick;
        }
        
        return listener;
        
    }
    
    /**
     * Converts dp to pixels and rounds to nearest by adding 0.5 before truncating. At density
     * 2.75, 10 dp gives 27.5 + 0.5 = 28 px.
     */
    public  int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    
    /**
     * Binds one message to this row. The row type was fixed in the constructor, so the caller must
     * pass a message whose columns match it: image and video-file rows need ChatImageWidth/Height
     * and a non-null ChatFileLink, and audio rows need ChatAudioLength. Common parts come first
     * (name, avatar, failure icon, timestamp), then the type branch, then the avatar click and the
     * checkbox state.
     */
    @SuppressWarnings("deprecation")
    public void setItem( final ContentValues c, boolean showTimestamp,boolean showUserName, String bareJID,final String authorUid )
    {
        mItem = c;
        
        String name = "";
        String avatarLink = "";

        JWDataHelper helper = JWDataHelper.shareDataHelper();
        
        mBareJID =  bareJID;
        // MessageID is stored so multi-select can look up and report this row's selection.
        mMessageID = mItem.getAsLong("MessageID");
        
        // Clears the old picture first, so a reused row does not show the previous message's image
        // while the new one loads.
        if( mImageViewChat != null )
            mImageViewChat.setImageResource( 0 );
        
        //处理用户头像以及信息
        int  chatType = mItem.getAsInteger("IsOutgoing");
        // IsOutgoing 0 means the message came from someone else. Only then, and only if the caller
        // asks for names, is the sender name shown, and the bubble's top margin grows by 15 dp to
        // make room for it.
        if( chatType == 0 && showUserName==true){
            mTextViewUserName.setVisibility( View.VISIBLE );

            LayoutParams params = (LayoutParams) mTextViewChat.getLayoutParams();
            params.setMargins(dip2px(10), dip2px(15), 0, 0);
        }else{
            mTextViewUserName.setVisibility( View.GONE );

            LayoutParams params = (LayoutParams) mTextViewChat.getLayoutParams();
            params.setMargins(dip2px(10), 0, 0, 0);
        }
        
        int state = mItem.getAsInteger( "MessageState" );

        // Outgoing rows show the failure icon whenever MessageState is non-zero, and they take the
        // name and avatar from the signed-in user. operatorClick reads that icon's visibility to
        // decide whether to offer resend.
        if (chatType == 1) {
            if( state != 0 )
            {
                mImageFail.setVisibility(View.VISIBLE);
            }
            else
            {
                mImageFail.setVisibility(View.GONE);
            }

            JMUser user = JWDataHelper.shareDataHelper().getUser();
            name = user.name;
            
            avatarLink = user.avatar.avatar_l;
        }
        else {
            // In a group chat the sender is looked up from the message's from-JID. If that lookup
            // returns null, the name and avatar stay empty, and the avatar loader falls back to
            // the default image.
            if( JWChatTool.isGroupChatJID( bareJID ) == true ) {
                String fromJid = mItem.getAsString( "MessageFromJID" );
                
                final JMUser chatUser = JWChatTool.getChatUserFromJidUser(fromJid);
                if( chatUser != null ) {
                    name = chatUser.name;
                    avatarLink = chatUser.avatar != null ? chatUser.avatar.avatar_l : "";
                }
            }
            else {
                name = mItem.getAsString( "ChatName" );
                avatarLink = mItem.getAsString( "ChatAvatar" );
            }
        }
        
        if( showTimestamp == true ) {
            mTextViewTimeStamp.setVisibility( View.VISIBLE );
            mTextViewTimeStamp.setText( JWChatTool.formatDateTime(mItem.getAsLong("Timestamp")) );
        }
        else {
            mTextViewTimeStamp.setVisibility( View.GONE );
        }
        String chatFileListStr = mItem.getAsString( "ChatFileLink" );
        if( mItemType == CHAT_IMAGE_LEFT || mItemType == CHAT_IMAGE_RIGHT ) {
            
            
            // The bubble text view is sized to the scaled image, so the picture and the bubble
            // share one box.
            Point size = getDisplaySize( mItem.getAsInteger( "ChatImageWidth"), mItem.getAsInteger( "ChatImageHeight") );
            mTextViewChat.setWidth(size.x);
            mTextViewChat.setHeight(size.y);
            
            int defImage = R.drawable.default_img;
            if( mItemType == CHAT_IMAGE_LEFT ) {
                defImage = R.drawable.default_img_right;
            }
            
            if( chatFileListStr.indexOf( "file://" ) == 0  )
            {
                chatFileListStr = chatFileListStr.substring(7);
                //用于上传图片的本地缓存
                helper.setLocalImageToView( 4, chatFileListStr, mImageViewChat, size );
            }
            else{

                // Remote images get a default drawable while loading, unlike the local branch,
                // which passes none.
                helper.setImageToView(4,chatFileListStr, mImageViewChat, defImage, size );
            }
        }
        else if( mItemType == CHAT_FILE_LEFT || mItemType == CHAT_FILE_RIGHT )
        {
            
            //type 类型区分doc与other文件，ext文件后缀
            mImageViewBubble.setTag(chatFileListStr);

            // ChatFileDoc selects the document icon set and ChatFileExt the icon within it. The
            // bubble's tag holds the link for this row.
            mTextViewFileName.setText(mItem.getAsString( "ChatFileName") );
            String _ext = mItem.getAsString( "ChatFileExt");
            boolean _doc = mItem.getAsBoolean("ChatFileDoc");
            setFileIcon(_doc, mItemType == CHAT_FILE_LEFT ,_ext);
        }
        else if(mItemType == CHAT_LOCATION_LEFT || mItemType == CHAT_LOCATION_RIGHT )
        {
          // Only a row that has image dimensions resizes the bubble. Otherwise it keeps its layout
          // size, and the map picture is loaded at its own.
          Point size = mItem.getAsInteger( "ChatImageWidth" ) != null
                  ? getDisplaySize( mItem.getAsInteger( "ChatImageWidth"), mItem.getAsInteger( "ChatImageHeight") ) : null;
          // The same null check as above guards the resize, since size is null when no width was
          // stored.
          if( mItem.getAsInteger("ChatImageWidth" ) != null ) {
              mTextViewChat.setWidth(size.x);
              mTextViewChat.setHeight(size.y);
          }
            // The whole ContentValues goes into the bubble's tag because locationClick reads the
            // latitude, longitude and name from the tag, not from mItem.
            mImageViewBubble.setTag(mItem);
              if (chatFileListStr != null && chatFileListStr.indexOf( "file://" ) == 0  )   {

                  chatFileListStr = chatFileListStr.substring(7);
                  //用于上传图片的本地缓存
                  helper.setLocalImageToView( 4, chatFileListStr, mImageViewChat, size );
              }
              else{
                helper.setImageToView(4,chatFileListStr, mImageViewChat, 0, size);
              }
              String _name = mItem.getAsString("ChatLocationName");
              mTextViewFileName.setText(_name);
        }
        else if( mItemType == CHAT_VIDEO_LEFT || mItemType == CHAT_VIDEO_RIGHT )
        {
            // ChatVideoType true draws the video icon and false the voice icon. Left rows put it
            // at the start of the text and right rows at the end, to match the bubble side.
            boolean voiceOrVideo = mItem.getAsBoolean("ChatVideoType");
            if( mItemType == CHAT_VIDEO_LEFT ) {
                if(voiceOrVideo) {
                    mTextViewChat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_video_left, 0, 0, 0); 
                }
                else {
                    mTextViewChat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_voice_left, 0, 0, 0); 
                }
            }
            else {
                if(voiceOrVideo) {
                    mTextViewChat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chat_video_right, 0); 
                }
                else {
                    mTextViewChat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chat_voice_right, 0); 
                }
            }
            mTextViewChat.setText( mItem.getAsString( "MessageBody" ) );
            
        }
        else if( mItemType == CHAT_LINK_LEFT || mItemType == CHAT_LINK_RIGHT ) 
        {
            String title = mItem.getAsString("ChatLinkSubject");
            String logo = mItem.getAsString("ChatLinkLogo");
            String link = mItem.getAsString("ChatLinkURL");
            
            if (link != null) {
                linkUrl = link;
                link = link.replace("http://", "");
            }
            if (title != null)
                mLinkTitle.setText(title);
            if (link != null ) 
                mLinkUrl.setText(link);
            if (logo != null) {  
                // The logo loads at the logo view's own layout size, with a link icon as the
                // fallback.
                helper.setImageToView( 2,logo, mLinkLogo, R.drawable.default_link_icon, helper.getLayoutSize(mLinkLogo) );
            }
        }
        else if( mItemType == CHAT_VIDEO_FILE_LEFT || mItemType == CHAT_VIDEO_FILE_RIGHT ) 
        {
            // Video-file rows reuse the image sizing, but the thumbnail goes into the separate
            // video image view that the constructor made visible.
            Point size = getDisplaySize( mItem.getAsInteger( "ChatImageWidth"), mItem.getAsInteger( "ChatImageHeight") );
            mTextViewChat.setWidth(size.x);
            mTextViewChat.setHeight(size.y);
            
            int defImage = R.drawable.default_img;
            if( mItemType == CHAT_IMAGE_RIGHT ) {
                defImage = R.drawable.default_img_right;
            }
            
            if( chatFileListStr.indexOf( "file://" ) == 0  )
            {
                chatFileListStr = chatFileListStr.substring(7);
                //用于上传图片的本地缓存
                helper.setLocalImageToView( 4, chatFileListStr, mVideoImageViewChat, size );
            }
            else{

                helper.setImageToView(4,chatFileListStr, mVideoImageViewChat, defImage, size );
            }
            
        }
        else if( mItemType == CHAT_AUDIO_LEFT || mItemType == CHAT_AUDIO_RIGHT )
        {
            // Audio rows always start with the static speaker icon; the timer changes it to the
            // animation only after playback begins.
            if( mItemType == CHAT_AUDIO_LEFT ) {
                mImageViewChat.setImageResource( R.drawable.volume_disable );
            }
            else {
                mImageViewChat.setImageResource( R.drawable.volume_right_disable );
            }
            int audioLength =  mItem.getAsInteger("ChatAudioLength");
            
            // The bar width grows with the clip length; see getWidthOfAudioBar. The time label
            // appends a double quote, so 12 seconds shows as 12".
            mTextViewChat.setWidth(getWidthOfAudioBar( audioLength ) );
            
            mTextViewAudioTime.setText(String.format("%d\"", audioLength ) );
            mAudioID = mItem.getAsString( "ChatAudioID" );
            mAudioStarted = false;
            // The same column as chatFileListStr, stored so audioClick can choose between a local
            // file, the HTTP cache and a remote URL.
            mAudioPath =  mItem.getAsString( "ChatFileLink" );
        }
        else
        {
            // The plain text path covers the text types and any type that no branch above matches.
            mTextViewChat.setText( mItem.getAsString( "MessageBody" ) );
            
            if( isLeft == true ) {
                mTextViewChat.setLinkTextColor(Color.WHITE);
            }
            
            // getUrls returns the URL spans the TextView added when the text was set. If there are
            // any, the text is rebuilt as a SpannableString and each URL is given a MyURLSpan, so
            // taps go through the long-press check and open WebViewActivity.
            URLSpan[] urls = mTextViewChat.getUrls();
            if( urls.length > 0 ) {
                String bodyString = mItem.getAsString( "MessageBody" );
                SpannableString ss = new SpannableString( mItem.getAsString( "MessageBody" ) );
                for( URLSpan span : urls ) {
                    int urlLen = span.getURL().length();
                    int pos = mTextViewChat.getText().toString().indexOf( span.getURL() );
                    if( pos == -1 ) {
                        pos = mTextViewChat.getText().toString().indexOf( span.getURL().substring( 7 ) );
                        urlLen = span.getURL().substring( 7 ).length();
                    }
                    ss.setSpan( new MyURLSpan( span.getURL() ), pos, pos + urlLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                    // LinkMovementMethod is needed for ClickableSpan taps to reach onClick.
                    // Setting the text inside the loop rebinds the same SpannableString each time,
                    // so the last setText holds every span.
                    mTextViewChat.setMovementMethod( LinkMovementMethod.getInstance() );
                    mTextViewChat.setText( ss );
                }
            }
        }
        
        // The avatar listener is replaced on each bind, so it always opens the profile of the
        // authorUid passed last.
        helper.setImageToView(2,avatarLink, mImageViewAvatar, R.drawable.default_avatar, helper.getLayoutSize(mImageViewAvatar) );
        mImageViewAvatar.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mContext, PersonHomeActivity.class);
                intent.putExtra(PersonHomeActivity.UID,authorUid);
                mContext.startActivity(intent);
            }
        });
        
        // The checkbox state is applied last, after all the type-specific listeners. The return
        // value is not used here; the call installs or removes the long-press menu on the bubble.
        mTextViewUserName.setText( name );
        
        //增加checkbox的显示判断
        setItemCheckBox( mImageViewBubble);
    }
    
    /**
     * Picks the file icon from the extension, case-insensitively. lr true selects the left-side
     * variant. Document files map pdf, doc/docx, ppt/pptx, xls/xlsx and one; other files map txt,
     * rar, psd and zip; anything else gets the unknown-file icon. Only the non-document branch
     * checks for a null extension.
     */
    private void setFileIcon(boolean doc, boolean lr ,String ext )
    {
        int iconId = R.drawable.file_not_know_icon_r;
        if( doc ) {
            if( ext.equalsIgnoreCase("pdf") ) {
                iconId = lr ? R.drawable.doc_pdf_l : R.drawable.doc_pdf_r ;
            }
            else if( ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx") ) {
                iconId = lr ? R.drawable.doc_word_l : R.drawable.doc_word_r ;
            }
            else if( ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx") ) {
                iconId = lr ? R.drawable.doc_ppt_l : R.drawable.doc_ppt_r ;
            }
            else if( ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx") ) {
                iconId = lr ? R.drawable.doc_excel_l : R.drawable.doc_excel_r ;
            }
            else if( ext.equalsIgnoreCase("one") ) {
                iconId = lr ? R.drawable.doc_note_l : R.drawable.doc_note_r ;
            }
            else {
                iconId = lr ? R.drawable.file_not_know_icon_l : R.drawable.file_not_know_icon_r ;
            }
        }
        else {
            if( ext == null ) {
                iconId = lr ? R.drawable.file_not_know_icon_l : R.drawable.file_not_know_icon_r ;
            }
            else if( ext.equalsIgnoreCase("txt") ) {
                iconId = lr ? R.drawable.doc_txt_l : R.drawable.doc_txt_r ;
            }
            else if( ext.equalsIgnoreCase("rar") ) {
                iconId = lr ? R.drawable.doc_rar_l : R.drawable.doc_rar_r ;
            }
            else if( ext.equalsIgnoreCase("psd") ) {
                iconId = lr ? R.drawable.doc_psd_l : R.drawable.doc_psd_r ;
            }
            else if( ext.equalsIgnoreCase("zip") ) {
                iconId = lr ? R.drawable.doc_zip_l : R.drawable.doc_zip_r ;
            }
            else {
                iconId = lr ? R.drawable.file_not_know_icon_l : R.drawable.file_not_know_icon_r ;
            }
        }
        
        mImageViewChat.setImageResource( iconId );
    }

    /**
     * Inflates nothing and leaves every view field null; only the two-argument constructor builds
     * a row that setItem can bind.
     */
    public ChatItemView(Context context)
    {
        super(context);
    }

    public ChatItemView(Context context, int itemType)
    {
        super(context);
        
        mContext = context;
        mItemType = itemType;
        
        // Inflate our UI from its XML layout description.
        LayoutInflater inflater =
            (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Left and right types differ only in the layout file and the isLeft flag; all views are
        // then found by the same IDs in either layout.
        switch( itemType ) {
        case CHAT_TEXT_LEFT:
        case CHAT_IMAGE_LEFT:
        case CHAT_AUDIO_LEFT:
        case CHAT_FILE_LEFT:
        case CHAT_LOCATION_LEFT:
        case CHAT_VIDEO_LEFT:
        case CHAT_LINK_LEFT:
        case CHAT_VIDEO_FILE_LEFT:
            inflater.inflate( R.layout.chat_item_left, this, true );
            isLeft = true;
            break;
            
        case CHAT_TEXT_RIGHT:
        case CHAT_IMAGE_RIGHT:
        case CHAT_FILE_RIGHT:
        case CHAT_AUDIO_RIGHT:
        case CHAT_LOCATION_RIGHT:
        case CHAT_VIDEO_RIGHT:
        case CHAT_LINK_RIGHT:
        case CHAT_VIDEO_FILE_RIGHT:
            inflater.inflate( R.layout.chat_item_right, this, true );
            break;
        }
        
        mTextViewTimeStamp = (TextView)findViewById( R.id.textViewTimeStamp );
        mTextViewChat = (TextView)findViewById( R.id.textViewChat );
        mTextViewUserName = (TextView)findViewById( R.id.textViewUserName );
        mImageViewAvatar = (ImageView)findViewById( R.id.imageViewAvatar );
        mImageViewBubble = (ImageView)findViewById( R.id.imageViewBubble );   
        // The bubble image sits over the content, so its touches are also sent to the text view
        // (for link spans) and the video layout. Returning false lets the bubble's own click and
        // long-click listeners still run.
        mImageViewBubble.setOnTouchListener(new OnTouchListener() {            
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    ChatItemView.isLongClick = false;
                
                mTextViewChat.dispatchTouchEvent(event);  //forward to the text view for link clicks
                mVideoLayout.dispatchTouchEvent(event);  //for video click
                return false;
            }
        });
        mImageViewChat = (ImageView)findViewById( R.id.imageViewChat );
        mVideoLayout = findViewById(R.id.videoViewChat);
        mVideoImageViewChat = (ImageView)findViewById( R.id.videoimageViewChat );
        mLinkLayout = findViewById(R.id.linkViewChat);
        mLinkTitle = (TextView)findViewById(R.id.tv_link_title);
        mLinkLogo = (ImageView)findViewById(R.id.iv_link_logo);
        mLinkUrl = (TextView)findViewById(R.id.tv_link_url);
        mCheckBox1 = (CheckBox) findViewById(R.id.checkBox1);
        mTextViewAudioTime = (TextView)findViewById( R.id.textViewAudioTime );
        
        // Defaults for every type; the branches below hide the image, size the bubble or attach
        // the click handler each type needs.
        mImageViewChat.setVisibility( View.VISIBLE );
        mTextViewChat.setText( "" );

        mImageFail = (ImageView)findViewById( R.id.imageViewFail );
        
        if( itemType == CHAT_AUDIO_LEFT || itemType == CHAT_AUDIO_RIGHT )
        {
            // Audio rows replace the image's alignment rules and give it a fixed 60 px square with
            // a 60 px margin on the bubble side. The 0 passed to addRule clears that alignment
            // rule.
            mAudioTimer = new Timer();
            
            LayoutParams params = (LayoutParams) mImageViewChat.getLayoutParams();
            if( itemType == CHAT_AUDIO_LEFT ) {
                params.addRule( RelativeLayout.ALIGN_RIGHT, 0 );
                params.leftMargin = 60;
            }
            else {
                params.addRule( RelativeLayout.ALIGN_LEFT, 0 );
                params.rightMargin = 60;
            }
            
            params.width =60;
            params.height = 60;
            mImageViewChat.setScaleType( ImageView.ScaleType.CENTER_INSIDE );

            mTextViewAudioTime.setVisibility( View.VISIBLE );
            mTextViewChat.setText( "" );
            
            // A tap on the bubble, not on the icon, starts or stops playback.
            mImageViewBubble.setOnClickListener( audioClick );

        }
        else if(mItemType == CHAT_FILE_LEFT || mItemType == CHAT_FILE_RIGHT ){
           DisplayMetrics dm = getResources().getDisplayMetrics();
           // File rows use a fixed 150x100 dp bubble. The padding shrinks the area where
           // FIT_CENTER places the file icon, leaving 30 dp at the bottom for the file name.
           mTextViewChat.setWidth((int)(150 * dm.density));
           mTextViewChat.setHeight((int)(100 * dm.density));
           mImageViewChat.setScaleType(ImageView.ScaleType.FIT_CENTER);
           mImageViewChat.setPadding((int)(40 * dm.density), (int)(10 * dm.density), (int)(40 * dm.density), (int)(30 * dm.density));
           mTextViewFileName = (TextView)findViewById(R.id.textViewFileName);
           mTextViewFileName.setVisibility(View.VISIBLE);
           mImageViewBubble.setOnClickListener( fileClick );
        }
        else if( (mItemType == CHAT_IMAGE_LEFT || mItemType == CHAT_IMAGE_RIGHT) ) {
            // Image rows share fileClick with file rows, so both open the attachment browser at
            // this message's position.
            mImageViewBubble.setOnClickListener( fileClick );
        }
        else if( ( mItemType == CHAT_LOCATION_LEFT || mItemType == CHAT_LOCATION_RIGHT) ){
            
            mTextViewFileName = (TextView)findViewById(R.id.textViewFileName);
            // A half-transparent black background (alpha 0x80 of 0xFF) keeps the white place name
            // readable over the map picture.
            mTextViewFileName.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
            mTextViewFileName.setTextColor(Color.WHITE);
            mTextViewFileName.setVisibility(View.VISIBLE);
            
            mImageViewBubble.setOnClickListener( locationClick );

        }
        else if(mItemType == CHAT_VIDEO_LEFT || mItemType == CHAT_VIDEO_RIGHT) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            mTextViewChat.setCompoundDrawablePadding((int)(10 * dm.density));
        }
        else if( mItemType == CHAT_LINK_LEFT  || mItemType == CHAT_LINK_RIGHT ) {
            JWDataHelper helper = JWDataHelper.shareDataHelper();
            // Link rows use a fixed 230x120 dp bubble, and left rows switch the title and URL text
            // to white.
            mTextViewChat.setWidth(helper.dip2px(230));
            mTextViewChat.setHeight(helper.dip2px(120));
            mLinkLayout.setVisibility(View.VISIBLE);
            mImageViewBubble.setOnClickListener(linkClickListener);
            
            if (itemType == CHAT_LINK_LEFT) {
                mLinkTitle.setTextColor(Color.WHITE);
                mLinkUrl.setTextColor(Color.WHITE);
            }
        }
        else if( mItemType == CHAT_VIDEO_FILE_LEFT || mItemType == CHAT_VIDEO_FILE_RIGHT ) {
            // Video-file rows take taps on the video layout, which also gets the bubble's touches
            // forwarded by the listener above.
            mVideoLayout.setVisibility(View.VISIBLE);
            mVideoLayout.setOnClickListener(videoClickListener);
        }
        else {
            // Reached only by the text types and by codes that match none of the branches above;
            // those rows hide the image view.
            mImageViewChat.setVisibility( View.GONE );
        }
        
        
           
    }
    
    /**
     * Rebuilds a JMLink from the bound message's link columns and opens WebViewActivity with the
     * URL, passing the JMLink as an extra too.
     */
    View.OnClickListener linkClickListener = new View.OnClickListener() {                
        @Override
        public void onClick(View v) {
            
            String logo = mItem.getAsString("ChatLinkLogo");
            String subject = mItem.getAsString("ChatLinkSubject");
            String url = mItem.getAsString("ChatLinkURL");
            
            JMLink link = new JMLink();
            link.logo = logo;
            link.subject = subject;
            link.url = new JMUrl();
            link.url.url = url;
            
            Intent intent = new Intent(getContext(),WebViewActivity.class);
            intent.putExtra(WebViewActivity.URL, link.url.url);
            intent.putExtra("JMLink",link);
            getContext().startActivity(intent);
        }
    };
    
    /**
     * The stored video URL is made absolute with getFullUrl before being handed to
     * PlayVideoActivity.
     */
    View.OnClickListener videoClickListener = new View.OnClickListener() {                
        @Override
        public void onClick(View v) {
            
            String videoUrl = mItem.getAsString("ChatVideoFileUrl");
            videoUrl = JWDataHelper.shareDataHelper().getFullUrl(videoUrl);
            
            Intent intent = new Intent(getContext(),PlayVideoActivity.class);
            intent.putExtra("VideoUrl", videoUrl);
            getContext().startActivity(intent);
        }
    };
    
    /**
     * Builds the long-press menu from only the actions that apply, numbering them in the order
     * they are added. A failed text message gets resend 0, copy 1, forward 2, delete 3 and more 4;
     * a sent audio message gets delete 0 and more 1. Actions not offered keep -1, which no dialog
     * index can match.
     */
    private View.OnLongClickListener operatorClick = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick( View v )
        {
                final ChatActivity chatAct = (ChatActivity)mContext;
                AlertDialogPro.Builder dlg = new AlertDialogPro.Builder(mContext);
                dlg.setTitle( chatAct.getTitle() );
                
                //动态设置列表信息
                int opResend = -1;
                int opCopy = -1;
                int opForward =-1;
                int opDelete =-1;                
                int opMore = -1;  
                 int item_id = 0;
                                
                ArrayList<String> itemArray = new ArrayList<String>();
                
                // Resend is offered only while the failure icon is visible, which setItem shows
                // for outgoing messages with a non-zero MessageState.
                if(mImageFail != null && mImageFail.getVisibility() == View.VISIBLE ) {
                    opResend = item_id;
                    itemArray.add(getResources().getString(R.string.chat_resend));
                    item_id++;
                }
                
                if(mItemType == CHAT_TEXT_LEFT || mItemType == CHAT_TEXT_RIGHT ) {
                    opCopy = item_id;
                    itemArray.add(getResources().getString(R.string.chat_copy) );
                    item_id++;
                }
                
                if(mItemType != CHAT_AUDIO_LEFT && mItemType != CHAT_AUDIO_RIGHT && mItemType != CHAT_ITEM_TYPE_COUNT ) {
                    opForward = item_id;
                    itemArray.add( getResources().getString(R.string.chat_forward_item) );
                    item_id++;
                }
                
                opDelete = item_id;
                itemArray.add( getResources().getString(R.string.chat_delete_item) );
                item_id++;
                
                opMore = item_id;
                itemArray.add( getResources().getString(R.string.chat_more) );
                item_id++;
                
                String[] items = new String[itemArray.size()];
                itemArray.toArray( items );
                
                final int op_copy = opCopy;
                final int op_forward = opForward;
                final int op_delete = opDelete;
                final int op_more = opMore;
                final int op_resend = opResend;
                
                dlg.setItems( items, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Copy puts the displayed text on the clipboard, spans included, not the
                        // raw MessageBody.
                        if( which == op_copy ) {
                            ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE); 
                        
                            cmb.setPrimaryClip(ClipData.newPlainText("From Joywok", mTextViewChat.getText()));
                        }
                        if( which == op_forward ) {
                            
                            // Forwarding looks at the message's stored ChatType column, not at
                            // this row's type. Text and link messages forward the whole row;
                            // others forward only the attachment found at the position getFileList
                            // reports, and nothing is sent if the link is empty or the position is
                            // out of range.
                            Integer type = mItem.getAsInteger( "ChatType" );
                            
                            if( type==CHAT_TEXT_LEFT || type==CHAT_TEXT_RIGHT || type==CHAT_LINK_LEFT || type==CHAT_LINK_RIGHT ) {
                                chatAct.forward( mItem );
                            }
                            else {
                                ArrayList<JMAttachment> _list = new ArrayList<JMAttachment>();
                                String attachs = mItem.getAsString("ChatFileLink");
                                if( attachs != null && attachs.length() > 0 ) {
                                    
                                    int pos = JWDBHelper.shareDBHelper().getFileList( mBareJID, _list, attachs);
                                    if( pos >= 0 && _list != null && _list.size() > pos ) {
                                        JMAttachment save =_list.get( pos );
                                        chatAct.forward(save);
                                    }
                                }
                            }
                        }
                        if( which == op_delete ) {
                            JWDBHelper.shareDBHelper().deleteMessage( mItem );
                        }
                        if( which == op_more ) {
                            // Enters multi-select with this message as the first selection; rows
                            // then rebind, and setItemCheckBox shows their checkboxes.
                            chatAct.setMultiSelectMode( true,mMessageID );
                        }
                        if( which == op_resend ){
                            chatAct.resendMessage(mItem);
                        }
                    }
                } );
                dlg.show();
                // Set after the dialog is shown so MyURLSpan ignores the click that may follow the
                // release. Returning true marks the long press as handled.
                ChatItemView.isLongClick = true;
                return true;// 如果设置为ture，click就会失效
        }
    };
    
    static public class MyURLSpan extends ClickableSpan
    {
        String mURL;
       
        public MyURLSpan( String url )
        {
            mURL = url;
        }

        @Override
        public void onClick(View widget)
        {
            // Depends on the shared static flag; the next ACTION_DOWN on a bubble clears it.
            if( ChatItemView.isLongClick ) {
                return;
            }
            
            Intent intent = new Intent( widget.getContext(), WebViewActivity.class );
            intent.putExtra( WebViewActivity.URL, mURL );
            widget.getContext().startActivity( intent );
        }
    }
    
    /**
     * Maps the clip length in seconds to a bar width along an arctangent curve, so short clips
     * grow quickly and long ones level off. 1.57 is about π/2, so the curve adds at most about 130
     * dp to a 70 dp base. For 2 s, t = 0 and the width is 70 dp; for 12 s, t = 3, atan 1.249,
     * giving 70 + 103.4 = 173.4 dp. Lengths of 1 are treated as 2, and shorter lengths fall below
     * 70 dp.
     */
    private int getWidthOfAudioBar( int time )
    {
    	Lg.i("Duration--->"+time);
        if( time == 1 ) {
            time = 2;
        }
        
        final int defmaxLen = 130;
        double t =  ( time - 2 ) * 0.3;
        double tmp = Math.atan( t );
        DisplayMetrics dm = getResources().getDisplayMetrics();
        tmp = ( tmp * defmaxLen / 1.57 ) + 70;
        int lenthOfBar = (int)(tmp * dm.density );
        return lenthOfBar;
    }
    
    private View.OnClickListener locationClick = new OnClickListener() {

        @Override
        public void onClick(View v)
        {
            JMGeography geography = new JMGeography();
            
            // Relies on setItem having put the bound ContentValues into the bubble's tag; the
            // coordinates are read as doubles from it.
            ContentValues locaCv = (ContentValues) v.getTag();
            
            geography.latitude = locaCv.getAsDouble("ChatLocationLatitude");
            geography.longitude = locaCv.getAsDouble("ChatLocationLongitude");
            geography.name = locaCv.getAsString("ChatLocationName");
            
            Intent intent  =new Intent(mContext,MapShowActivity.class);
            intent.putExtra("SharedLocation",geography);
            
            mContext.startActivity(intent);
            
        }
        
    };
    
    private View.OnClickListener fileClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            ArrayList<JMAttachment> _list = new ArrayList<JMAttachment>();
            String attachs = mItem.getAsString("ChatFileLink");

            // getFileList fills the list with this chat's attachments and returns the index of the
            // given link, or -1. On -1 a toast shows the extension and says preview is not
            // available; otherwise the browser opens at that index.
            int pos = JWDBHelper.shareDBHelper().getFileList( mBareJID, _list, attachs);
            if( pos == -1 )
            {
                String _ext = mItem.getAsString( "ChatFileExt" );
                
                String tip = _ext+" "+getResources().getString(R.string.file_preview_do_not);
                Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Intent intent = new Intent(mContext, PhotoBrowserActivity.class);
                intent.putExtra( "AttachmentList", _list );
                intent.putExtra( "ImagePosition", pos );
                String photoListTitle = getResources().getString( R.string.chat_photo_list_title );
                intent.putExtra( "PhotoListTitle", photoListTitle );
                mContext.startActivity(intent);
            }
        }
    };
    
    private OnClickListener audioClick = new OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // Whatever clip is playing is stopped first. Only a row whose audio has not started
            // then begins playback, so tapping the playing row only stops it, and its timer then
            // sees it stopped and resets the icon.
            AudioPlayer.shareAudioPlayer().stopAudio();
            
            if( mAudioStarted == false ) {
                if( mAudioPath.indexOf( "file://" ) == 0 ) {
                    String path = mAudioPath.substring( 7 );
    
                    AudioPlayer.shareAudioPlayer().playAudio( mAudioID, path, mContext );
                }
                else {
                    // Remote clips are played from the HTTP cache when their bytes are there, and
                    // streamed from the full URL otherwise.
                    HttpCache httpCache = HttpCache.shareHttpCache( null );
                    byte[] bytes = httpCache.getDataFromCache( mAudioPath );
                    if( bytes == null ) {
                        String httpPath = JWDataHelper.shareDataHelper().getFullUrl( mAudioPath );
                        
                        AudioPlayer.shareAudioPlayer().playAudio( mAudioID, httpPath, mContext );
                    }
                    else {
                        // Cached bytes are written to one fixed temp file that each cached play
                        // overwrites. If writing fails, the error is printed and playback of that
                        // path is still attempted.
                        String path = JWDataHelper.tempDir + "/JoywokAudioCache.aac";
                        try
                        {
                            BufferedOutputStream bos = new BufferedOutputStream(
                                    new FileOutputStream(path) );
                            try {
                                bos.write(bytes);
                            } finally {
                                bos.close();
                            }
                        }
                        catch( IOException e )
                        {
                            e.printStackTrace();
                        }
                        
                        AudioPlayer.shareAudioPlayer().playAudio( mAudioID, path, mContext );
                    }
                }

                // The old timer is cancelled before a new one starts, so each row has at most one
                // poller. The task runs at once and then every 100 ms.
                if( mAudioTimer != null ) {
                    mAudioTimer.cancel();
                }
                mAudioTimer = new Timer();
                AudioTimerTask timerTask = new AudioTimerTask();
                mAudioTimer.schedule( timerTask, 0, 100 );
            }
        }
    };
}
