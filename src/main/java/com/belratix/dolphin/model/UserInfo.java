/*
 * Holds the signed-in player's state and the rules that derive values from it, reading shared
 * tables from the GameContext singleton. Level is computed from experience through the level
 * schedule and cached until setExperience marks it stale, and the factory limit is in turn cached
 * per level. Quest progress lives in a two-level map keyed by quest id then part id, which
 * isQuestReadyToFinish checks against each part's threshold. gainMastery adds item mastery
 * progress, applies rank rewards to cash, experience, favor and stored items, and writes the
 * record back to GameContext. Sound and notification switches are mirrored to SharedPreferences.
 */
package com.belratix.dolphin.model;

import android.content.SharedPreferences;

import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UserInfo
{
        
    public int id;    
    public String accountName;
    public String name;
    public int experience;
    public long cash;
    public ArrayList<Integer> unlockedItemIds;
    public int slotsUnlocked;
    public String avatar;
    protected int serverTime;
    public int clientTime;
    public int population;
    public int happiness;
    public String helpUrl;
    public int level;
    public int groupSize;

    //user-controlled states
    public boolean isSoundEnabled  = false;
    public boolean isMusicSoundEnabled = false;
    public boolean isEffectsSoundEnabled = false;
    public boolean isNotifyCropsEnabled = false;
    public boolean isNotifyCropsWateredEnabled = false;
    public boolean isNotifyCommentsEnabled = false;
    
    //quest state
    public int tutorialState;
    public StormHashMap savedState;

    protected StormHashMap questProgressMap;      //progress per quest per quest part  
    protected StormHashMap completedQuestIdMap;   //completed quests

    public int changeEventVersion;
    public int unprocessedGiftCount; //gifts we can't process client side
    public int karmaAmount;
    public int favorAmount;
    
    protected int cachedLevelForMaxFactories;   //level for which the factory values were cached    

    /**
     * Filled by calculateMaxFactory and only returned while cachedLevelForMaxFactories matches
     * getLevel().
     */
    private int maxFactories;                   //maximum factory count, cached
    /**
     * The next level in the factory schedule above the current one, or -1 when no higher level
     * exists.
     */
    private int nextFactoryIncreaseLevel;

    // "dirty" stamp variables for cached level
    private static int cachedLevel = -1;
    /**
     * Marks that no factory level lies above the current one; calculateMaxFactory turns it into
     * -1.
     */
    private static final int INVALID_LEVEL = 999999;      
    
    protected ArrayList<Quest> cachedCurrentQuests;
    
    /**
     * False forces getLevel to recompute; setExperience clears it and getLevel sets it after each
     * recompute. The cached level itself is static, so every instance shares it.
     */
    public boolean levelIsNotDirty;

    public int getLevel()
    {
        // cachedLevel starts at -1, so the very first call recomputes even if the flag is already
        // true.
        if (!levelIsNotDirty || cachedLevel == -1)
        {
   	 		boolean found = false;
   	 		List levelSchedule = GameContext.instance().levelSchedule;
            // levelSchedule holds the experience needed for each level in turn; the level is one
            // past the index of the first entry not yet reached. With [100, 250], experience 150
            // passes 100 but is below 250, giving i = 1 and level 2.
            for(int i=0; i < levelSchedule.size(); i++) 
            {           	            	
                int experienceRequired = (Integer)levelSchedule.get(i);
                if (experience < experienceRequired)
                {
                    cachedLevel = i+1;
                    found = true;
                    break;
                }
            }
            if (!found) 
            {
                // Experience at or past every entry gives one above the schedule's length: 300
                // with [100, 250] yields level 3.
                cachedLevel = levelSchedule.size() + 1;
            }
            levelIsNotDirty = true;
        }
        return cachedLevel;
    }
    
    public void setExperience(int exp)
    {
    	// Marks the cached level stale so the next getLevel call reruns the schedule scan.
    	levelIsNotDirty = false;
        this.experience = exp;
    }
    
    public void setCash(long cash)
    {
        this.cash = cash;
    }
    
    // Increment progress towards item mastery, 
    // rewards and/or ranks up if the threshold is reached
    public GainMasteryResult gainMastery(int itemId, int changeInMasteryProgress)
    {
        GainMasteryResult result = new GainMasteryResult();
        result.itemId = itemId;
        result.success = result.rankedUp = false;
        
        GameContext gcontext = GameContext.instance();
        AppConstants appConstants = gcontext.appConstants;
        
        int userLevel = this.getLevel();

        // Below the minimum level, or for an item without mastery, success stays false and no
        // state changes.
        if (userLevel >= appConstants.minimumLevelForItemMastery)
        {
            Item item = Item.loadById(itemId);
            if (item.hasItemMastery())
            {
                result.success = true;
                
                // Look for the UserItemMastery or create one
                String itemIdStr = String.valueOf(itemId);
                UserItemMastery userItemMastery;
                
                if(gcontext.userItemMastery == null)
                    userItemMastery = null;
                else 
                   userItemMastery = gcontext.userItemMastery.get(itemIdStr);
                
                // First progress for an item starts at rank 0 with zero progress; the new record
                // only reaches the map at the end of the method.
                if (userItemMastery == null) userItemMastery = new UserItemMastery(itemId, 0, 0);
                
                // Increment the progress toward next rank up
                userItemMastery.masteryProgress += changeInMasteryProgress;
                
                // Look for the ItemMastery object for the current user rank
                ArrayList<ItemMastery> itemMasteryRanks = gcontext.itemMastery.get(itemIdStr);

                // Rank up the user if the current threshold is reached
                if (userItemMastery.masteryLevel >= 0 && userItemMastery.masteryLevel < itemMasteryRanks.size())
                {
                    // masteryLevel indexes the rank list directly, so rank 0 uses the first entry;
                    // once the level reaches the list length, progress keeps growing but no
                    // rank-up can happen.
                    ItemMastery itemMastery = itemMasteryRanks.get(userItemMastery.masteryLevel);
                    // At most one rank is gained per call and surplus is discarded: threshold 10,
                    // progress 8 plus 5 gives 13, the rank rises and progress resets to 0, not 3.
                    if (userItemMastery.masteryProgress >= itemMastery.masteryThreshold) 
                    {
                        // Award rewards
                        if(itemMastery.rewardCash > 0)
                            this.setCash(this.cash + itemMastery.rewardCash);
                        
                        // Going through setExperience marks the level stale, so the extra
                        // experience can raise the level on the next getLevel call.
                        if (itemMastery.rewardExperience > 0)
                            this.setExperience(this.experience + itemMastery.rewardExperience);
                        
                        if (itemMastery.rewardItemId > 0)
                        {
                            String rewardItemIdStr = String.valueOf(itemMastery.rewardItemId);
                            
                            HashMap<String, UserItem> storedItems = gcontext.storedItems();
                            UserItem userItemToUpdate = storedItems.get(rewardItemIdStr);
                            // Stored items are keyed by item id as a string; an existing stack
                            // gains one, otherwise a single item is added with an empty gift name
                            // and the current game time.
                            if (userItemToUpdate != null)       // item already in storage; update count
                            {
                                userItemToUpdate.count++;
                            } 
                            else                                // item not in storage; add to storage
                            {
                                UserItem newStoredItem = new UserItem();
                                newStoredItem.itemId = itemMastery.rewardItemId;
                                newStoredItem.count = 1;
                                newStoredItem.giftName = "";
                                newStoredItem.lastStoredTime = gcontext.now();
                                storedItems.put(rewardItemIdStr, newStoredItem);
                            }
                        }
                        
                        // Reward favor points
                        if (itemMastery.rewardFavorPoints > 0)
                        	this.favorAmount += itemMastery.rewardFavorPoints;
                        
                        result.rankedUp = true;
                        // Rewards above come from the rank just completed, before the level moves
                        // to the next one.
                        userItemMastery.masteryLevel += 1;
                        userItemMastery.masteryProgress = 0;
                    }
                }

                // The record is written back whether or not a rank was gained, which is how a
                // newly created record and its progress are kept.
                if(gcontext.userItemMastery == null)
                	gcontext.userItemMastery = new HashMap<String, UserItemMastery>();
                gcontext.userItemMastery.put(itemIdStr, userItemMastery);
            }
        }
        return result;        
    }

    /**
     * Returned by gainMastery; rankedUp is true only when that call crossed a threshold, and
     * itemId echoes the argument.
     */
    public static class GainMasteryResult
    {
        public boolean success; // successfully modified the current progress to mastery? may be false because user level is too low or the change does not apply
        public boolean rankedUp;
        public int itemId;
    }
    
    // Result of progress towards quest mastery
    public static class GainQuestMasteryResult
    {
    	public boolean success; // successfully modified the current progress to mastery? may be false because user level is too low or the change does not apply
    	public boolean questTaskCompleted; // successfully completed quest mastery task?
    	public boolean questRankedUp; // successfully ranked up at quest completion?
        public int itemId; 
        public int questId;
        public int questPartId;
    }
    
    
    /**
     * Progress is stored as strings under the quest id, then the part id; a quest with no entry
     * reads as 0.
     */
    public int questProgressForQuestId(int questId, int questPartId)
    {
    	StormHashMap questProgressMapForQuest;
    	
    	String questIdStr = String.valueOf(questId);
    	questProgressMapForQuest = questProgressMap.getDictionary(questIdStr);
    	return questProgressMapForQuest == null ? 0 : questProgressMapForQuest.getInt(String.valueOf(questPartId));
    }
    
    public void setQuestProgressForQuestId(int questId, int questPartId, int questProgress)
    {
    	StormHashMap questProgressMapForQuest;
    	
    	String questIdStr = String.valueOf(questId);
    	questProgressMapForQuest = questProgressMap.getDictionary(questIdStr);
		// The inner map is created on the first write for a quest, so callers need not set it up;
		// the value is stored as a string and read back through getInt.
		if (questProgressMapForQuest == null)
		{
			questProgressMapForQuest = new StormHashMap();
			questProgressMap.put(questIdStr, questProgressMapForQuest);
		}
        
        questProgressMapForQuest.put(String.valueOf(questPartId), String.valueOf(questProgress));        

    }
    
    public void removeQuestProgressForQuestId(int questId)
    {
    	String questIdStr = String.valueOf(questId);
    	// Drops the progress of every part of the quest at once.
    	questProgressMap.remove(questIdStr);
    }
    
    /**
     * Adds the progress of all parts of the quest: parts at 3 and 4 give 7, and a quest with no
     * entry gives 0.
     */
    public int sumOfQuestProgressForQuestId(int questId)
    {
    	StormHashMap questProgressMapForQuest = questProgressMap.getDictionary(String.valueOf(questId));
    	if (questProgressMapForQuest != null)
    	{
    		int sum = 0;
    		for (String key : questProgressMapForQuest.keySet())
    		{
    			sum += questProgressMapForQuest.getInt(key);
    		}
    		return sum;
    	}
    	else
    	{
    		return 0;
    	}
    }
     
    
    public void setValue(String key, boolean isEnabled)
    {
        try 
        {
            // The key must name a public boolean field of this class; a failed lookup or type
            // mismatch throws before anything changes and is swallowed. The same key becomes the
            // preference name, matching the names cacheSettings writes.
            Field field = UserInfo.class.getField(key);
            field.setBoolean(this, isEnabled);
            
            // Save the most recently changed setting in cache
            SharedPreferences prefs = AppBase.instance().getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, isEnabled);
            editor.commit();        
        } 
        catch (Exception e) 
        {
            // There was an error setting the new enabled state
        }
    }
    
    public void setServerTime(String epochSec)
    {
        //parse the time object  
        try {
            int serverTimeSec = Integer.parseInt(epochSec);
            // clientTime is stamped only when the server time changes, so the pair records the
            // device clock at the moment that server time was first seen; text that does not parse
            // leaves both unchanged.
            if (serverTime != serverTimeSec)    //if different, record time and stamp client time
            {
                serverTime = serverTimeSec;
                clientTime = (int)(System.currentTimeMillis()/1000);
            }
        } 
        catch (Exception e) 
        {
        }        
    }
    
    //Saves current boolean flags to internal memory
    public void cacheSettings()
    {
        // Save the settings
        SharedPreferences prefs = AppBase.instance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // Each preference key is the exact field name, so these entries match those written by
        // setValue.
        editor.putBoolean("isSoundEnabled", isSoundEnabled);
        editor.putBoolean("isMusicSoundEnabled", isMusicSoundEnabled);
        editor.putBoolean("isEffectsSoundEnabled", isEffectsSoundEnabled);
        editor.putBoolean("isNotifyCropsEnabled", isNotifyCropsEnabled);
        editor.putBoolean("isNotifyCropsWateredEnabled", isNotifyCropsWateredEnabled);
        editor.putBoolean("isNotifyCommentsEnabled", isNotifyCommentsEnabled);
        editor.commit();
    }

    static public String happinessIconForRatio(float ratio)
    {
    	String happinessIconFileName = "happiness_icon_1.png";
    	GameContext gameContext = GameContext.instance();
        // Thresholds are tested from the happiest down, so the first one the ratio reaches wins;
        // with thresholds 0.8, 0.5 and 0.2, a ratio of 0.6 gives icon 3 and 0.1 falls through to
        // icon 1.
        if (ratio >= gameContext.appConstants.happinessVeryHappy)
        {
            happinessIconFileName = "happiness_icon_4.png";
        } 
        else if (ratio >= gameContext.appConstants.happinessHappy)
        {
            happinessIconFileName = "happiness_icon_3.png";
        } 
        else if (ratio >= gameContext.appConstants.happinessNeutral)
        {
            happinessIconFileName = "happiness_icon_2.png";
        } 
        return happinessIconFileName;
    }

    public boolean isQuestReadyToFinish(Quest quest)
    {
        boolean isFinished = true;
        
        // verify that each questpart has been completed
        Collection<Object> parts = quest.parts.values();
        // Every part must meet its threshold, and the first shortfall stops the scan. A null
        // values collection counts as not ready, while a quest with no parts at all is ready.
        if(parts != null) {
            for(Iterator iter = parts.iterator(); iter.hasNext();) {
                // Each value in parts is cast to QuestPart, so the map must hold only QuestPart
                // objects.
                QuestPart part = (QuestPart)iter.next();
                if(part.threshold > questProgressForQuestId(quest.id, part.partId)) {
                    isFinished = false;
                    break;
                }
            }
        } else {
            isFinished = false;
        }
        return isFinished;
    }

    public int maxFactories()
    {
        // cachedLevelForMaxFactories starts at 0 while getLevel never returns less than 1, so the
        // first call always computes; later calls recompute only after the level changes.
        if (getLevel() == cachedLevelForMaxFactories)
        {
            return maxFactories;
        }
        calculateMaxFactory();
        return maxFactories;
    }

    public int nextFactoryIncreaseLevel()
    {
        if (getLevel() == cachedLevelForMaxFactories)
        {
            return nextFactoryIncreaseLevel;
        }
        calculateMaxFactory();
        return nextFactoryIncreaseLevel;
    }

    private void calculateMaxFactory()
    {
        int curUserLevel = this.getLevel();
        
        int highestLevelBeforeCurrentLevel = 0;
        int lowestLevelAfterCurrentLevel = INVALID_LEVEL;

        StormHashMap factorySchedule = GameContext.instance().factorySchedule;
        // Schedule keys are level numbers as strings; the scan keeps the highest key at or below
        // the current level and the lowest key above it. With keys 1, 5 and 10 and level 7, the
        // limit comes from key 5 and the next increase is at 10; at level 12 no key is above, so
        // the next level is -1.
        for (String levelKey : factorySchedule.keySet())
        {
            int level = new Integer(levelKey);
            if (level > highestLevelBeforeCurrentLevel && level <= curUserLevel)
            {
                highestLevelBeforeCurrentLevel = level;
            } 
            else if (level > curUserLevel && level < lowestLevelAfterCurrentLevel)
            {
                lowestLevelAfterCurrentLevel = level;
            }
        }
        // If no key is at or below the current level, the lookup falls back to key "0".
        maxFactories = factorySchedule.getInt(Integer.toString(highestLevelBeforeCurrentLevel));
        nextFactoryIncreaseLevel = lowestLevelAfterCurrentLevel != INVALID_LEVEL 
                ? lowestLevelAfterCurrentLevel : -1;        
        // Recording the level last lets maxFactories and nextFactoryIncreaseLevel skip the scan
        // until the level changes.
        cachedLevelForMaxFactories = curUserLevel;
    }

}
