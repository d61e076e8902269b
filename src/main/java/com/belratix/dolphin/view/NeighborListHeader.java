/*
 * Header for the neighbor section with an edit/done button bound to a NeighborListView. Each tap
 * flips the list's editing mode, redraws the list and swaps the button image to match the new
 * mode.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.belratix.app.R;

public class NeighborListHeader extends RelativeLayout {

    NeighborListView listView;
    ImageButton editButton;
    
    public NeighborListHeader(Context context, NeighborListView binding) {
        super(context);
        listView = binding;
        init();
    }
    
    void init()
    {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.neighbor_list_header, this, true);
        // The button starts with the layout's own background unless the list is already editing.
        editButton = (ImageButton) findViewById(R.id.edit_button);
        // A header made while the list is being edited shows done, as editClicked would.
        if (listView.getEditing()) editButton.setBackgroundResource(R.drawable.neighbor_done_button);
        editButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) {
                editClicked(v);
            }
        });
    }
    
    /**
     * setEditing must run before reloadData so the redrawn rows pick up the new mode. The button
     * then shows done while editing and edit otherwise.
     */
    void editClicked(View btn) {
        if (listView.getEditing()) {
            listView.setEditing(false);
            listView.reloadData();
            editButton.setBackgroundResource(R.drawable.neighbor_edit_button);
        }
        else {
            listView.setEditing(true);
            listView.reloadData();
            editButton.setBackgroundResource(R.drawable.neighbor_done_button);
        }
    }
}
