/*
 * Shares small UI pieces across screens: filling a floating action menu from parallel arrays, a
 * no-data toast, 200 ms alpha fades, and a one-field text dialog. Both fades go through one
 * private animate method, which makes the view visible, runs the fade and sets the final
 * visibility before any end task. The dialog hands what was typed to
 * OnEditTextDialogClickListener.
 */
package com.synetix.joywok.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.synetix.joywok.R;

/**
 * Small pieces of UI that several screens share.
 */
public class UIHelper {

    /**
     * Called from the dialog's positive button with the text typed at that moment.
     */
    public interface OnEditTextDialogClickListener {
        void onClick(DialogInterface dialog, int which, String text);
    }

    /**
     * Fills the floating action menu with one mini button per title; each button is tagged with
     * its icon id and has it as its view id, which the click listeners dispatch on.
     */
    public static void initFabMenu(Activity activity, FloatingActionMenu menu, int[] titles, int[] icons,
                                   int[] normalColors, int[] pressColors, View.OnClickListener listener) {
        // Old buttons are removed first, so calling again replaces the menu rather than adding to
        // it. icons, normalColors and pressColors are read at each title's index, so none may be
        // shorter than titles.
        menu.removeAllMenuButtons();
        for (int i = 0; i < titles.length; i++) {
            FloatingActionButton button = new FloatingActionButton(activity);
            button.setButtonSize(FloatingActionButton.SIZE_MINI);
            button.setLabelText(activity.getString(titles[i]));
            button.setImageResource(icons[i]);
            button.setColorNormal(normalColors[i]);
            button.setColorPressed(pressColors[i]);
            button.setTag(icons[i]);
            // The icon id doubles as tag and view id, so two entries with the same icon cannot be
            // told apart by the listener.
            button.setId(icons[i]);
            button.setOnClickListener(listener);
            menu.addMenuButton(button);
        }
    }

    public static void showDataIsNull(Activity activity) {
        com.synetix.joywok.Toast.makeText(activity, R.string.no_data, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static void animationFadeIn(Context context, View view, Runnable endTask) {
        animate(view, 0f, 1f, View.VISIBLE, endTask);
    }

    public static void animationFadeOut(Context context, View view, Runnable endTask) {
        animate(view, 1f, 0f, View.INVISIBLE, endTask);
    }

    /**
     * The view is made visible before the animation starts so a fade-in can be seen. The end state
     * is applied in onAnimationEnd: VISIBLE for fade-in and INVISIBLE for fade-out, which keeps
     * its layout space. Only then does endTask run.
     */
    private static void animate(final View view, float from, float to, final int endVisibility, final Runnable endTask) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(endVisibility);
                if (endTask != null) {
                    endTask.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /** A dialog with one text field holding oldText; the positive button hands on what was typed. */
    public static void showEditTextDialog(Activity activity, String title, String oldText, int positiveText,
                                          final OnEditTextDialogClickListener listener) {
        final EditText editText = new EditText(activity);
        editText.setText(oldText);
        if (oldText != null) {
            // Puts the cursor after the old text; a null oldText leaves the field empty and skips
            // this.
            editText.setSelection(oldText.length());
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when the button is pressed, not when the dialog was
                        // built.
                        listener.onClick(dialog, which, editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
