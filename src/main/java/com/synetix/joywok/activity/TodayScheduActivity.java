/*
 * Shows the day's schedule entries and tasks, which are passed in through an intent extra, and
 * closes at once if none arrive. The header shows today's weekday and day of month. Once the
 * header has been laid out, start and end positions for these texts are computed and stored in
 * each view's tag. As the app bar collapses, each text is moved between its two positions in
 * proportion to the collapse. The RecyclerView adapter delegates each row to
 * ScheduAdapter.bindData. That method fills task rows and schedule rows differently and attaches
 * click actions: a task opens TaskDetailActivity, and a schedule item shows its name in a
 * full-screen popup.
 */
package com.synetix.joywok.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMTodayschedule;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.task.TaskDetailActivity;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TodayScheduActivity extends BaseActionBarActivity {

    /**
     * Key for a serialized List of JMTodayschedule; onCreate finishes the activity if this extra
     * is missing or empty.
     */
    public final static String INTENT_EXTRA_SCHEDU_DATAS = "today_schedu_datas";
    private android.support.v7.widget.Toolbar mToolbar = null;

    // header views
    private TextView mWeekDayText = null;
    private TextView mMonthDayText = null;
    private TextView mTodayText = null;
    private AppBarLayout mAppBarLayout = null;
    // end header views

    private RecyclerView mRecyclerView = null;
    /**
     * Backs mRecyclerAdapter. It stays empty until setDatas runs, so no row is bound before
     * mScheduAdapter exists.
     */
    private List<JMTodayschedule> mData = new ArrayList<JMTodayschedule>();
    private ScheduAdapter mScheduAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_schedu2);
        mToolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        setTitle("");

        // Unchecked cast: the extra is expected to be a serialized List of JMTodayschedule.
        List<JMTodayschedule> datas = (List<JMTodayschedule>) getIntent().getSerializableExtra(INTENT_EXTRA_SCHEDU_DATAS);

        if (datas != null && datas.size() > 0) {
            initViews();
            setDatas(datas);
        } else {
            Lg.w("TodayScheduActivity/no data pass to the activity !");
            finish();
        }
    }

    private void initViews() {
        initHeaderViews();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        // mRecyclerAdapter is a field initializer, so it already exists here even though it is
        // declared further down.
        mRecyclerView.setAdapter(mRecyclerAdapter);

        mScheduAdapter = new ScheduAdapter(this);

    }

    private void initHeaderViews() {
        mWeekDayText = (TextView) findViewById(R.id.tv_week_day);
        mMonthDayText = (TextView) findViewById(R.id.tv_month_day);
        mTodayText = (TextView) findViewById(R.id.tv_today);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        // percentage is 0 when expanded and 1 when fully collapsed. With a scroll range of 300 and
        // an offset of -150 it is 0.5, so a view with initY 100 and finalY 40 is placed at 70.
        // Tags are null until calculateMove has run, and those views are then left untouched.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int maxScroll = appBarLayout.getTotalScrollRange();
                float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;
                ViewMoveData monthTd = (ViewMoveData) mMonthDayText.getTag();
                if (monthTd != null) {
                    mMonthDayText.setY(monthTd.initY + ((monthTd.finalY - monthTd.initY) * percentage));
                }
                ViewMoveData weekTd = (ViewMoveData) mWeekDayText.getTag();
                if (weekTd != null) {
                    mWeekDayText.setX(weekTd.initX + ((weekTd.finalX - weekTd.initX) * percentage));
                    mWeekDayText.setY(weekTd.initY + ((weekTd.finalY - weekTd.initY) * percentage));
                }
                ViewMoveData todayTd = (ViewMoveData) mTodayText.getTag();
                if (todayTd != null) {
                    mTodayText.setX(todayTd.initX + ((todayTd.finalX - todayTd.initX) * percentage));
                    mTodayText.setY(todayTd.initY + ((todayTd.finalY - todayTd.initY) * percentage));
                }
            }
        });

        String weekDays[] = {"Sun", "Mon", "Tues", "Wed", "Thur", "Fri", "Sat"};
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes weekDays
        // from 0 to 6; the clamp only guards the lower bound.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        mWeekDayText.setText(weekDays[w]);

        int monthDay = cal.get(Calendar.DAY_OF_MONTH);
        // Zero-padded to two digits, e.g. day 5 is shown as "05".
        mMonthDayText.setText(String.format("%02d", monthDay));

        // Posting delays the calculation until after layout, when getX, getY, getWidth and
        // getHeight return real values instead of zero.
        mAppBarLayout.post(new Runnable() {
            @Override
            public void run() {
                calculateMove();
            }
        });
    }

    /**
     * Records expanded positions as they are now and collapsed targets relative to the toolbar
     * strip at the bottom of the app bar. The onOffsetChanged listener interpolates between them.
     */
    private void calculateMove() {
        // calculate month day move
        ViewMoveData monthMd = new ViewMoveData();
        monthMd.initY = mMonthDayText.getY();
        // Puts the day-of-month text's centre on the toolbar's vertical middle once the bar is
        // collapsed.
        monthMd.finalY = mAppBarLayout.getHeight() - (mToolbar.getHeight() / 2) - (mMonthDayText.getHeight() / 2);
        mMonthDayText.setTag(monthMd);

        // calculate week day text view
        ViewMoveData weekMd = new ViewMoveData();
        weekMd.initX = mWeekDayText.getX();
        weekMd.initY = mWeekDayText.getY();
        // Places the weekday 7 px to the right of the day-of-month text; unlike the other targets,
        // its top edge, not its centre, lands on the toolbar middle.
        weekMd.finalX = weekMd.initX + mMonthDayText.getWidth() + 7;
        weekMd.finalY = mAppBarLayout.getHeight() - (mToolbar.getHeight() / 2);
        mWeekDayText.setTag(weekMd);

        // calculate today text view
        ViewMoveData todayMd = new ViewMoveData();
        todayMd.initX = mTodayText.getX();
        todayMd.initY = mTodayText.getY();
        // Reuses the weekday's target, so weekMd must be computed first. The today label keeps
        // half of its original horizontal gap to the weekday text.
        todayMd.finalX = weekMd.finalX + mWeekDayText.getWidth() + ((todayMd.initX - weekMd.initX) / 2);
        todayMd.finalY = mAppBarLayout.getHeight() - (mToolbar.getHeight() / 2) - (mTodayText.getHeight() / 2);
        mTodayText.setTag(todayMd);
    }

    /**
     * Always clears the old rows. Refresh notification and copying happen only for a non-empty
     * list.
     */
    public void setDatas(List<JMTodayschedule> schedus) {
        mData.clear();
        if (schedus != null && schedus.size() > 0) {
            mData.addAll(schedus);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    private RecyclerView.Adapter<MyViewHolder> mRecyclerAdapter = new RecyclerView.Adapter<MyViewHolder>() {

        private int backgroundColor = Color.parseColor("#f5f5f5");

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = View.inflate(TodayScheduActivity.this, R.layout.item_today_task, null);
            MyViewHolder holder = new MyViewHolder(convertView);
            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            JMTodayschedule data = mData.get(position);
            MyViewHolder theHolder = mScheduAdapter.bindData(data, holder, false);
            // Alternates row backgrounds: even positions are white, odd ones light grey.
            theHolder.itemView.setBackgroundColor((position % 2 == 0) ? Color.WHITE : backgroundColor);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    };

    /**
     * Static helper, so it can bind rows with any Context. clickScheduItem casts that Context to
     * Activity, so only an Activity can be passed.
     */
    public static class ScheduAdapter {

        private Context mContext = null;

        public ScheduAdapter(Context context) {
            mContext = context;
        }

        /**
         * Inflates a new holder when given null, so callers outside a RecyclerView can obtain a
         * bound row. The app_type string decides both the binding and the click target.
         */
        public MyViewHolder bindData(final JMTodayschedule data, MyViewHolder holder, boolean showDivider) {
            if (holder == null) {
                View convertView = View.inflate(mContext, R.layout.item_today_task, null);
                holder = new MyViewHolder(convertView);
            }
            if ("jw_app_task".equals(data.app_type)) {
                bindTaskData(data, holder);
                holder.tvDateTime.setVisibility(View.GONE);
                holder.timerView.setVisibility(View.VISIBLE);
            } else {
                bindScheduData(data, holder);
                holder.tvDateTime.setVisibility(View.VISIBLE);
                holder.timerView.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rechecks data.app_type at click time on the captured item rather than on the
                    // holder, so recycled views open the item last bound to them.
                    if ("jw_app_task".equals(data.app_type)) {
                        gotoTaskActivity(data);
                    } else {
                        clickScheduItem(data);
                    }
                }
            });
            holder.viewDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
            return holder;
        }

        private void gotoTaskActivity(JMTodayschedule task) {
            Intent intent = new Intent(mContext, TaskDetailActivity.class);
            intent.putExtra("app_id", task.app_id);
            mContext.startActivity(intent);
        }

        private void clickScheduItem(JMTodayschedule schedu) {
            TextView textView = new TextView(mContext);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            textView.setLayoutParams(lp);
            textView.setText(schedu.content.name);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            textView.setBackgroundColor(Color.BLACK);
            // The white background replaces the black one set just before it.
            textView.setBackgroundColor(Color.WHITE);
            textView.setPadding(50, 50, 50, 50);
            textView.setSingleLine(false);
            textView.setGravity(Gravity.CENTER);
            final PopupWindow window = new PopupWindow(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setFocusable(true);
            window.setOutsideTouchable(true);
            window.setBackgroundDrawable(new BitmapDrawable());
            window.showAtLocation(((Activity) mContext).getWindow().getDecorView().getRootView(), Gravity.CENTER, 0, 0);
            // Tapping the text, which fills the whole popup, dismisses it.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    window.dismiss();
                }
            });
        }

        /**
         * A value of 0 marks the colour as not yet read, so the resource is looked up once per
         * adapter instance.
         */
        private int taskBgColor = 0;

        private void bindTaskData(JMTodayschedule data, MyViewHolder holder) {
            holder.tvType.setText(R.string.schedu_task);
            if (taskBgColor == 0) {
                taskBgColor = mContext.getResources().getColor(R.color.schedu_task_bg);
            }
            holder.tvType.setBackgroundColor(taskBgColor);
            holder.textView1.setText(data.content.name);
            // end_at is treated as seconds; the 1000L multiplier converts it to milliseconds using
            // long arithmetic.
            holder.textView2.setText(TimeUtil.fromatMillisecond("yyyy-MM-dd", data.end_at * 1000L));
            holder.imageView.setImageResource(R.drawable.icon_today_task);
        }

        private void bindScheduData(JMTodayschedule data, MyViewHolder holder) {
            // A day_flag of "1" marks an all-day entry; otherwise the label shows the start time
            // as HH:mm.
            if ("1".equals(data.content.day_flag)) {
                holder.tvType.setText(R.string.schedu_task_all_day);
            } else {
                holder.tvType.setText(TimeUtil.fromatMillisecond("HH:mm", data.started_at * 1000L));
            }
            // content.color must be a hex colour without the leading '#', e.g. "ff8800";
            // Color.parseColor throws IllegalArgumentException otherwise.
            holder.tvType.setBackgroundColor(Color.parseColor("#" + data.content.color));
            if (TimeUtil.isAm(data.started_at * 1000L)) {
                holder.tvDateTime.setText("AM");
            } else {
                holder.tvDateTime.setText("PM");
            }
            holder.textView1.setText(data.user_info.name);
            holder.textView2.setText(data.content.name);
            JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
            dataHelper.setImageToView(2, data.user_info.avatar.avatar_l, holder.imageView, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageView));
        }
    }

    /**
     * Caches the child views of item_today_task so binding does not repeat findViewById lookups.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvType = null;
        TextView tvDateTime = null;
        TextView textView1 = null;
        TextView textView2 = null;
        View timerView = null;
        ImageView imageView = null;
        View viewDivider = null;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvType = (TextView) itemView.findViewById(R.id.tv_type);
            tvDateTime = (TextView) itemView.findViewById(R.id.tv_date_time);
            textView1 = (TextView) itemView.findViewById(R.id.text_view_1);
            textView2 = (TextView) itemView.findViewById(R.id.text_view_2);
            timerView = itemView.findViewById(R.id.icon_timer);
            imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            viewDivider = itemView.findViewById(R.id.view_divider);
        }
    }

    /**
     * Start and end coordinates of one header view. Stored as its tag by calculateMove and read by
     * the app bar offset listener.
     */
    class ViewMoveData {

        public float initX = 0;
        public float initY = 0;
        public float finalX = 0;
        public float finalY = 0;

    }

}
