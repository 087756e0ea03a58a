/*
 * Shows an ExpandableListView whose group children appear as rows of a grid. setAdapter wraps the
 * given adapter in a GridAdapter, which reports one list child per row of numColumns children and
 * builds each row as a GridRow filled with cell views from the wrapped adapter. GridRow and
 * GridAdapter read the outer numColumns and squareMode fields when they measure or bind, so
 * setNumColumns refreshes the adapter and setSquareMode forces a new layout. Changes in the
 * wrapped adapter reach the list through the observer that GridAdapter registers, and setAdapter
 * unregisters it when the adapter is replaced.
 */
package com.synetix.joywok.thirdpart;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose children are laid out as a grid: under each group header the
 * children of that group fill rows of numColumns cells. In square mode every cell is as tall as
 * it is wide. The adapter given to setAdapter describes single children as usual; this view puts
 * them into rows itself.
 */
public class ExpandableGridView extends ExpandableListView {

    /**
     * Read at measure, layout and bind time, so a new value shows only after the list refreshes or
     * lays out again.
     */
    private int numColumns = 4;
    private boolean squareMode = false;
    /**
     * Null until setAdapter gets a non-null adapter, and again after setAdapter(null).
     */
    private GridAdapter gridAdapter;

    public ExpandableGridView(Context context) {
        super(context);
    }

    public ExpandableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNumColumns(int columns) {
        // Clamping to at least 1 keeps the divisions by numColumns in getChildrenCount and GridRow
        // away from zero.
        if (columns < 1) {
            columns = 1;
        }
        numColumns = columns;
        if (gridAdapter != null) {
            // The number of rows per group depends on numColumns, so the list must recount and
            // rebind its rows.
            gridAdapter.notifyDataSetChanged();
        }
    }

    public int getNumColumns() {
        return numColumns;
    }

    /** With square mode on, each cell gets the height of its width. */
    public void setSquareMode(boolean square) {
        squareMode = square;
        // Each attached row must run onMeasure again under the new height rule; requestLayout on
        // the list alone would not force that.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).forceLayout();
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // The old wrapper would otherwise keep forwarding change events from its inner adapter to
        // this list.
        if (gridAdapter != null) {
            gridAdapter.inner.unregisterDataSetObserver(gridAdapter.observer);
        }
        gridAdapter = adapter == null ? null : new GridAdapter(adapter);
        super.setAdapter(gridAdapter);
    }

    /**
     * One row of the grid: up to numColumns cells of equal width, side by side.
     */
    private class GridRow extends ViewGroup {

        GridRow(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Integer division, so for a width of 1000 and 3 columns each cell is 333 wide and the
            // last pixel stays empty.
            int cellWidth = width / numColumns;
            int height = 0;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                int childHeightSpec;
                // Square cells are exactly cellWidth tall; otherwise a positive layout height is
                // used exactly, and any other value, such as wrap_content or match_parent, lets
                // the cell choose its own height.
                if (squareMode) {
                    childHeightSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
                } else {
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    if (lp != null && lp.height > 0) {
                        childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
                    } else {
                        childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                    }
                }
                child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), childHeightSpec);
                // The row is as tall as its tallest cell.
                height = Math.max(height, child.getMeasuredHeight());
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int cellWidth = (r - l) / numColumns;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                // Cell i starts at i * cellWidth, so a short last row leaves its right-hand
                // columns empty.
                int left = i * cellWidth;
                child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    /**
     * Adapter seen by the list: groups as given, children packed numColumns to a row.
     */
    private class GridAdapter extends BaseExpandableListAdapter {

        private final ExpandableListAdapter inner;
        /**
         * Forwards change events of the wrapped adapter to this adapter's own observers, that is,
         * the list.
         */
        private final DataSetObserver observer;

        GridAdapter(ExpandableListAdapter inner) {
            this.inner = inner;
            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            };
            // Stays registered until ExpandableGridView.setAdapter replaces this wrapper.
            inner.registerDataSetObserver(observer);
        }

        @Override
        public int getGroupCount() {
            return inner.getGroupCount();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int children = inner.getChildrenCount(groupPosition);
            // Ceiling division: 10 children in 4 columns give (10 + 3) / 4 = 3 rows, and 0
            // children give 0 rows.
            return (children + numColumns - 1) / numColumns;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return inner.getGroup(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int rowPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return inner.getGroupId(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int rowPosition) {
            // The row index serves as the child id, so ids repeat across groups.
            return rowPosition;
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            return inner.getGroupView(groupPosition, isExpanded, convertView, parent);
        }

        @Override
        public View getChildView(int groupPosition, int rowPosition, boolean isLastRow,
                                 View convertView, ViewGroup parent) {
            // A recycled GridRow keeps its cells, which are then handed back to the wrapped
            // adapter as convertViews.
            GridRow row = convertView instanceof GridRow ? (GridRow) convertView : new GridRow(getContext());
            int children = inner.getChildrenCount(groupPosition);
            int first = rowPosition * numColumns;
            // For 10 children in 4 columns, row 2 starts at child 8 and holds min(4, 10 - 8) = 2
            // cells.
            int cells = Math.min(numColumns, children - first);
            for (int i = 0; i < cells; i++) {
                int childPosition = first + i;
                View old = i < row.getChildCount() ? row.getChildAt(i) : null;
                View cell = inner.getChildView(groupPosition, childPosition,
                        childPosition == children - 1, old, row);
                // When the wrapped adapter reuses the old cell, the view is already in place and
                // nothing changes.
                if (cell != old) {
                    if (old != null) {
                        row.removeViewAt(i);
                    }
                    // A view may have only one parent; addView throws if the cell is still
                    // attached elsewhere.
                    if (cell.getParent() instanceof ViewGroup) {
                        ((ViewGroup) cell.getParent()).removeView(cell);
                    }
                    row.addView(cell, i);
                }
            }
            // A reused row that held more cells than this row needs drops the extra ones from the
            // end.
            while (row.getChildCount() > cells) {
                row.removeViewAt(row.getChildCount() - 1);
            }
            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int rowPosition) {
            // Rows are never selectable as list items.
            return false;
        }
    }
}
