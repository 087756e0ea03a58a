/*
 * Shows a two-step dialog for picking a date and time. The date picker appears first; the done
 * button swaps it for the time picker, and a second press turns both into epoch milliseconds. The
 * result goes to a MailListActivity.CallBack when the object is built with one, or else to
 * customTime when it is built with an im_id, which posts a snooze request for that id. Each
 * constructor calls init, which builds and shows the dialog, so creating the object opens it.
 */
package com.synetix.joywok.joymail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * 日期时间选择对话框
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
    private Activity activity;
    private AlertDialogPro.Builder ad;
    private AlertDialogPro diglog;
    private ViewGroup rootView;
    private String dateTime;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView done;
    /**
     * Minute-precision format, used here only to round-trip the chosen time.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");

    private String im_id;
    /**
     * Each constructor sets either back or im_id. The done handler prefers back and falls back to
     * im_id.
     */
    private MailListActivity.CallBack back;

    public DateTimePickDialogUtil(Activity activity, MailListActivity.CallBack back) {
        this.activity = activity;
        this.back = back;
        init();
    }

    public DateTimePickDialogUtil(Activity activity, String im_id) {
        this.activity = activity;
        this.im_id = im_id;
        init();
    }

    public void init() {
        rootView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.common_datetime, null);
        datePicker = (DatePicker) rootView.findViewById(R.id.datepicker);
        timePicker = (TimePicker) rootView.findViewById(R.id.timepicker);
        done = (TextView) rootView.findViewById(R.id.tv_done);
        rootView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // diglog is assigned at the end of init, before the dialog is shown, so it is set
                // by the time cancel can be pressed.
                diglog.dismiss();
            }
        });
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(this);
        Calendar cal = Calendar.getInstance();
        // The minimum date is the start of today, so earlier days cannot be picked. An earlier
        // hour today still can, and customTime rejects that case.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        long time = cal.getTimeInMillis();
        datePicker.setMinDate(time);
        Calendar calendar = Calendar.getInstance();
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), this);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press only swaps the date picker for the time picker; the second press
                // reads both pickers.
                if (datePicker.getVisibility() == View.VISIBLE) {
                    datePicker.setVisibility(View.GONE);
                    timePicker.setVisibility(View.VISIBLE);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(datePicker.getYear(), datePicker.getMonth(),
                            datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                    dateTime = sdf.format(calendar.getTime());
                    try {
                        // The format-then-parse round trip drops seconds and milliseconds: a
                        // picked 10:05 made at 10:04:37.123 yields exactly 10:05:00.000.
                        Date date = sdf.parse(dateTime);
                        long millis = date.getTime();
                        if (back != null) {
                            back.customTime(millis);
                        } else {
                            if (im_id != null) {
                                customTime(millis);
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    diglog.dismiss();
                }
            }
        });
        ad = new AlertDialogPro.Builder(activity);
        diglog = ad.setTitle(R.string.mail_pick_date_time).setView(rootView)
                .show();
    }

    /**
     * Sends a snooze only for a time later than now. Otherwise it just shows an error toast and
     * leaves the dialog open.
     */
    public void customTime(long longTod) {
        Date date = new Date();
        long ttime = date.getTime();
        if (longTod > ttime) {//取当前时间值
            JWDataHelper helper = JWDataHelper.shareDataHelper();
            // The server takes seconds, so 1234567 ms becomes 1234.
            long seconds = longTod / 1000;
            // With list type 7, a waiting dialog is shown and the activity finishes only after a
            // successful response. Other types remove the touched item and finish at once without
            // waiting for the reply.
            if (MailListActivity.type == 7) {
                MailListActivity.resumeRefresh = true;
                JWDialog.showDialog(activity, 0, activity.getResources().getString(R.string.app_waiting));
            }
            String url = "/api2/mail/snooze?type=4&im_id=" + im_id + "&time=" + seconds;
            helper.getJWData(url, new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    Toast.makeText(activity, R.string.mail_snooze_success, Toast.LENGTH_SHORT).show();

                    if (MailListActivity.type == 7) {
                        JWDialog.dismissDialog(null);
                        activity.finish();
                    }
                }

                @Override
                public void onFail() {
                    if (MailListActivity.type == 7) {
                        JWDialog.dismissDialog(null);
                    }
                    Toast.makeText(activity, "Error!", Toast.LENGTH_SHORT).show();
                }

            });
            diglog.dismiss();
            if (MailListActivity.type != 7) {
                MailListActivity.removeTouchItem();
                activity.finish();
            }
        } else {
            Toast.makeText(activity, R.string.mail_snooze_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        onDateChanged(null, 0, 0, 0);
    }

    @Override
    public void onDateChanged(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
    }

}
