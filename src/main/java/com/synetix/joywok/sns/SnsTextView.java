/*
 * Extends TextView so post text can carry clickable spans for files, topics, mentions, links and
 * web URLs, offer a copy dialog on long press, and report ordinary taps through SnsTextViewClick.
 * scanLinkInfo reads the current text, so it must be called after the text is set. It replaces
 * link ids with a display label, attaches SnsSpan and MyURLSpan ranges and installs
 * LinkMovementMethod. The mSupportLink flag is shared by the long-click listener, both span types
 * and onTouchEvent: whichever sets it makes the next ACTION_UP skip the tap callback and clear the
 * flag.
 */
package com.synetix.joywok.sns;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.data.JMContainInfo;
import com.synetix.joywok.file.FileActivity2;

import java.util.ArrayList;

public class SnsTextView  extends TextView {
    Context mContext;
    SnsTextViewClick mClicker;
    /**
     * True while a long press or a span click has handled the current gesture; cleared on
     * ACTION_UP.
     */
    private boolean mSupportLink = false;
    public SnsTextView(Context context){
        super(context);
        mContext = context;
        setOnLongClickListener(listener);
    }

    public SnsTextView(Context context,AttributeSet attrs){
        super(context,attrs);
        mContext = context;
        setOnLongClickListener(listener);
    }

    public void setOnTextClick(SnsTextViewClick clicker){
        mClicker = clicker;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret;
        int action = event.getAction();

        // Move events are reported as unhandled and are not passed to TextView or its movement
        // method.
        if (action == MotionEvent.ACTION_MOVE) {
            ret = false;
        } else {
            // super runs first because LinkMovementMethod fires a span's onClick on ACTION_UP
            // inside it, which sets mSupportLink before the check below.
            ret = super.onTouchEvent(event);
            if (action == MotionEvent.ACTION_UP) {
                if(!mSupportLink && mClicker != null){
                    mClicker.onClick();
                }
                if(mSupportLink){
                    mSupportLink = false;
                }
            }
        }
        return ret;
    }

