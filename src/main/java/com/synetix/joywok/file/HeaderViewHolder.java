/*
 * Holds the heading text and the change_manager image of a file section header, both found by id
 * once when the holder is created. Both fields are package-private, so the adapter in this package
 * can bind them directly.
 */
package com.synetix.joywok.file;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;

/**
 * FileSection RecyclerView 头部 ViewHolder
 *
 */
class HeaderViewHolder extends RecyclerView.ViewHolder {
    TextView textView = null;
    ImageView changeManager;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.section_text);
        changeManager = (ImageView) itemView.findViewById(R.id.change_manager);
    }
}
