/*
 * Stand-in for the MuPDF viewer, which no registry serves: only the members this app calls.
 * A screen that shows the name of the PDF file it was asked to open; it renders no pages.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.synetix.joywok.data.JMAttachment;

public class MuPDFActivity extends Activity {
    private static final String EXTRA_FILE_NAME = "com.artifex.mupdfdemo.FILE_NAME";

    public static void newInstance(Context context, String path, JMAttachment file) {
        Intent intent = new Intent(context, MuPDFActivity.class);
        intent.putExtra(EXTRA_FILE_NAME, file.name);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        name.setGravity(Gravity.CENTER);
        name.setText(getIntent().getStringExtra(EXTRA_FILE_NAME));
        setContentView(name);
    }
}