    View.OnLongClickListener listener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Set before the dialog opens so the finger-up that ends the long press does not also
            // trigger the tap callback.
            mSupportLink = true;
            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);
            String[] items = { getResources().getString(R.string.chat_copy) };
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(
                                Context.CLIPBOARD_SERVICE);
                        // Copies the whole displayed text, including any link labels substituted
                        // by scanLinkInfo.
                        cmb.setPrimaryClip(ClipData.newPlainText("data", getText().toString()));
                    }
                }
            });
            builder.show();
            return true;
        }
    };
    public interface SnsTextViewClick{
        void onClick();
    }
    /**
     * Span for one JMContainInfo entry; the entry's type enum picks the screen opened on click.
     */
    public class SnsSpan extends ClickableSpan{
        JMContainInfo mInfo;
        public SnsSpan(JMContainInfo info){
            mInfo = info;
        }
        @Override
        public void onClick(View widget) {
            Intent intent = null;
            // Types 7, 8 and 9 open the file list, topic list or web view. Other types open
            // nothing and leave mSupportLink false, so the tap callback still fires.
            switch (mInfo.getType_enum()) {
                case 7:
                    mSupportLink = true;
                    intent = new Intent(mContext,FileActivity2.class);
                    intent.putExtra("file_root_type", 6);
                    intent.putExtra("app_id", mInfo.id);
                    break;
                case 8:
                    mSupportLink = true;
                    intent = new Intent(mContext,SnsClassificationActivity.class);
                    intent.putExtra("JMTopic", mInfo.name);
                    break;
                case 9:
                    mSupportLink = true;
                    intent = new Intent(mContext,WebViewActivity.class);
                    intent.putExtra(WebViewActivity.URL, mInfo.url);
                    break;
                default:
            }
            if(intent != null){
                mContext.startActivity(intent);
            }

        }
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(0xff4174d9);
            ds.setUnderlineText(false);
        }

    }

    public class MyURLSpan extends ClickableSpan {

        String mURL;

        public MyURLSpan(String url){
            mURL = url;
        }

        @Override
        public void onClick(View widget) {
            // Only URLs containing "http:" open the web view; other URLs do nothing, and the tap
            // falls through to the text's own callback.
            if(mURL.contains("http:")){
                mSupportLink = true;
                Intent it = new Intent(widget.getContext(), WebViewActivity.class);
                it.putExtra(WebViewActivity.URL, mURL);
                widget.getContext().startActivity(it);
            }

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(0xff4174d9);
            ds.setUnderlineText(false);
        }

    }

    void scanLinkInfo(JMContainInfo[] infoList){
        String content = getText().toString();
        // An unattached TextView with web-URL auto-linking finds the URLs without altering this
        // view's spans.
        TextView tempText = new TextView(getContext());
        tempText.setAutoLinkMask(Linkify.WEB_URLS);
        tempText.setText(content);
        URLSpan[] urls = tempText.getUrls();
        if(infoList == null || infoList.length == 0){
            setAutoLinkMask(0);
            if(urls.length > 0){
                SpannableString ss = new SpannableString(content);
                for (URLSpan urlSpan : urls) {
                    int start,len;
                    len = urlSpan.getURL().length();
                    start = content.toLowerCase().indexOf(urlSpan.getURL().toLowerCase());
                    if(start == -1){
                        // When the URL is not found as written, this searches for it minus its
                        // first seven characters, the prefix auto-linking can add.
                        start = getText().toString().indexOf(urlSpan.getURL().substring(7));
                        len = urlSpan.getURL().substring(7).length();
                    }
                    ss.setSpan(new MyURLSpan(urlSpan.getURL()), start,  start + len,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setMovementMethod(LinkMovementMethod.getInstance());
                }
                setText(ss);
            }
            return;
        }
        String linkSnsName = mContext.getResources().getString(R.string.sns_link_name);
        // Holds the start and end of each substituted link label, in the order of the type 9
        // entries whose id was found.
        ArrayList<Point> samePos = new ArrayList<Point>();
        for (JMContainInfo jmContainInfo : infoList) {
            if(jmContainInfo.getType_enum() == 9){
                int pos = content.indexOf(jmContainInfo.id);
                if(pos >= 0){
                    // replace swaps every occurrence of the id, while only the first position is
                    // recorded.
                    content = content.replace(jmContainInfo.id, linkSnsName);
                    Point p = new Point(pos,pos + linkSnsName.length());
                    samePos.add(p);
                }
            }

        }
        SpannableString ss = new SpannableString(content);
        int posIndex = 0;
        for (JMContainInfo jmContainInfo : infoList) {
            // Type 9 entries take the recorded ranges in order; any type 9 entry left without a
            // range falls through to the name search below.
            if(jmContainInfo.getType_enum() == 9 && samePos.size() > posIndex){
                Point p = samePos.get(posIndex);
                ss.setSpan(new SnsSpan(jmContainInfo), p.x,p.y,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                posIndex++;
            }else{
                if(jmContainInfo.name == null){
                    jmContainInfo.name = "";
                }
                int pos = 0;
                int keywordLen =0;
                if(jmContainInfo.getType_enum() == 8){
                    pos = content.indexOf("#" + jmContainInfo.name + "#");
                    // Skips the leading '#'; when the topic is missing, pos stays -1 and no span
                    // is placed.
                    if(pos >= 0){
                        pos = pos + 1;
                    }
                }else if(jmContainInfo.getType_enum() == 1){
                    // A mention is looked up as "@name" first, with pos moved onto the name; a
                    // bare name is the fallback.
                    pos = content.indexOf("@" + jmContainInfo.name);
                    if(pos == -1){
                        pos = content.indexOf(jmContainInfo.name);
                    }else{
                        pos = pos + 1;

                    }

                }else if(jmContainInfo.getType_enum() == 7){
                    // File entries, like all remaining types, match the last occurrence of the
                    // name.
                    pos = content.lastIndexOf(jmContainInfo.name);

                }else{
                    pos = content.lastIndexOf(jmContainInfo.name);
                }
                keywordLen = jmContainInfo.name.length();
                if(pos >= 0){
                    // Widens the span over adjacent markers. For "hi #fun# x" and topic fun, pos
                    // is 4 and the length is 3; the '#' at 3 and 7 make them 3 and 5, covering
                    // "#fun#". For "@Ann hi", pos 1 becomes 0 with length 4.
                    if(pos > 0){
                        char prefixChar = content.charAt(pos - 1);
                        if(prefixChar == '@'){
                            pos = pos - 1;
                            keywordLen = keywordLen + 1;
                        }else if(prefixChar == '#' && pos + keywordLen < content.length()){
                            char suffixChar = content.charAt(pos + keywordLen);
                            if(suffixChar == '#'){
                                pos = pos - 1;
                                keywordLen = keywordLen + 2;
                            }
                        }
                    }
                    ss.setSpan(new SnsSpan(jmContainInfo), pos ,pos + keywordLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // Auto-linking is turned off so setText keeps the text as built rather than linkifying it
        // again.
        setAutoLinkMask(0);
        if(urls.length > 0){
            for (URLSpan urlSpan : urls) {
                int start,len;
                len = urlSpan.getURL().length();
                start = content.toLowerCase().indexOf(urlSpan.getURL().toLowerCase());
                if(start == -1){
                    // retry without the "http://" prefix added by auto-linking
                    String shortUrl = urlSpan.getURL().substring(7);
                    start = content.indexOf(shortUrl);
                    len = shortUrl.length();
                }
                // URLs were found in the original text, so one that is no longer present after
                // label substitution is skipped.
                if(start >= 0){
                    ss.setSpan(new MyURLSpan(urlSpan.getURL()), start,  start + len,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        setText(ss);
        // LinkMovementMethod is what routes touches to the spans' onClick.
        setMovementMethod(LinkMovementMethod.getInstance());


    }
}
