/*
 * A mail list row that scrolls sideways to reveal action icons behind its content, and turns a
 * horizontal swipe into an action on release. Touch events are passed in from outside through
 * onRequireTouchEvent rather than handled by the view itself. Each move scrolls the row and picks
 * a background colour, an icon and a state from how far it has scrolled. The up event then
 * dispatches on that state: second-level rows (isSecond) open reply, comment or forward screens,
 * and main-list rows call back. A Scroller driven from computeScroll animates every return to the
 * 85dp resting offset and every fly-out.
 */
package com.synetix.joywok.joymail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;

import java.util.ArrayList;

public class SlideView extends LinearLayout {
	
	private static final String TAG = "SlideView";
	/**
	 * Horizontal movement must be at least this many times the vertical movement before a move
	 * scrolls the row.
	 */
	private static final int TAN = 2;
	
	public Activity activity;
	private ImageView ivLeft;
	private ImageView ivRight;

	
	private Context mContext;
	
	private LinearLayout mViewContent;
	private RelativeLayout mHolder;	// 整体的布局
	private Scroller mScroller;
	private OnSlideListener mOnSlideListener;
	public boolean banSlide=false; //禁滑
	private int mHolderWidth = 520;
	public JMmail mail;//当前邮件
	/**
	 * Receives remove, later, processed and more when a main-list row is released; each call is
	 * skipped when this is null.
	 */
	public MailListActivity.CallBack   back;
	/**
	 * Selects the second-level action set on release (reply all, comment, reply, forward) instead
	 * of the main-list callbacks.
	 */
	public boolean isSecond = false;
	
	public int width;
	
    private int mLastX = 0;
    private int mLastY = 0;
    /**
     * Static, so it is shared by every row: any row's down event resets it, and any row's scroll
     * sets it.
     */
    public static boolean isScroll=false;
    
    /**
     * Set once a release starts the 800 px fly-out for delete or processed.
     */
    public boolean isDelete=false;
    
   public interface OnSlideListener {

       /**
        * 状态：SLIDE_STATUS_ON打开  SLIDE_STATUS_START_SCROLL开始滑动 SLIDE_STATUS_OFF关闭
        */
       
       public static final int SLIDE_STATUS_OFF = 0;
       public static final int SLIDE_STATUS_START_SCROLL = 1;
       public static final int SLIDE_STATUS_ON = 2;
       
       public void onSlide(View view, int status);
   }
   
   /**
    * Band width in pixels for the swipe thresholds, equal to the 85dp resting offset.
    */
   int xx=dip2px(85);
   /**
    * Action chosen by the latest qualifying move, or -1 when there is none; it is read and reset
    * on release.
    */
   int state=-1;
	public SlideView(Context context) {
		super(context);
		initView(context);
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
	    mContext = getContext();

	    mScroller = new Scroller(mContext);
	    
	    setBackgroundColor(Color.BLACK);
        setOrientation(LinearLayout.HORIZONTAL);
        
        View.inflate(mContext, R.layout.activity_listview_delete_slide_view_merge, this);
        mViewContent = (LinearLayout) findViewById(R.id.view_content);
        
        ViewGroup.LayoutParams layoutParams = mViewContent.getLayoutParams();
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        // The content takes the full screen width, so the icons on either side sit outside the
        // visible area until the row scrolls.
        layoutParams.width = metric.widthPixels;
        
        ivLeft = (ImageView) findViewById(R.id.img_left);
        ivRight = (ImageView) findViewById(R.id.img_right);
        // Start scrolled by 85dp, the same resting offset that smoothScrollTo returns to.
        scrollBy(dip2px(85), 0);
	}
	
	
	
	public void setButtonText(CharSequence text) {
	}
	
	public void setContentView(View view) {
	    mViewContent.addView(view);
	}
	
	public void setOnSlideListener(OnSlideListener onSlideListener) {
	    mOnSlideListener = onSlideListener;
	}
	
	/**
	 * Animates back to the resting offset unless the row is already there.
	 */
	public void shrink() {
	    if (getScrollX() != dip2px(85)) {
	        this.smoothScrollTo(0, 0);
	    }
	}

