package com.belratix.dolphin.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Model class for holding current item mastery of user
 * 
 */
public class UserItemMastery
{

    public static class MasteryLevelResult
    {
        public int level;
        public float progress;
    }

    public UserItemMastery()
    {
        
    }
    public UserItemMastery(int itemId_, int masteryLevel_, int masteryProgress_)
    {
        itemId = itemId_;
        masteryLevel = masteryLevel_;
        masteryProgress = masteryProgress_;
    }
    
    public int itemId;
    public int masteryLevel;
    public int masteryProgress;
    
    /**
     * Returns 1 + rewardRecurringPercent / 100. Example: 20 gives 1.2. Items with no mastery
     * record give 1.0.
     */
    public static float incomeMultiplier( int itemID )
    {
        float itemMasteryBonus = 1.0f;
        
        if( GameContext.instance().userItemMastery != null )
        {
            UserItemMastery uim = GameContext.instance().userItemMastery.get( String.valueOf( itemID ) );
            if( uim != null ){
                
                // Clamp to stay within the array bounds.
                // The item mastery object should correspond to the user's mastery level, minus one.
                int masteryLevel = Math.max(uim.masteryLevel - 1, 0);
                masteryLevel = Math.min(masteryLevel, 3);
                
                ArrayList<ItemMastery> ranks = GameContext.instance().itemMastery.get( String.valueOf( itemID ) );
                ItemMastery im = ranks != null && masteryLevel < ranks.size() ? ranks.get( masteryLevel ) : null;

                // Log when no mastery data exists for this level
                if( im != null ){
                    // im is null when the item has no rank list, too few ranks, or a null entry.
                    itemMasteryBonus += (im.rewardRecurringPercent / 100.0f);
                } else {
                    Log.d("Storm8", "How can there be no ItemMastery for item ID \"" + itemID + "\" of level \"" + masteryLevel + "\"??");
                }
            }
        }
        return itemMasteryBonus;
    }
    
    /**
     * Returns null when the item has no rank list. Returns level 0 with progress 0 when the user
     * has no record for the item.
     */
    public static UserItemMastery.MasteryLevelResult readUserMasteryLevel( final int itemId )
    {
        final GameContext gc = GameContext.instance();
        final HashMap<String, UserItemMastery> userItemMasteryMap = gc.userItemMastery;
        final HashMap<String, ArrayList<ItemMastery>> itemMasteryMap = gc.itemMastery;
        final String itemIdString = String.valueOf(itemId);
        final ArrayList<ItemMastery> itemMasteryArray = itemMasteryMap.get(itemIdString);
        
        UserItemMastery.MasteryLevelResult ret = null;
        if( itemMasteryArray != null )
        {
            int starLevel = 0;
            float itemMasteryProgress = 0.0f;

            // Need to verify if for this item there is a userItemMastery.  If so...
            UserItemMastery userItemMastery = userItemMasteryMap == null ? null : userItemMasteryMap.get(itemIdString);
            if( userItemMastery != null )
            { 
                // Any level above 3 shows 4 stars with full progress.
                if ( userItemMastery.masteryLevel > 3) // the user level is 4 when the mastery rank is 3
                {
                   starLevel = 4;
                   itemMasteryProgress = 1.0f;
                }
                else
                {
                   starLevel = userItemMastery.masteryLevel;
            
                   // A level beyond the rank list leaves progress at 0.
                   final ItemMastery itemMastery =  ( userItemMastery.masteryLevel < itemMasteryArray.size() )
                                                  ? itemMasteryArray.get(userItemMastery.masteryLevel)
                                                  : null;

                   if ( itemMastery != null )
                   {
                        final int masteryProgress = Math.max(userItemMastery.masteryProgress,0);
                        // Progress is a fraction of the current rank's threshold. Example: 30 of
                        // 120 gives 0.25. Negative progress counts as 0, a threshold below 1
                        // counts as 1, and the result is capped at 1.0.
                        itemMasteryProgress = Math.min( ( 0.0f + masteryProgress ) / Math.max(itemMastery.masteryThreshold,1), 1.0f);
                   }
                }
            }

            ret = new MasteryLevelResult();
            ret.level = starLevel;
            ret.progress = itemMasteryProgress;
        }

        return ret;
    }
    
    
}
