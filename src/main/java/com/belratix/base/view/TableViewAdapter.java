/*
 * Flattens sections into one list for a BaseAdapter: every section with rows contributes a header
 * position followed by one position per row, and sections with zero rows get no positions.
 * Subclasses supply section and row counts plus the header and row views, and getView routes each
 * flat position to one of them by walking the sections.
 */
package com.belratix.base.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class TableViewAdapter extends BaseAdapter {
    
    @Override
    public int getCount() {
        // With row counts 2, 0 and 3 the list holds 3 + 4 = 7 positions.
        int count = 0;
        int sections = getSections();
        for(int i=0; i<sections; i++) {
            int rows = getRows(i);
            if(rows > 0)
                count += rows + 1;
        }
        return count;
    }
    
    @Override
    public Object getItem(int position) {
        return null;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
        int section = getSectionForPosition(position);
        int pos = getPositionInSection(position);
        // Headers get even types and rows odd types, two per section, so recycled views are never
        // swapped between sections.
        return pos >= 0 ? section * 2 + 1 : section * 2;
    }
    
    protected int getSectionForPosition(int position) {
        for(int i=0; i<getSections(); i++) {
            int rows = getRows(i);
            if(rows == 0)
                continue;
            // Position 4 with counts 2, 0 and 3: section 0 spans 0 to 2, leaving 1, which falls in
            // section 2.
            if (position < rows + 1)
                return i;
            position -= rows + 1;
        }
        // Positions past the end fall back to section 0.
        return 0;
    }
    
    protected int getPositionInSection(int position) {
        for(int i=0; i<getSections(); i++) {
            int rows = getRows(i);
            if(rows == 0)
                continue;
            if (position < rows + 1)
                return position - 1;
            position -= rows + 1;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        int row = getPositionInSection(position);
        return row>=0 ?
                getView(section, row, convertView, parent) :
                getHeader(section, convertView, parent);
    }
    
    @Override
    public int getViewTypeCount() {
        // A list view needs at least one view type, even with no sections.
        return Math.max(getSections() * 2, 1);
    }
    
    protected abstract int getSections();
    
    protected abstract int getRows(int section);
    
    protected abstract View getView(int section, int row, View convertView, ViewGroup parent);
    
    protected abstract View getHeader(int section, View convertView, ViewGroup parent);
    
}
