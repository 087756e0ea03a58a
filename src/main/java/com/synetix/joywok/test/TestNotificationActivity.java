/*
 * Test screen with two buttons that post notifications built with NotificationCompat. One button
 * cycles through five priorities with a fixed message category; the other cycles through five
 * categories. Both read and advance the same counter, so pressing one shifts where the other
 * continues. Both post under id 100, so every new notification replaces the one before it.
 */
package com.synetix.joywok.test;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActivity;

public class TestNotificationActivity extends BaseActivity
{
    /**
     * Shared cycle position for both buttons; only its value modulo 5 is used to pick an entry.
     */
    private int count = 0;
    /**
     * Order matters: index 0 is the highest priority, so the first press of the priority button
     * sends PRIORITY_MAX.
     */
    private int[] priorities = new int[] { Notification.PRIORITY_MAX, Notification.PRIORITY_HIGH, Notification.PRIORITY_DEFAULT,
        Notification.PRIORITY_LOW, Notification.PRIORITY_MIN };
    private String[] cates = new String[] { Notification.CATEGORY_CALL, Notification.CATEGORY_MESSAGE, Notification.CATEGORY_ALARM,
        Notification.CATEGORY_SOCIAL, Notification.CATEGORY_SYSTEM };

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Views are built in code with no layout resource, and each button gets its own
        // wrap-content params.
        Button btn = new Button(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        btn.setLayoutParams(lp);
        btn.setText("send a notification");
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                sendNotification();
            }
        });
        layout.addView(btn);

        btn = new Button(this);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        btn.setLayoutParams(lp);
        btn.setText("send a notification of different category");
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                sendNotificationDifCate();
            }
        });
        layout.addView(btn);

        setContentView(layout);
    }

    private void sendNotification()
    {
        // For example, count 7 gives 7 % 5 = 2, which is PRIORITY_DEFAULT; the switch below turns
        // the constant into a readable title.
        int notifiPriority = priorities[count % 5];
        String title = "title";
        switch (notifiPriority)
        {
            case Notification.PRIORITY_MAX:
                title = "PRIORITY_MAX";
                break;
            case Notification.PRIORITY_HIGH:
                title = "PRIORITY_HIGH";
                break;
            case Notification.PRIORITY_DEFAULT:
                title = "PRIORITY_DEFAULT";
                break;
            case Notification.PRIORITY_LOW:
                title = "PRIORITY_LOW";
                break;
            case Notification.PRIORITY_MIN:
                title = "PRIORITY_MIN";
                break;
        }

        NotificationCompat.Builder mBuilder = null;

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(title)
            .setContentText("content")
            .setTicker("what the ticker is ............")
            .setContentInfo("Set the large text at the right-hand side of the notification.");
        mBuilder.setPriority(notifiPriority);
        // The category stays fixed here, so only the priority changes between presses of this
        // button.
        mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
        Notification n = mBuilder.build();
        // This is an assignment, not an OR, so it replaces any flags the builder set; the
        // notification is dismissed when tapped.
        n.flags = Notification.FLAG_AUTO_CANCEL;
        // This likewise overwrites the builder's defaults, leaving only the default sound.
        n.defaults = Notification.DEFAULT_SOUND;
        // The fixed id 100 is shared with the category button, so each post replaces the one
        // currently shown.
        mNotificationManager.notify(100, n);

        // The counter advances after posting here, while the category button advances it before
        // building.
        count++;
    }

    private void sendNotificationDifCate()
    {
        // The index uses the array length; for example, count 3 picks CATEGORY_SOCIAL.
        String cate = cates[count % cates.length];
        String title = "the category is / " + cate;
        count++;

        NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This uses a different small icon resource from the priority button.
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this).setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText("content")
                .setTicker("what the ticker is ............")
                .setContentInfo("Set the large text at the right-hand side of the notification.");
        // The chosen category appears in the title and is also set as the notification's category.
        mBuilder.setCategory(cate);
        Notification n = mBuilder.build();
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.defaults = Notification.DEFAULT_SOUND;
        // The same id 100 as sendNotification, so this replaces whatever either button posted
        // last.
        mNotificationManager.notify(100, n);
    }
}
