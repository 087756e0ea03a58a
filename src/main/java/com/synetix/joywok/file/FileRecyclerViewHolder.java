/*
 * Holds the views of one file item in a RecyclerView, found by id once when the holder is built so
 * that binding code can reuse them. The fields are public and final for the adapter to fill. Any
 * id missing from the inflated layout leaves its field null.
 */
package com.synetix.joywok.file;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;

/**
 * FileSection RecyclerView ViewHolder
 *
 */
class FileRecyclerViewHolder extends RecyclerView.ViewHolder {

    public final View view;
    public final TextView title;
    public final ImageView icon;
    public final ImageView gridIcon;
    public final TextView number;
    public final ImageView image;
    public final View leftIcon;
    public final ImageView playVideoIcon;

    public FileRecyclerViewHolder(View view) {
        super(view);
        this.view = view;
        title = (TextView) view.findViewById(R.id.fileName);
        icon = (ImageView) view.findViewById(R.id.iv_icon);
        gridIcon = (ImageView) view.findViewById(R.id.grid_icon);
        number = (TextView) view.findViewById(R.id.fileNumber);
        image = (ImageView) view.findViewById(R.id.image);
        leftIcon = view.findViewById(R.id.rl_icon);
        playVideoIcon = (ImageView) view.findViewById(R.id.iv_play_video);
    }
}
