/*
 * Adapts neighbor data into two sections: invites in section 0 and members in section 1. setData
 * stores references to the given lists rather than copies. A null member list renders a loading
 * row and an empty one renders a no-neighbors row. Row views are reused when convertView is the
 * right type. Placeholder rows and the member header with its edit button are built fresh each
 * time.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.app.view.NeighborRequestRowView;
import com.belratix.app.view.NeighborRowView;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;

import java.util.ArrayList;

class NeighborListViewAdapter extends TableViewAdapter {

    private Context context;
    private NeighborListView neighborListView;
    private ArrayList<Object> groupMembers;
    private ArrayList<Object> groupInvites;
    private boolean editing;
    
    public NeighborListViewAdapter(Context context, NeighborListView binding)
    {
        this.context = context;
        neighborListView = binding;
    }
    
    public void setData(ArrayList<Object> neighbors, ArrayList<Object> requests)
    {
        groupMembers = neighbors;
        groupInvites = requests;
    }

    public void setEditing(boolean value)
    {
        editing = value;
    }
    
    
    @Override
    protected View getHeader(int section, View convertView, ViewGroup parent) {
        // Section 0 always uses the requests image. Section 1 uses a plain image when there are no
        // members, and otherwise a new NeighborListHeader with the edit button.
        if (section == 0)
        {
            if (convertView == null || !(convertView instanceof ImageView)) {
                convertView = new ImageView(context);
            }
            ImageView imgView = (ImageView)convertView;
            imgView.setImageResource(R.drawable.section_header_neighbor_requests);
            return imgView;
        }
        else if (groupMembers == null || groupMembers.size() <= 0) {
            if (convertView == null || !(convertView instanceof ImageView)) {
                convertView = new ImageView(context);
            }
            ImageView imgView = (ImageView)convertView;
            imgView.setImageResource(R.drawable.section_header_neighbors);
            return imgView;
        }
        else {
        	return new NeighborListHeader(context, neighborListView);
        }
    }

    @Override
    protected int getRows(int section) {
        if (section == 0) {
            // Section 0 has a header row plus one row per invite, or no rows at all when there are
            // none; 3 invites give 4 rows.
            return (groupInvites != null && groupInvites.size() > 0) ? groupInvites.size() + 1 : 0;
        }
        
        // The member section always has at least one row. Null gives one loading row, empty gives
        // one no-neighbors row, and otherwise there is one row per member.
        return (groupMembers == null) ? 1 : ((groupMembers.size() == 0) ? 1 : groupMembers.size());
    }

    @Override
    protected int getSections() {
        return 2;
    }

    @Override
    protected View getView(int section, int row, View convertView, ViewGroup parent) {
        if (section == 0) {
            if (row == 0) {
                // neighbor request header
                
                if (convertView == null || !(convertView instanceof NeighborRequestHeader))
                {
                    convertView = new NeighborRequestHeader(context);
                }
                return convertView;
            }
            else {
                // individual request cell
                if (convertView == null || !(convertView instanceof NeighborRequestRowView))
                {
                    // Row r of section 0 shows invite r minus 1, because row 0 is the header.
                    convertView = new NeighborRequestRowView(context);
                }
                
                ((NeighborRequestRowView)convertView).setWithRequestItem((StormHashMap)groupInvites.get(row-1));  
                
                return convertView;
            }
        }
        else
        {
            // member section
            if (groupMembers == null)
            {
                // loading cell
            	EmptyRowView emptyRowView = new EmptyRowView(context);
            	// Placeholder rows are created anew on each call instead of reusing convertView.
            	emptyRowView.setMessage("Loading...");
                return emptyRowView;
            }
            else if (groupMembers.size() <= 0)
            {
                // no neighbors cell
            	EmptyRowView emptyRowView = new EmptyRowView(context);
            	emptyRowView.setMessage(R.string.no_neighbors_header);
                return emptyRowView;
            }
            else {
                if (convertView == null || !(convertView instanceof NeighborRowView))
                {
                    convertView = new NeighborRowView(context);
                }
                NeighborRowView cell = (NeighborRowView)convertView;
                // Member rows map one to one to list positions, since this section has no header
                // row.
                StormHashMap neighbor = (StormHashMap)groupMembers.get(row);
                
                // The editing state is set on every bind because a reused cell may still carry the
                // other mode.
                if (editing)
                {
                    cell.setEditing(true);
                }
                else
                {
                    cell.setEditing(false);
                }
                cell.setUp(neighbor);
                return cell;
            }
        }        
    }
}
