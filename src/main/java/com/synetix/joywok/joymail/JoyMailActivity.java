/*
 * Drives the mail home screen: it shows a folder list with unread-style counts, the user's mail
 * tags and a dialog for creating a new tag, and it gates mail screens behind a mailbox-setup
 * check. onResume calls initData each time, which fetches box info and redraws the folder labels;
 * the tag rows are built only on the first successful load. checkMail reads a cached
 * "MailIsSetting" preference or asks the server, then either runs a CallBack (open a list, compose
 * a mail) or calls showDialog, which lays a setup prompt over the activity's content view. The
 * static fields mRootView, dialogView and openMailList carry that overlay's state across calls and
 * are cleared in onDestroy.
 */
package com.synetix.joywok.joymail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMMailbox;
import com.synetix.joywok.data.JMMailcheck;
import com.synetix.joywok.data.JMmailcategory;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;

/**
 * JoyMail Inbox
 * 
 */
public class JoyMailActivity extends BaseActionBarActivity
{

	private TextView tvInbox;
	private TextView tvPutoff;
	private TextView tvProcessed;
	private TextView tvBeensent;
	private TextView tvRfq;
	private TextView tvDraft;
	private TextView tvDeleted;
    private TextView tvSetup;
    private LinearLayout liLayout;

    /**
     * Shared data helper used by both the instance code and the static checkMail, which has no
     * activity instance of its own to hold one.
     */
    public static JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * The content view the setup overlay was added to, and the overlay itself; both are set by
     * showDialog and read by the overlay's buttons to remove it.
     */
    public static ViewGroup mRootView, dialogView;
    /**
     * Set to true whenever checkMail shows the setup overlay; only reset to false in onDestroy.
     */
    public static boolean openMailList = false;

    /**
     * Deferred action handed to checkMail; the base run() does nothing, so callers override it
     * with what should happen once the mailbox is known to be set up.
     */
    public static class CallBack {

        public void run() {
        }

    }

    /**
     * Opens the compose screen; used by the compose button so composing is only reached after the
     * setup check passes.
     */
    CallBack sendemailBack = new CallBack() {
        public void run() {
            Intent intent = new Intent(JoyMailActivity.this, SendEmailActivity.class);
            startActivity(intent);

            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		long time = Lg.printTime(0);
		
		setContentView(R.layout.joy_mail_activity);
		
		time = Lg.printTime(time);

        // The compose button goes through checkMail, so a user without a configured mailbox sees
        // the setup overlay instead of the compose screen.
        findViewById(R.id.iv_postemail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkMail(JoyMailActivity.this, sendemailBack);
            }
        });

		// 这个Toolbar替代原有的ActionBar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		
		// 启动HomeAsUp图标，以便实现操作功能
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(R.string.app_joymail);
		
		// Views must be bound here, before onResume runs initData, because the box-info callback
		// writes straight into these TextViews and liLayout.
		initView();

        // On entry the inbox list (type 1) is opened automatically if the mailbox is set up;
        // otherwise checkMail shows the setup overlay and this never runs.
        final CallBack mailListBack = new CallBack() {
            public void run() {
                String title = getResources().getString(R.string.mail_inbox_count);
                Intent intent = new Intent(getApplicationContext(), MailListActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("title", title);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }

        };

        checkMail(this, mailListBack);

        Lg.printTime(time);
	}
	
	@Override
    protected void onResume()
    {
        super.onResume();
        // Called on every resume so folder counts refresh after returning from a list or compose
        // screen.
        initData();
    }
	
	/**
	 * Binds the folder rows and the setup row and routes all of them to the one shared
	 * clickListener, which tells them apart by view id.
	 */
	private void initView()
	{
	    liLayout = (LinearLayout) findViewById(R.id.ll_layout);
		tvInbox = (TextView)findViewById(R.id.tv_inbox);
		tvPutoff = (TextView)findViewById(R.id.tv_putoff);
		tvProcessed = (TextView)findViewById(R.id.tv_processed);
		tvBeensent = (TextView)findViewById(R.id.tv_beensent);
		tvRfq = (TextView)findViewById(R.id.tv_rfq);
		tvDraft = (TextView)findViewById(R.id.tv_draft);
		tvDeleted = (TextView) findViewById(R.id.tv_deleted);
        tvSetup = (TextView) findViewById(R.id.text_setup);

		tvInbox.setOnClickListener(clickListener);
		tvPutoff.setOnClickListener(clickListener);
		tvProcessed.setOnClickListener(clickListener);
		tvBeensent.setOnClickListener(clickListener);
		tvRfq.setOnClickListener(clickListener);
		tvDraft.setOnClickListener(clickListener);
		tvDeleted.setOnClickListener(clickListener);
        tvSetup.setOnClickListener(clickListener);
    }
	
