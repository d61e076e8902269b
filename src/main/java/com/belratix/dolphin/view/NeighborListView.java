/*
 * Hosts the neighbor list and owns its data and editing mode, passing both to
 * NeighborListViewAdapter. refresh reads cached group members and invites from GameContext when
 * the "groupMarker" key is valid. Otherwise it requests them from StormApi and shows a loading row
 * until the callback reloads the cached lists and redraws. setEditing stores the flag and mirrors
 * it to the adapter but does not redraw.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.GameContext;

import java.util.ArrayList;

public class NeighborListView extends FrameLayout implements Refreshable {

    ListView neighborsListTable;
    ArrayList<Object> groupMembers;
    ArrayList<Object> groupInvites;
    
    boolean editing;
    public NeighborListView(Context context) {
        super(context);
        init();
    }
    public NeighborListView(Context context, AttributeSet attributes) {
        super(context, attributes);
        init();
    }
    
    void init()
    {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.neighbor_list_view, this, true);
        neighborsListTable = (ListView) findViewById(R.id.neighbors_list_table);
        neighborsListTable.setAdapter(new NeighborListViewAdapter(getContext(), this));
    }

    NeighborListViewAdapter getAdapter()
    {
        return (NeighborListViewAdapter)neighborsListTable.getAdapter();
    }
    
    void fetchGroupData()
    {
        groupMembers = GameContext.instance().groupMembers;
        // A null list from GameContext becomes an empty one, so the adapter shows the no-neighbors
        // row rather than the loading row.
        if (groupMembers == null)
        {
            groupMembers = new ArrayList<Object>();
        }
        groupInvites = GameContext.instance().groupInvites;
        if (groupInvites == null)
        {
            groupInvites = new ArrayList<Object>();
        }
    }
    
    void didReceiveNeighborInfo(StormHashMap params)
    {
        fetchGroupData(); 
        getAdapter().setData(groupMembers, groupInvites);
        getAdapter().notifyDataSetChanged();
    }
    
    public void refresh() {
        
        // The 30 is passed as it stands to the cache-validity check on the "groupMarker" key.
        if (!GameContext.instance().isKeyValid("groupMarker", 30))
        {
            StormApi.instance().getGroupData(new StormApiRequestDelegate(){
                public void apiCalledWithResult(StormHashMap params)
                {
                	NeighborListView.this.didReceiveNeighborInfo(params);
                }
            }
            );
            // The lists are nulled after the request is issued so that the redraw below renders
            // the loading row until didReceiveNeighborInfo supplies data.
            groupMembers = null;
            groupInvites = null;
        }
        else
        {
            fetchGroupData();
        }
        // Each refresh pushes the current lists and editing flag to the adapter before redrawing,
        // which keeps the adapter in step with this view.
        getAdapter().setData(groupMembers, groupInvites);
        getAdapter().setEditing(editing); // set edit mode
        getAdapter().notifyDataSetChanged();
    }

    public boolean getEditing() {
        return editing;
    }
    
    /**
     * This only updates the flag; callers must call reloadData, as the header does, for visible
     * rows to change.
     */
    public void setEditing(boolean value) {
        editing = value;
        getAdapter().setEditing(value);
    }
    
    public void reloadData() {
        getAdapter().notifyDataSetChanged();
    }
}
