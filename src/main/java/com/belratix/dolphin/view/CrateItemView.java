/*
 * Market tile for a crate: it uses the crate layout and adds an info button that opens the crate
 * details view for the item shown. The inherited harvest and time-left flags are turned off.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;

public class CrateItemView extends MarketItemView
{
    protected ImageView infoButton;
    
    public CrateItemView(Context context) {
        super(context);
        
       infoButton = (ImageView)findViewById(R.id.info_button);
       infoButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View sender) {
               showCrateInfo();
           }
       });
        
        hasHarvest = false;
        hasTimeLeft = false;
    }
    
    @Override
    protected int getLayout() {
        return R.layout.crate_item_view;
    }
    
    protected void showCrateInfo() {
        // With no item the button does nothing; otherwise the item's id is passed as crateId.
        if (item != null) {
            StormHashMap params = new StormHashMap();
            params.put("crateId", new Integer(item.id));
            
            CrateInfoView crateInfoView = CrateInfoView.getView(getContext(), params);
            crateInfoView.show();   
        }
    }
}
