package com.synetix.joywok.thirdpart;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the rows of another RecyclerView adapter with titled header rows put in front of chosen
 * items. A header row is inflated from sectionLayout; its text view (textId) shows the title.
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** View type of header rows; the wrapped adapter's types are moved up by one. */
    private static final int HEADER_TYPE = 0;

    private final LayoutInflater inflater;
    private final int sectionLayout;
    private final int textId;
    @SuppressWarnings("rawtypes")
    private final RecyclerView.Adapter inner;
    /** Headers in order of their row in this adapter. */
    private final List<Section> headers = new ArrayList<Section>();

    /**
     * A header with its title, shown just above the item at itemPosition of the wrapped adapter.
     */
    public static class Section {
        final int itemPosition;
        final String title;
        /** Row of the header in the sectioned list, set by setSections. */
        int row;

        public Section(int itemPosition, String title) {
            this.itemPosition = itemPosition;
            this.title = title;
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderHolder(View view, int textId) {
            super(view);
            title = (TextView) view.findViewById(textId);
        }
    }

    @SuppressWarnings("rawtypes")
    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionLayout, int textId,
                                              RecyclerView.Adapter inner) {
        this.inflater = LayoutInflater.from(context);
        this.sectionLayout = sectionLayout;
        this.textId = textId;
        this.inner = inner;
        // Any change of the wrapped data may move rows, so it is passed on as a full refresh.
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                notifyDataSetChanged();
            }
        });
    }

    /** Replaces the headers and redraws the list. */
    public void setSections(Section[] sections) {
        headers.clear();
        for (Section s : sections) {
            headers.add(s);
        }
        Collections.sort(headers, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return a.itemPosition < b.itemPosition ? -1 : (a.itemPosition == b.itemPosition ? 0 : 1);
            }
        });
        // Each header moves every later row down by one.
        for (int i = 0; i < headers.size(); i++) {
            headers.get(i).row = headers.get(i).itemPosition + i;
        }
        notifyDataSetChanged();
    }

    private Section headerAt(int row) {
        for (Section s : headers) {
            if (s.row == row) {
                return s;
            }
            if (s.row > row) {
                break;
            }
        }
        return null;
    }

    public boolean isSectionHeaderPosition(int position) {
        return headerAt(position) != null;
    }

    /** Position in the wrapped adapter of the item shown at the given row. */
    private int itemPosition(int row) {
        int before = 0;
        for (Section s : headers) {
            if (s.row < row) {
                before++;
            } else {
                break;
            }
        }
        return row - before;
    }

    /** No rows while the wrapped adapter is empty: its headers would stand over no items. */
    @Override
    public int getItemCount() {
        return (inner.getItemCount() == 0) ? 0 : inner.getItemCount() + headers.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionHeaderPosition(position)) {
            return HEADER_TYPE;
        }
        return inner.getItemViewType(itemPosition(position)) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER_TYPE) {
            return new HeaderHolder(inflater.inflate(sectionLayout, parent, false), textId);
        }
        return inner.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section header = headerAt(position);
        if (header != null) {
            ((HeaderHolder) holder).title.setText(header.title);
        } else {
            inner.onBindViewHolder(holder, itemPosition(position));
        }
    }
}
