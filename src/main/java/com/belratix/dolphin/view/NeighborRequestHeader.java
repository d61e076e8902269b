/*
 * Fixed first row of the request section: it inflates the neighbor_request_header layout into
 * itself and binds no data.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.belratix.app.R;

public class NeighborRequestHeader extends RelativeLayout {

    public NeighborRequestHeader(Context context) {
        super(context);
        init();
    }
    
    void init()
    {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.neighbor_request_header, this, true);
    }

}
