/*
 * Describes one quest: its reward amounts, minimum level, display order and a map of parts that
 * track progress toward thresholds, plus integer action codes for what a quest asks of the player.
 * Quests sort by displayOrder from highest to lowest, and findQuest does a linear lookup by id in
 * a list. isFriendQuestAction picks out the codes for actions done at a friend's place.
 */
package com.belratix.dolphin.model;

import com.belratix.base.StormHashMap;

import java.util.ArrayList;
import java.util.Iterator;

public class Quest implements Comparable<Quest>
{

    /**
     * Action codes are plain ints compared with ==; the normal actions run from 0 to 15 and the
     * error code sits apart at 100.
     */
    public static final int QuestActionNone                     = 0;
    public static final int QuestActionHarvest                  = 1;
    public static final int QuestActionWater                    = 2;
    public static final int QuestActionFertilize                = 3;
    public static final int QuestActionStartContract            = 4;
    public static final int QuestActionBuyItem                  = 5;
    public static final int QuestActionHarvestContract          = 6;
    public static final int QuestActionVisitCommunityMember     = 7;
    public static final int QuestActionAddNeighbor              = 8;
    public static final int QuestActionVisitNeighbor            = 9;
    public static final int QuestActionBuyCrop                  = 10;
    public static final int QuestActionSendGift                 = 11;
    public static final int QuestActionSetUserName              = 12;
    public static final int QuestActionSetStorm8ID              = 13;
    public static final int QuestActionFacebookConnect          = 14;
    public static final int QuestActionCompleteConstructableItem        = 15;

    public static final int QuestActionError                    = 100;

    public int id;
    public String name;
    public String description;
    public String imageName;
    public int parentId;
    public int rewardCash;
    public int rewardExperience;
    public int rewardItemId;    //id of the reward item (if any)
    public int rewardFavorPoints;   // Favor Points
    //convenience fields
    public int displayOrder;    //for sort 
    public int unitFpCost;

    public int minLevel;
    //QuestParts (progress towards thresholds)
    public StormHashMap parts;

    // Actions that are performed on a friend's place
    public static boolean isFriendQuestAction(int questAction)
    {
        // Only water (2), visit neighbor (9) and visit community member (7) count; every other
        // code, including the error code, returns false.
        return (questAction == QuestActionWater || 
        		questAction == QuestActionVisitNeighbor ||
        		questAction == QuestActionVisitCommunityMember);
    }

    @Override
    public int compareTo(Quest other)
    {
        // Subtracting this from other gives descending order: displayOrder 5 against 2 returns 2 -
        // 5 = -3, so the quest with 5 sorts first.
        return other.displayOrder - this.displayOrder;
    }
    
    public static Quest findQuest(int id, ArrayList<Quest> questList)
	{
		// A null list and a missing id both return null, and if ids repeat the first matching
		// quest in the list wins.
		if (questList != null)
		{
			for (Quest quest : questList)
			{
				if (quest.id == id) return quest;
			}
		}
		return null;
	}

}
