/*
 * Shows a date picker, with a time picker in date-and-time mode, and returns the choice to the
 * caller through setResult. The mode read in onCreate decides three things: the title, whether the
 * time picker is shown, and both the shape and the type of the result that returnTime writes when
 * OK is pressed. Leaving through the up arrow finishes without setting a result.
 */
package com.synetix.joywok.yochat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Picks a date, or a date and a time.
 * Extra in: "DatePickerType" - 1 date and time (mail snooze), 3 date only (task stop date).
 * Result: "MailPostponedTimeMillis" - type 1: long milliseconds; type 3: String "yyyy-MM-dd".
 */
public class TimePickerActivity extends BaseActionBarActivity {

    public static final String DATE_PICKER_TYPE = "DatePickerType";
    public static final String RESULT_TIME = "MailPostponedTimeMillis";
    public static final int TYPE_DATE_TIME = 1;
    public static final int TYPE_DATE = 3;

    private int mType;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_time_picker_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra means date and time. Any value other than 3 takes the date-and-time
        // branches, because every check tests only for TYPE_DATE.
        mType = getIntent().getIntExtra(DATE_PICKER_TYPE, TYPE_DATE_TIME);
        setTitle(mType == TYPE_DATE ? R.string.chat_pick_date : R.string.chat_pick_date_time);

        mDatePicker = (DatePicker) findViewById(R.id.chat_date_picker);
        mTimePicker = (TimePicker) findViewById(R.id.chat_time_picker);
        // The 24-hour view yields hours 0 to 23, which go straight into Calendar's hour-of-day
        // field.
        mTimePicker.setIs24HourView(true);
        if (mType == TYPE_DATE) {
            // The time picker is only hidden here; returnTime ignores its value in date-only mode.
            mTimePicker.setVisibility(View.GONE);
        }

        Button ok = (Button) findViewById(R.id.chat_time_picker_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnTime();
            }
        });
    }

    private void returnTime() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field first, so the seconds and milliseconds are always 0. For
        // example, a pick of 14:30 gives exactly 14:30:00.000 in the default zone. In date-only
        // mode the hour and minute are also 0.
        calendar.clear();
        if (mType == TYPE_DATE) {
            // DatePicker months run from 0, as Calendar's do, so they pass through without
            // adjustment.
            calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        } else {
            calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                    mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        }

        Intent data = new Intent();
        if (mType == TYPE_DATE) {
            // The same key holds a String here and a long in the other mode. The caller must read
            // it with getStringExtra or getLongExtra according to the type it asked for.
            data.putExtra(RESULT_TIME, new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
        } else {
            data.putExtra(RESULT_TIME, calendar.getTimeInMillis());
        }
        // This is the only place a result is set. Back or up leaves the default cancelled result
        // with no data.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without returning a pick.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