	/**
	 * Maps the tapped row's id to the list type passed as "type" to MailListActivity: inbox 1,
	 * sent 2, draft 3, marked 4, deleted 5, snoozed 7, done 8. The setup row returns early and
	 * opens MailAllocation instead.
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Defaults cover an id not in the switch: the list still opens, with type 1 and an
			// empty title.
			int i = 1;
			String title = "";
			switch (v.getId())
			{
                case R.id.text_setup:
                    Intent intent2 = new Intent(JoyMailActivity.this, MailAllocation.class);
                    startActivity(intent2);

                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                    return;
                case R.id.tv_inbox:
                    i = 1;
                    title = getResources().getString(R.string.mail_inbox_count);
                    break;
				case R.id.tv_putoff:
                    i = 7;
                    title = getResources().getString(R.string.mail_snoozed_count);
                    break;
				case R.id.tv_processed:
                    i = 8;
                    title = getResources().getString(R.string.mail_done_count);
                    break;
				case R.id.tv_beensent:
                    i = 2;
                    title = getResources().getString(R.string.mail_sent_count);
                    break;
				case R.id.tv_rfq:
                    i = 4;
                    title = getResources().getString(R.string.mail_marked_count);
                    break;
				case R.id.tv_draft:
                    i = 3;
                    title = getResources().getString(R.string.mail_draft_count);
                    break;
				case R.id.tv_deleted:
                    i = 5;
                    title = getResources().getString(R.string.mail_delete_count);
                    break;
			}
			
			final Intent intent = new Intent(getApplicationContext(), MailListActivity.class);
			intent.putExtra("type", i);
			intent.putExtra("title", title);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
		}
	};
	
	/**
	 * 设置计数颜色
	 * @param tv
	 * @param name
	 * @param strName
	 */
    public void addColor(TextView tv, String name, String strName) {
        // Greys and shrinks the count part of a label. strName must start with name followed by at
        // least one more character, otherwise the span start passes the text end and setSpan
        // throws. Example: name "Inbox" (length 5) and strName "Inbox   (3)" (length 11) give a
        // span over indices 6 to 11, which is "  (3)", leaving the first space unstyled.
        SpannableStringBuilder sb = new SpannableStringBuilder(strName);
        ForegroundColorSpan fcs = new ForegroundColorSpan(0xFFB0B0B0);
        sb.setSpan(fcs, name.length() + 1, strName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(0.9f), name.length() + 1, strName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(sb);
    }

    /**
     * Twelve swatch colors offered in the create-tag dialog; getCount returns this array's length,
     * so adding an entry adds a grid cell.
     */
    int[] tagColors = new int[] {0xFFAA7262, 0xFFC2C2C2, 0xFFF23E36, 0xFFFB7549, 0xFFFBAB59, 0xFF80CD59, 0xFF51D496,
            0xFF2CA569, 0xFFA1C7E5, 0xFF4F8AE1, 0xFF9CA0F9, 0xFFF293B2};
    /**
     * Index of the swatch that currently shows the check icon; read and updated by the grid's item
     * click handler.
     */
    int tagColorPosition = 0;

    /**
     * Guards the tag rows so that repeated onResume refreshes do not append the same tags to
     * liLayout again; it is cleared only after a successful box-info response.
     */
    boolean isFirstLoadingData = true;

	private void initData()
	{
	    // Fetches folder counts and the tag list; every folder label gets the same treatment:
	    // plain name when its count is zero or less, otherwise the name plus "   (n)" styled by
	    // addColor.
	    String url = "/api2/mail/boxinfo?";
		helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> result) {
                super.onSuccessJson(result);
                // The response is expected to carry a JMMailbox under this key; the code reads its
                // fields without a null check.
                JMMailbox mb = (JMMailbox) result.get("JMMailbox");
                String strName = getResources().getString(R.string.mail_inbox_count);
                if (mb.inboxcount > 0) {
                    String strCount = strName + "   (" + mb.inboxcount + ")";
                    addColor(tvInbox, strName, strCount);
                } else {
                    tvInbox.setText(strName);
                }
                strName = getResources().getString(R.string.mail_snoozed_count);
                if (mb.snoozedcount > 0) {
                    String strCount = strName + "   (" + mb.snoozedcount + ")";
                    addColor(tvPutoff, strName, strCount);
                } else {
                    tvPutoff.setText(strName);
                }
                strName = getResources().getString(R.string.mail_done_count);
                if (mb.donecount > 0) {
                    String strCount = strName + "   (" + mb.donecount + ")";
                    addColor(tvProcessed, strName, strCount);
                } else {
                    tvProcessed.setText(strName);
                }
                strName = getResources().getString(R.string.mail_sent_count);
                if (mb.sentcount > 0) {
                    String strCount = strName + "   (" + mb.sentcount + ")";
                    addColor(tvBeensent, strName, strCount);
                } else {
                    tvBeensent.setText(strName);
                }
                strName = getResources().getString(R.string.mail_marked_count);
                if (mb.markedcount > 0) {
                    String strCount = strName + "   (" + mb.markedcount + ")";
                    addColor(tvRfq, strName, strCount);
                } else {
                    tvRfq.setText(strName);
                }
                strName = getResources().getString(R.string.mail_draft_count);
                if (mb.draftcount > 0) {
                    String strCount = strName + "   (" + mb.draftcount + ")";
                    addColor(tvDraft, strName, strCount);
                } else {
                    tvDraft.setText(strName);
                }
                strName = getResources().getString(R.string.mail_delete_count);
                if (mb.deletecount > 0) {
                    String strCount = strName + "   (" + mb.deletecount + ")";
                    addColor(tvDeleted, strName, strCount);
                } else {
                    tvDeleted.setText(strName);
                }
                
                // Built once: each tag becomes a row in liLayout tagged with its JMmailcategory so
                // tagClickListener can read it back.
                if(isFirstLoadingData)
                {
                    int count = 0;
                    isFirstLoadingData = false;
                    for(JMmailcategory tag : mb.mailtags)
                    {
                        ++count;
                        View view = View.inflate(getApplicationContext(), R.layout.item_mail_tag, null);
                        CircleView tvKey = (CircleView)view.findViewById(R.id.tv_key);
                        TextView tvText = (TextView)view.findViewById(R.id.tv_text);
                        // tag.color is stored without a leading '#', so one is prepended;
                        // Color.parseColor throws IllegalArgumentException if the result is not a
                        // color string it accepts.
                        String color = "#"+tag.color;
                        int colorValue = Color.parseColor(color);
                        tvKey.setBackgroundColor(colorValue);
                        tvText.setText(tag.name);
                        liLayout.addView(view);
                        view.setTag(tag);
                        view.setOnClickListener(tagClickListener);
                        
                        // After the last tag, append a hidden "add tag" entry
                        if(count == mb.mailtags.length)
                        {
                            // The add-tag row reuses the tag row layout, keeping the circle's
                            // default look; sitting last in liLayout lets later-created tags be
                            // inserted just before it.
                            View v = View.inflate(getApplicationContext(), R.layout.item_mail_tag, null);
                            TextView tvText2 = (TextView)v.findViewById(R.id.tv_text);
                            tvText2.setText(R.string.mail_addtag);
                            tvText2.setTextColor(0xFF0034AA);
                            liLayout.addView(v);
                            v.setVisibility(View.GONE);
                            v.setOnClickListener(new View.OnClickListener()
                            {

                                @Override
                                public void onClick(View v)
                                {
                                    // Builds the create-tag dialog content each time it is opened:
                                    // a name field kept in the etName field for the OK handler,
                                    // and a grid of tagColors swatches.
                                    final View view = View.inflate(getApplicationContext(), R.layout.mail_create_tag, null);
                                    etName = (EditText)view.findViewById(R.id.et_tagname);
                                    final GridView grid = (GridView)view.findViewById(R.id.gridview);
                                    grid.setAdapter(new BaseAdapter()
                                    {
                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent)
                                        {
                                            // Each swatch cell stores its check icon as its view
                                            // tag so the click handler can toggle it without
                                            // searching the cell; only position 0 starts checked.
                                            View v = View.inflate(getApplicationContext(), R.layout.mail_tag, null);
                                            CircleView circle = (CircleView)v.findViewById(R.id.tv_circle);
                                            circle.setBackgroundColor(tagColors[position]);
                                            ImageView icon = (ImageView)v.findViewById(R.id.iv_icon);
                                            v.setTag(icon);
                                            if(position == 0)
                                            {
                                                icon.setVisibility(View.VISIBLE);
                                            }
                                            else
                                            {
                                                icon.setVisibility(View.GONE);
                                            }
                                            return v;
                                        }
                                        
                                        @Override
                                        public long getItemId(int position)
                                        {
                                            return 0;
                                        }
                                        
                                        @Override
                                        public Object getItem(int position)
                                        {
                                            return null;
                                        }
                                        
                                        @Override
                                        public int getCount()
                                        {
                                            return tagColors.length;
                                        }
                                    });
                                    grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                    {
                                        // Hides the check on the cell at tagColorPosition, shows
                                        // it on the tapped cell via the icon stored in its tag,
                                        // then remembers the new position.
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id)
                                        {
                                            ((View)grid.getChildAt(tagColorPosition).getTag()).setVisibility(View.GONE);
                                            ((View)view.getTag()).setVisibility(View.VISIBLE);
                                            tagColorPosition = position;
                                        }
                                    });
                                    // The create request sends only the trimmed, URL-encoded name;
                                    // an empty name shows a toast and sends nothing, and the
                                    // dialog closes either way.
                                    new AlertDialogPro.Builder(JoyMailActivity.this).setTitle(R.string.mail_addtag).setView(view)
                                            .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener()
                                            {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    String name = etName.getText().toString().trim();
                                                    if(name == null || "".equals(name))
                                                    {
                                                        Toast.makeText(getApplicationContext(),
                                                                R.string.mail_tagname_isnull, Toast.LENGTH_SHORT)
                                                        .show();
                                                    }
                                                    else
                                                    {
                                                        try
                                                        {
                                                            // Encoded so names with spaces, '&' or non-ASCII
                                                            // characters survive as a single query parameter; if
                                                            // encoding fails the raw name is sent.
                                                            name = URLEncoder.encode(name, "UTF-8");
                                                        }
                                                        catch (Exception e)
                                                        {
                                                            e.printStackTrace();
                                                        }
                                                        String url = "/api2/mail/addcategory?name="+name;
                                                        helper.getJWData(JoyMailActivity.this, url, new HttpUtil.HttpUtilListener()
                                                        {
                                                            @Override
                                                            public void onSuccessJson(Hashtable<String, Object> result)
                                                            {
                                                                super.onSuccessJson(result);
                                                                // A response without a JMmailcategory is treated as
                                                                // a failure and shows the same "Error" toast as a
                                                                // network failure.
                                                                JMmailcategory tag = (JMmailcategory)result.get("JMmailcategory");
                                                                if(tag != null)
                                                                {
                                                                    Toast.makeText(getApplicationContext(),
                                                                            R.string.mail_addtag_success,
                                                                            Toast.LENGTH_SHORT).show();
                                                                    View v = View.inflate(getApplicationContext(),
                                                                            R.layout.item_mail_tag, null);
                                                                    CircleView tvKey = (CircleView)v.findViewById(R.id.tv_key);
                                                                    TextView tvText = (TextView)v.findViewById(R.id.tv_text);
                                                                    tvText.setText(tag.name);
                                                                    int color = Color.parseColor("#"+tag.color);
                                                                    tvKey.setBackgroundColor(color);
                                                                    // Inserting at getChildCount() - 1 places the new
                                                                    // tag just above the trailing add-tag row.
                                                                    liLayout.addView(v, liLayout.getChildCount() - 1);
                                                                    v.setOnClickListener(tagClickListener);
                                                                    v.setTag(tag);
                                                                }
                                                                else
                                                                {
                                                                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                            
                                                            @Override
                                                            public void onFail()
                                                            {
                                                                super.onFail();
                                                                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                        
                                                    }
                                                }
                                            }).setNegativeButton(R.string.cancel, null).show();
                                }
                            });
                        }
                    }
                }
            }
            
            @Override
            public void onFail()
            {
                super.onFail();
            }
        });
		// Second request issued alongside box info on each resume; its result is only printed and
		// changes no view or field.
		JoyMailActivity.this.helper.getJWData(JoyMailActivity.this, "/api2/mail/getsetting?", new HttpUtil.HttpUtilListener(){
			@Override
			public void onSuccessJson(Hashtable<String, Object> result){
				super.onSuccessJson(result);
				System.out.println(result);

			}
			@Override
			public void onFail() {
				super.onFail();
			}
		});
	}

    /**
     * Shared between the dialog builder, which assigns it, and the OK handler, which reads the
     * entered name from it.
     */
    EditText etName;
    /**
     * Relies on every tag row having its JMmailcategory set as view tag; opens the list filtered
     * by category id, passing name and color for its title, with no "type" extra.
     */
    View.OnClickListener tagClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            JMmailcategory tag = (JMmailcategory)v.getTag();
            Intent intent = new Intent(getApplicationContext(), MailListActivity.class);
            intent.putExtra("category", tag.id);
            intent.putExtra("title", tag.name);
            intent.putExtra("color", tag.color);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }
    };



    // 是否启用ActionBar的Menu菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The settings menu's action_app_setting item opens the same MailAllocation screen as the
		// setup row.
		getMenuInflater().inflate(R.menu.menu_setting, menu);
		return true;
	}
	
	// 菜单项点击
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home closes this screen, which goes through the overridden finish and its fade; unknown
		// items fall back to the base class.
		boolean result = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			case R.id.action_app_setting:
				Intent intent = new Intent(this, MailAllocation.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	public void finish()
	{
		super.finish();
		// Must run after super.finish() so the fade replaces the default closing transition.
		overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cleared here because openMailList is static and would otherwise stay true after this
        // screen is gone.
        openMailList = false;
        // Drops the static overlay references when they belong to this activity's content view.
        if (mRootView != null && mRootView == findViewById(android.R.id.content)) {
            mRootView = null;
            dialogView = null;
        }
    }


    /**
     * Lays a setup prompt over the given activity's content view rather than opening a real
     * dialog, so it lives until one of its two buttons removes it or the activity goes away.
     */
    public static void showDialog(final Activity activity)
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = (ViewGroup) activity.findViewById(android.R.id.content);
        dialogView = (ViewGroup) inflater.inflate(R.layout.joymail_dialog, null);
        // A clickable overlay consumes touches, so taps do not fall through to the screen beneath.
        dialogView.setClickable(true);

        Animation mAnimationRoot = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.in_translate_top);

        ImageView iv = (ImageView)dialogView.findViewById(R.id.image);
        View mAnimationContainer = dialogView.findViewById(R.id.layout_anim);
        // The slide-in animation is attached to the inner container only, and startNow begins it
        // right after the overlay is added.
        mAnimationContainer.setAnimation(mAnimationRoot);
        String language = activity.getResources().getConfiguration().locale.toString();
        String aa = Locale.getDefault().getDisplayLanguage();
        String country = Locale.getDefault().getLanguage();
        // Only the default locale's language code is checked; "zh" swaps in the Chinese image, and
        // any other language keeps the layout's image.
        if("zh".equals(country)) {
            iv.setImageResource(R.drawable.email_dialog_cn);
        }

        mRootView.addView(dialogView);
        mAnimationRoot.startNow();

        View later = dialogView.findViewById(R.id.laterset);
        View setup = dialogView.findViewById(R.id.nowset);

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRootView.removeView(dialogView);
                // Caching 0 means later checks show this overlay again straight away without
                // asking the server.
                Preferences.saveInteger("MailIsSetting", 0);
            }
        });

        setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MailAllocation.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

                // Going to setup removes the overlay but leaves the cached value untouched; it
                // stays -1 or 0 until a later server check reports the mailbox as set up and
                // caches 1.
                mRootView.removeView(dialogView);
            }
        });
    }

    /**
     * Shows a loading dialog, then resolves the mailbox state and either shows the setup overlay
     * on activity or runs back; each branch dismisses the loading dialog before doing so.
     */
    public static void checkMail(Activity activity, final CallBack back) {
        JWDialog.showDialog(activity, 0, activity.getResources().getString(R.string.reding_settings));
        final Activity jMActivity = activity;
        final CallBack jMBack = back;

        // -1: unknown, ask the server; 0: mailbox not set up; 1: mailbox set up
        int set = Preferences.getInteger("MailIsSetting", -1);
        // Unknown state asks the server: issetting 0 shows the overlay without caching; any other
        // answer, including a missing JMMailcheck, runs back and caches 1 so later checks skip the
        // network.
        if (set == -1) {
            String url = "/api2/mail/check?";
            helper.getJWData(url, new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);
                    JWDialog.dismissDialog(null);
                    JMMailcheck check = (JMMailcheck) data.get("JMMailcheck");
                    if (check != null && check.issetting == 0) {
                        openMailList = true;
                        showDialog(jMActivity);
                    } else {
                        if (jMBack != null) {
                            jMBack.run();
                        }

                        Preferences.saveInteger("MailIsSetting", 1);
                    }
                }

                @Override
                public void onFail() {
                    super.onFail();
                    JWDialog.dismissDialog(null);
                    // On network failure the action runs anyway and nothing is cached, so the next
                    // check asks the server again.
                    jMBack.run();
                }
            });
        } else if (set == 0) {
            // Cached "not set up" (written by the overlay's later button) shows the overlay at
            // once, with no request.
            openMailList = true;
            JWDialog.dismissDialog(null);
            showDialog(jMActivity);
        } else if (set == 1) {
            // Cached "set up" runs the action at once; any other stored value matches no branch
            // and leaves the loading dialog showing.
            JWDialog.dismissDialog(null);
            jMBack.run();
        }
    }

}
