/*
 * Flattens the sections a subclass describes into three parallel arrays indexed by adapter
 * position: row kind, section, and position in section. setupIndices rebuilds them from the
 * abstract section methods on every getItemCount and every change notice; other lookups build them
 * only if absent. getItemViewType, onCreateViewHolder and onBindViewHolder read the arrays to send
 * each row to the header, footer or item callbacks. The nested span lookup uses the same arrays to
 * widen headers and footers in a grid.
 */
package com.synetix.joywok.view;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * RecyclerView adapter built from sections. Each section may have a header row, then its items,
 * then a footer row. Subclasses describe the sections; this class maps adapter positions to
 * (section, position in section) pairs.
 *
 * @param <H> header view holder
 * @param <VH> item view holder
 * @param <F> footer view holder
 */
public abstract class SectionedRecyclerViewAdapter_jw<H extends RecyclerView.ViewHolder,
        VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Built-in view types are negative; item types a subclass returns must differ from -1 and -2,
     * or onCreateViewHolder builds a header or footer holder for them.
     */
    protected static final int TYPE_SECTION_HEADER = -1;
    protected static final int TYPE_SECTION_FOOTER = -2;
    protected static final int TYPE_ITEM = -3;

    /** Row kind at each adapter position. */
    private int[] rowKinds;
    /** Section of each adapter position. */
    private int[] rowSections;
    /** Position inside the section (items only) of each adapter position. */
    private int[] rowPositions;
    /**
     * Number of rows, equal to the length of each array after setupIndices.
     */
    private int count = 0;

    public SectionedRecyclerViewAdapter_jw() {
        super();
        // Any notify call rebuilds the arrays, so lookups after a change use the new layout.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                setupIndices();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                setupIndices();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                setupIndices();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                setupIndices();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                setupIndices();
            }
        });
    }

    private void setupIndices() {
        // The first pass counts rows so the arrays can be allocated at their exact size.
        int total = 0;
        int sections = getSectionCount();
        for (int s = 0; s < sections; s++) {
            total += getItemCountForSection(s);
            if (hasHeaderInSection(s)) {
                total++;
            }
            if (hasFooterInSection(s)) {
                total++;
            }
        }
        rowKinds = new int[total];
        rowSections = new int[total];
        rowPositions = new int[total];
        int index = 0;
        // The second pass fills rows in the same order: header, items, footer, section by section.
        // Example: section 0 with a header and 2 items, then section 1 with 2 items and a footer,
        // gives kinds H,I,I,I,I,F, sections 0,0,0,1,1,1 and positions -1,0,1,0,1,-1.
        for (int s = 0; s < sections; s++) {
            if (hasHeaderInSection(s)) {
                rowKinds[index] = TYPE_SECTION_HEADER;
                rowSections[index] = s;
                // Headers and footers have no position inside the section, so they are marked -1.
                rowPositions[index] = -1;
                index++;
            }
            int items = getItemCountForSection(s);
            for (int i = 0; i < items; i++) {
                rowKinds[index] = TYPE_ITEM;
                rowSections[index] = s;
                rowPositions[index] = i;
                index++;
            }
            if (hasFooterInSection(s)) {
                rowKinds[index] = TYPE_SECTION_FOOTER;
                rowSections[index] = s;
                rowPositions[index] = -1;
                index++;
            }
        }
        // count is set only after the arrays are filled.
        count = total;
    }

    private void ensureIndices() {
        // Builds only the first time; later calls use the last build.
        if (rowKinds == null) {
            setupIndices();
        }
    }

    @Override
    public int getItemCount() {
        // Rebuilt on each call, so changed section data gives the right count here even without a
        // notify call.
        setupIndices();
        return count;
    }

    /**
     * Adapter position of the first row of the given section (its header if it has one), or -1
     * when the section has no rows.
     */
    public int getSectionPositionInAll(int section) {
        ensureIndices();
        // Rows are grouped by section in order, so the first match is the section's header or,
        // without one, its first item or footer. An out-of-range section also gives -1.
        for (int i = 0; i < count; i++) {
            if (rowSections[i] == section) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSectionHeaderPosition(int position) {
        ensureIndices();
        // Out-of-range positions give false instead of throwing.
        return position >= 0 && position < count && rowKinds[position] == TYPE_SECTION_HEADER;
    }

    public boolean isSectionFooterPosition(int position) {
        ensureIndices();
        return position >= 0 && position < count && rowKinds[position] == TYPE_SECTION_FOOTER;
    }

    @Override
    public int getItemViewType(int position) {
        ensureIndices();
        int kind = rowKinds[position];
        if (kind == TYPE_ITEM) {
            // Item rows ask the subclass, passing the section and the position inside it.
            return getSectionItemViewType(rowSections[position], rowPositions[position]);
        }
        return kind;
    }

    /** View type of an item row; subclasses with several item layouts override this. */
    protected int getSectionItemViewType(int section, int position) {
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) {
            return onCreateSectionHeaderViewHolder(parent, viewType);
        } else if (viewType == TYPE_SECTION_FOOTER) {
            return onCreateSectionFooterViewHolder(parent, viewType);
        }
        // Every type other than -1 and -2, including TYPE_ITEM and subclass types, creates an item
        // holder.
        return onCreateItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts hold because each row's holder came from the create method matching the type
        // getItemViewType gave for that row.
        ensureIndices();
        int section = rowSections[position];
        int kind = rowKinds[position];
        if (kind == TYPE_SECTION_HEADER) {
            onBindSectionHeaderViewHolder((H) holder, section);
        } else if (kind == TYPE_SECTION_FOOTER) {
            onBindSectionFooterViewHolder((F) holder, section);
        } else {
            onBindItemViewHolder((VH) holder, section, rowPositions[position]);
        }
    }

    /**
     * Sections are numbered from 0 up to this count minus one.
     */
    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasHeaderInSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract H onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(H holder, int section);

    protected abstract void onBindSectionFooterViewHolder(F holder, int section);

    protected abstract void onBindItemViewHolder(VH holder, int section, int position);

    /**
     * Lets header and footer rows take a whole row of a grid.
     */
    public static class SectionedSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        protected SectionedRecyclerViewAdapter_jw<?, ?, ?> adapter;
        protected GridLayoutManager layoutManager;

        public SectionedSpanSizeLookup(SectionedRecyclerViewAdapter_jw<?, ?, ?> adapter,
                                       GridLayoutManager layoutManager) {
            this.adapter = adapter;
            this.layoutManager = layoutManager;
        }

        @Override
        public int getSpanSize(int position) {
            if (adapter.isSectionHeaderPosition(position) || adapter.isSectionFooterPosition(position)) {
                // Headers and footers span every column of the grid; items take one column.
                return layoutManager.getSpanCount();
            }
            return 1;
        }
    }
}