	/**
	 * Must be given the row's down, move and up events in order, because mLastX and mLastY carry
	 * the previous point between calls and each move's delta is measured from it.
	 */
	public void onRequireTouchEvent(MotionEvent event) {
	    int x = (int) event.getX();
        int y = (int) event.getY();
	    
	    int scrollX = getScrollX();
	    
	    switch(event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    	isScroll=false;
	        // A new touch stops any running return or fly-out at its current offset.
	        if (!mScroller.isFinished()) {
	            mScroller.abortAnimation();
	        }
	        if (mOnSlideListener != null) {
	            mOnSlideListener.onSlide(this, OnSlideListener.SLIDE_STATUS_START_SCROLL);
	        }
	    	break;
	    case MotionEvent.ACTION_MOVE:
	        int deltaX = x - mLastX;// 滑动移动的距离
	        int deltaY = y - mLastY;
			// No sliding while mails are selected or while banSlide is set; the last point is
			// still recorded below.
			if (MailListActivity.selectMails.size() > 0 || banSlide) {
				break;
			}
			//tan角
	        int Mx=Math.abs(deltaX);
	        int My=Math.abs(deltaY);
	        // Example: a move of 10 px right and 4 px down passes (10 >= 8 and 10 >= 4), but 10
	        // right and 6 down does not (10 < 12).
	        if(Mx>=(My*TAN) && Mx>=4){
	        	// Dragging right lowers the scroll offset and dragging left raises it.
	        	int newScrollX = scrollX - deltaX; //新的可见区域位置
	        	
	            Log.i("Slide",""+newScrollX);
	            // Type 5 blocks all sliding, and types 2, 3 and 4 block sliding past the resting
	            // offset, so on those types only the left side can open.
	            if(MailListActivity.type==5||(MailListActivity.type==2||MailListActivity.type==3||MailListActivity.type==4)&&(newScrollX>xx)){
	            	return;
	            }

	            Log.d(TAG, "newScrollX=" + newScrollX);
	            scrollTo(newScrollX, 0);
	            isScroll=true;
	            // State is recomputed on every qualifying move. The 0 to xx and xx to 2xx bands
	            // leave it at -1, and so do exact edges such as 0, -xx, 2xx and 3xx, so releasing
	            // there only returns the row. With density 2, xx is 170: scrolling to -50 gives
	            // the red band and state 1, while -200 gives state 2 on types other than 2, 3 and
	            // 4.
	            state=-1;
	            int icon=R.drawable.maillist_delete;
	            //右划
	            if (newScrollX <= xx && newScrollX > 0) {
	            	if(isSecond){icon=R.drawable.mail_reply_all_icon;}
                    setBackgroundColor(0xff777777);
                	ivLeft.setImageResource(icon);
                } else if (newScrollX < 0 && newScrollX > -xx) {
                	if(isSecond){icon=R.drawable.mail_reply_all_icon;}
                    setBackgroundColor(0xffe83d0e);
                    ivLeft.setImageResource(icon);
                    state=1;
                } else if (newScrollX < -xx) {
                	// Types 2, 3 and 4 keep the red delete state even past -xx, instead of
                	// switching to the green processed state.
                	if(MailListActivity.type==2||MailListActivity.type==3||MailListActivity.type==4){
                		state=1;
                	}else{
                	// 处理左侧滑动完成动作
                		icon=R.drawable.mail_processed;
                		if(MailListActivity.type==8){icon=R.drawable.mail_cancel_done;}
                		if(isSecond){icon=R.drawable.mail_comment_icon;}
                        setBackgroundColor(0xff55d550);
                        ivLeft.setImageResource(icon);
                        state=2;
                	}
                }
	            else if(newScrollX > xx && newScrollX < xx*2){
	            	// 处理稍后回复
	            	icon=R.drawable.maillist_put_off_white;
	            	if(isSecond){icon=R.drawable.mail_reply_icon;}
                    setBackgroundColor(0xff777777);
                	ivRight.setImageResource(icon);
	            }else if(newScrollX > xx*2 && newScrollX < xx*3){
	            	// 处理稍后
	            	icon=R.drawable.maillist_put_off_white;
	            	if(isSecond){icon=R.drawable.mail_reply_icon;}
                    setBackgroundColor(0xfffed938);
                	ivRight.setImageResource(icon);
                	state=3;
	            }else if(newScrollX> xx*3){
	            	// 处理更多
	            	icon=R.drawable.maillist_more;
	            	if(isSecond){icon=R.drawable.mail_forword_icon;}
                    setBackgroundColor(0xffce9526);
                	ivRight.setImageResource(icon);
                	state=4;
	            }
	        }
	    	break;
	    case MotionEvent.ACTION_UP:
	    	// Release acts on the state left by the last qualifying move.
	    	if((isSecond)){
	    		ArrayList<JMAttachment> fileList = new ArrayList<JMAttachment>();
	    		ArrayList<JMUser> replyList= new ArrayList<JMUser>();
	    		ArrayList<JMUser> ccList= new ArrayList<JMUser>();
	    		switch(state){
	    		case 1://回复全部
	    			// Reply all addresses the first sender plus every recipient whose email
	    			// differs from the current user's; sender must have at least one entry and
	    			// recipient must be non-null.
	    			replyList.add(mail.sender[0]); //发件人
	    			JMUser us=JWDataHelper.shareDataHelper().getUser();
	    			
	    			for(int i=0;i<mail.recipient.length;i++){
	    				if(!mail.recipient[i].email.equals(us.email)){
	    					replyList.add(mail.recipient[i]);
	    				}
	    				
	    			}
	    			// Attachments and cc are copied only when present; otherwise empty lists are
	    			// sent.
	    			if(mail.attaches_list!=null)
	    			for(JMAttachment att:mail.attaches_list){
	    				fileList.add(att);
	    			}
	    			if(mail.cc!=null)
	    				for(JMUser u:mail.cc){
	    					ccList.add(u);
	    				}
	    			String reply = getResources().getString(R.string.email_reply_all);
			        Intent sintent = new Intent(activity, SendEmailActivity.class);
			        sintent.putExtra("Reply", reply);
			        sintent.putExtra("ReplyList", replyList);
			        sintent.putExtra("CcList", ccList);
			        sintent.putExtra("ReplyMail", mail);
			        sintent.putExtra("FileList",fileList);
			        activity.startActivity(sintent);
	    			break;
	    		case 2: //评论
	    			Intent comment = new Intent(activity, CommentEmail.class);
	    			Lg.d("SlideView/go to CommentEmail/mail/"+mail);
	    			comment.putExtra("mail",mail);
	    			activity.startActivity(comment);
	    			
	    			break;
	    		case 3:// 回复发件人
	    			if(mail.attaches_list!=null)
		    			for(JMAttachment att:mail.attaches_list){
		    				fileList.add(att);
		    			}
	    			replyList.add(mail.sender[0]);
	    			String reply1 = getResources().getString(R.string.email_reply);
			        Intent sintent2 = new Intent(activity, SendEmailActivity.class);
			        sintent2.putExtra("Reply", reply1);
			        sintent2.putExtra("ReplyList", replyList);
			        sintent2.putExtra("CcList", ccList);
			        sintent2.putExtra("ReplyMail", mail);
			        sintent2.putExtra("FileList",fileList);
			        activity.startActivity(sintent2);
	    			break;
	    		case 4: //转发
	    			Intent intent=new Intent(activity,SendEmailActivity.class);
			    	intent.putExtra("EmailForword", mail);
			    	activity.startActivity(intent);
	    			
	    			break;
	    		default: 
	    			break;
	    		}
	    		// Every second-level release returns the row to rest, whether or not an action was
	    		// started.
	    		smoothScrollTo(0, 0);
	    		
	    	}else{//主列表
		    	switch(state){
		    	case 1: //删除
		    		// This declares a local xx that shadows the field. Case 2 below assigns the
		    		// same local, because switch cases share one scope, so the field threshold is
		    		// never changed here.
		    		int xx=getScrollX();
		    		// Moves the content 800 px further right over 800 ms from its current offset;
		    		// computeScroll drives the animation.
		    		mScroller.startScroll(xx, 0, -800, 0, Math.abs(800) * 1);
			        invalidate();
	    			if(back!=null)back.remove();
	    			isDelete=true;
	    			break;
	    		case 3: //稍后
	    			if(back!=null)back.later();
	    			smoothScrollTo(0, 0);
	    			break;
	    		case 2://处理
		    		xx=getScrollX();
		    		mScroller.startScroll(xx, 0, -800, 0, Math.abs(800) * 1);
			        invalidate();
	    			if(back!=null)back.processed();
	    			isDelete=true;
	    			break;
	    		case 4://更多
	    			// Falls through to default, so the row also returns to rest after more.
	    			if(back!=null)back.more();
	    		default:
	    			smoothScrollTo(0, 0);
	    			break;
		    	}
	    	}
	    	// Cleared so the next gesture starts with no pending action.
	    	state=-1;
	        break;
	    }
	    
	    mLastX = x;
        mLastY = y;
	}
	/**
	 * Rounds to the nearest pixel: 85dp at density 1.5 is 127.5, plus 0.5 gives 128.
	 */
	public int dip2px(float dpValue) {
	    final float scale = getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * destY is ignored, and destX is shifted by 85dp. Example at density 3 (85dp = 255):
	 * smoothScrollTo(0, 0) from scrollX 300 scrolls by -300 + 255 = -45 over 300 ms and ends at
	 * the resting 255.
	 */
	private void smoothScrollTo(int destX, int destY) {
	    int scrollX = getScrollX();
	    int delta = destX - scrollX;
	    int time=300;
	    mScroller.startScroll(scrollX, 0, delta+dip2px(85), 0, time);
	    invalidate();
	}
	
	@Override
	public void computeScroll() {
	    // Each frame moves to the Scroller's current position and requests another frame until the
	    // animation finishes.
	    if (mScroller.computeScrollOffset()) {
	        scrollTo(mScroller.getCurrX(), mScroller.getCurrY()); // move position 
	        postInvalidate();
	    }
	}
	
}
