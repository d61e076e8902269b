/*
 * Describes one placeable game item as fields filled from server data, plus helpers that answer
 * questions about it from its flags bitmask, its size and the shared GameContext. Rotated variants
 * share group and subgroup and have ids equal to the unrotated id plus 100 per rotation step;
 * rotations, getRotation and getRotatedItem rely on that to cycle an item through up to four
 * facings. Other helpers derive a cursor key from size, format remaining and maturity times, price
 * actions, and unlock items for favor points while queuing a change event. rotations casts this to
 * Item.
 */
package com.belratix.dolphin.model;

import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ItemBase {
	// rotations
	public static final int ROTATION_SW = 0;
	public static final int ROTATION_SE = 1;
	public static final int ROTATION_NE = 2;
	public static final int ROTATION_NW = 3;

	public static final String[] ROTATION_STRINGS = 
		{ "SW", "SE", "NE", "NW"};

	// item flags
	public static final int ITEM_FLAG_NONE                 = 0x00000000;
	public static final int ITEM_FLAG_FENCE                = 0x00000001;
	public static final int ITEM_FLAG_SHOWS_CONSTRUCTION   = 0x00000002;
	public static final int ITEM_FLAG_LOOT                 = 0x00000004;
	public static final int ITEM_FLAG_STORABLE             = 0x00000008;
	public static final int ITEM_FLAG_ROAD                 = 0x00000010;
	public static final int ITEM_FLAG_RIVER                = 0x00000020;
	public static final int ITEM_FLAG_FAST                 = 0x00000040;
	public static final int ITEM_FLAG_FOREVER              = 0x00000080;

	public static final int ITEM_FLAG_EASY                 = 0x00000200;
	public static final int ITEM_FLAG_RANDOMIZE            = 0x00000100;
	public static final int ITEM_FLAG_OBSTACLE             = 0x00000400;
	public static final int ITEM_FLAG_VIRTUAL	           = 0x00000800;
	public static final int ITEM_FLAG_CONSUMABLE           = 0x00001000;

	// cursor colors
	public static final int ITEM_COLOR_RED         = 1;
	public static final int ITEM_COLOR_ORANGE      = 2;
	public static final int ITEM_COLOR_YELLOW      = 3;
	public static final int ITEM_COLOR_GREEN       = 4;
	public static final int ITEM_COLOR_BLUE        = 5;
	public static final int ITEM_COLOR_PURPLE      = 6;
	public static final int ITEM_COLOR_BROWN       = 7;
	public static final int ITEM_COLOR_DARKGRAY    = 8;
	public static final int ITEM_COLOR_LIGHTGRAY   = 9;

	// creation times
	public static final int ITEM_CREATION_TIME	 = 30;

	// reward type
	public static final int ITEM_REWARD_TYPE_NONE = 0;
	public static final int ITEM_REWARD_TYPE_EXPAND_BOARD = 1;
	public static final int ITEM_REWARD_TYPE_SPEND_CASH = 2;
	public static final int ITEM_REWARD_TYPE_FERTILIZER = 3;
	public static final int ITEM_REWARD_TYPE_FERTILIZE_ALL = 4;
	public static final int ITEM_REWARD_TYPE_CRATE = 5;
	public static final int ITEM_REWARD_TYPE_GATHER_HELPER = 6;
	public static final int ITEM_REWARD_TYPE_REFILL_ENERGY = 7;
	public static final int ITEM_REWARD_TYPE_TOOL = 8;
	public static final int ITEM_REWARD_TYPE_AVATAR_ITEM = 9;

	public static final int ITEM_ID_CLEARED = 2;
	public static final int ITEM_ID_HARVESTED = 3;

	/**
	 * Values of itemChainType; only items sharing the same nonzero type can chain.
	 */
	public static final int ITEM_NOT_CHAINABLE = 0;
	public static final int ITEM_CHAIN_TYPE_ROAD = 1;
	public static final int ITEM_CHAIN_TYPE_RIVER = 2;

	public int id;
	public int category = -1;
	public int subcategory = -1;
    public int group;
    public int subgroup;
    public String name;
    public String namePlural;
	public int lifespan;
	public int flags;
	public boolean featured;
	public int quantity;
    public int height;
    public int width;
    public int color;
	public String imagePath;
	public String previewImagePath;
	public int rewardType;
	public int rewardValue;
	public int rewardValue2;
	public long cost;
	public long income;
	public int energy;
	public int requiredEnergy;
	public int experience;
	public int happiness;
	public int harvestedItemId;
	public int harvestExperience;
	public int requirementItemId;
	public int requiredToolId;
	public long sellingPrice;

	public int maturity;
	public int requiredFood;
	public int favorCost;
	public int displayOrder;
	public int expiryTime;
    public int food;
    public int population;
	public int minLevel;
	public int minGroupSize;
	public int restoreFp;
	public int itemChainType;
	public String helpText;
	public ArrayList<StormHashMap> preparationStages;
	public int    completeFp;

	/**
	 * Holds view values such as the offsets, read by key in the offset getters below.
	 */
	public StormHashMap itemView = new StormHashMap();

	/**
	 * True when itemMastery has an entry keyed by this item's id as a string; itemMastery must
	 * already be loaded or the lookup throws.
	 */
	public boolean hasItemMastery() {
		ArrayList<ItemMastery> im = 
			GameContext.instance().itemMastery.get(String.valueOf(id));
		return im != null;
	}

    public boolean isFence() {
        return (flags & ITEM_FLAG_FENCE) != 0;
    }
	public boolean isFactory() {
		return false;
	}
	public boolean isContract() {
		return false;
	}
	public boolean isCrop() {
		return false;
	}
	public boolean isAnimal() {
		return false;
	}
	public boolean isTree() {
		return false;
	}
	public boolean canWater() {
		return false;
	}
	public boolean isRoad() {
		return (flags & ITEM_FLAG_ROAD) != 0;
	}
	public boolean isRiver() {
		return (flags & ITEM_FLAG_RIVER) != 0;
	}
	public boolean showsConstruction() {
		return (flags & ITEM_FLAG_SHOWS_CONSTRUCTION) != 0;
	}
	private String _cursorKey = null;
    /**
     * Builds the cursor name from size in units where 120 is one cell, keeping the fraction as two
     * digits with trailing zeros removed. For width 180 and height 120: xCells 1, xFraction
     * 60*100/120 = 50, trimmed to 5, yFraction 0, giving "1_5x1". The result is cached, so later
     * size changes do not alter it.
     */
    public String cursorKey() {
        if (_cursorKey == null) {
            int xCells = (int) (width/120f);
            int xFraction = (int) (width%120 * 100/120f);
            // With a zero fraction the divide-by-ten loop would never end, so it only runs on a
            // positive fraction.
            if (xFraction > 0) {
                while (xFraction % 10 == 0) {
                    xFraction /= 10;
                }
            }

            int yCells = (int) (height/120f);
            int yFraction = (int) (height%120 * 100/120f);
            if (yFraction > 0) {
                while (yFraction % 10 == 0) {
                    yFraction /= 10;
                }
            }

            // The cleared item always uses the "1x1" cursor, whatever its size.
            if (id == ITEM_ID_CLEARED) {
                xCells = 1;
                xFraction = 0;
                yCells = 1;
                yFraction = 0;
            }

            String cursorKey;
            if (xFraction == 0 && yFraction == 0) {
                cursorKey = xCells + "x" + yCells;
            } else if (xFraction == 0) {
                cursorKey = xCells + "x" + yCells + "_" + yFraction;
            } else if (yFraction == 0) {
                cursorKey = xCells + "_" + xFraction + "x" + yCells;
            } else {
                cursorKey = xCells + "_" + xFraction + "x" + yCells + "_" + yFraction;
            }

            _cursorKey = cursorKey;
        }
        return _cursorKey;
    }
    
    /**
     * Fills four slots by rotation index so results come back in SW, SE, NE, NW order; an item
     * whose slot is already taken is appended after them, and empty slots are dropped. An item
     * lacking a group or subgroup is its own single rotation.
     */
    public ArrayList<Item> rotations() {
        ArrayList<Item> returnArray = new ArrayList<Item>();
        if (group == 0 || subgroup == 0) {
            returnArray.add((Item)this);
            return returnArray;
        }
        
        ArrayList<Item> result = new ArrayList<Item>();
        for (int i = 0; i < 4; ++i) {
        	result.add(null);
        }
        Set<Map.Entry<String, Item>> items	= GameContext.instance().items.entrySet();
        Item item;
        int rotation;
        for (Map.Entry<String, Item> entry : items) {
        	item = entry.getValue();
            if (item.group == group && item.subgroup == subgroup) {
                rotation = item.getRotation();
                if (result.get(rotation) != null) {
                    result.add(item);                	
                } else {
                	result.set(rotation, item);
                }
            }
        }

        for (Item resultItem : result) {
        	if (resultItem != null) {
        		returnArray.add(resultItem);
        	}
		}

        return returnArray;
    }

    public boolean isStorable() {
		return !TutorialParser.getInstance().isUserInTutorial() && (flags & ITEM_FLAG_STORABLE) != 0;
	}

    public boolean isRotatable() {
        return !TutorialParser.getInstance().isUserInTutorial() && rotations().size() > 1;
    }

    /**
     * Base id shared by every rotation: subgroup if set, else group, else the item's own id.
     */
    public int getUnrotatedItemId() {
        return subgroup > 0 ? subgroup : group > 0 ? group : id;
    }

    /**
     * For example base 500 and rotation 2 give 700.
     */
    public int getRotatedItemId(int rotation) {
        return getUnrotatedItemId() + (100 * rotation);
    }
    
    /**
     * Next facing in rotations order, wrapping from the last back to the first; null when this
     * item is not in the list.
     */
    public Item getRotatedItem() {
    	ArrayList<Item> rotations = rotations();    	
        int pos = rotations.indexOf(this);
        if (pos < 0) {
            return null;
        }
        return pos + 1 < rotations.size() ? rotations.get(pos + 1) : rotations.get(0);
    }

    /**
     * Finds the step i where base + 100*i equals this id, so id 700 with base 500 gives 2; an id
     * outside the four steps reports 0.
     */
    public int getRotation() {
        int rotatedId = this.getUnrotatedItemId();

        for (int i = 0; i < 4; ++i) {
            if(this.id == rotatedId) {
                return i;
            }
            rotatedId += 100;
        }

        return 0;
    }
    
    public boolean updatesFrame() {
        return false;
    }
    
    public float getOffsetDetail() {
    	return itemView.getFloat("offsetDetail");
    }
    
    public float getOffsetConfirm() {
    	return itemView.getFloat("offsetConfirm");
    }

    private boolean offsetSet = false;
    private Vertex offset = null;
    /**
     * Reads the three offset values only on the first call and caches them; each call then makes a
     * Vertex from the cached offset.
     */
    public Vertex getOffset() {
    	if (!offsetSet) {
	    	offset = Vertex.make(itemView.getFloat("offsetX"), itemView.getFloat("offsetY"),
	    			itemView.getFloat("offsetZ"));
	    	offsetSet = true;
    	}
    	return Vertex.make(offset);
    }
	/**
	 * Integer ratio of kServerPointToGamePointRatio to width; widths above that ratio or below 1
	 * give 1, so width never divides at zero.
	 */
	public int getXWorldPointDenominator() {
    	return (this.width > Vertex.kServerPointToGamePointRatio || this.width < 1) ? 1 : Vertex.kServerPointToGamePointRatio / this.width;  
	}
	public int getZWorldPointDenominator() {
    	return (this.height > Vertex.kServerPointToGamePointRatio || this.height < 1) ? 1 : Vertex.kServerPointToGamePointRatio / this.height;  
	}
	/**
	 * Market purchase and placement charge the item's own cost; any other action charges nothing.
	 */
	public long getCostForAction(int action) {
        long cost_ = 0;
        
        switch (action) {
	        case GameMode.GameActionMarket:
	    	case GameMode.GameActionPutInWorld:
				cost_ = this.cost;
				break;
	    	// Clearing takes its cost from the cleared item, which must exist in items or this throws.
	    	case GameMode.GameActionClear:
				cost_ = loadById(ITEM_ID_CLEARED).cost;
				break;
	    	default:
	    		break;	    	
		}
		return cost_;
	}
	/**
	 * The three listed actions all charge this item's favorCost; any other action is free.
	 */
	public int getFavorCostForAction(int action) {
        int favor_cost = 0;
        
        switch (action) {
	    	case GameMode.GameActionMarket:
	    	case GameMode.GameActionPutInWorld:
	    	case GameMode.GameActionClear:
	    		favor_cost = this.favorCost;
	    		break;

	    	default:
	    		break;	    	
		}
		return favor_cost;
	}	
	public boolean isGroundTile() { return false; }
	public boolean isWallDecoration() { return false; }
	public boolean isWallTile() { return false; }
	public boolean isVirtual() { return (flags & ITEM_FLAG_VIRTUAL) == ITEM_FLAG_VIRTUAL; }

	/**
	 * Collects items in this group whose subgroup is their own id, that is the base item of each
	 * subgroup, so each variation appears once rather than once per rotation. An item with no
	 * group has none.
	 */
	public ArrayList<Item> getVariations() {
        ArrayList<Item> result = new ArrayList<Item>();
        if (group == 0) {
			return result;
		} else {
	        for (Map.Entry<String, Item> entry : GameContext.instance().items.entrySet()) {
	        	Item item = entry.getValue();
	        	if (item.group == group && item.subgroup == item.id) {
	        		result.add(item);
				}
			}
            return result;
		}
	}
	public boolean hasVariations() {
		return getVariations().size() > 1;
	}
    public boolean isChainable() {
    	return itemChainType != ITEM_NOT_CHAINABLE;
    }
    /**
     * Both items must be chainable and share a chain type, so a road never chains with a river.
     */
    public boolean canChainWith(Item otherItem)  {
        return this.isChainable() && otherItem.isChainable() ?
        	itemChainType == otherItem.itemChainType :
        	false;
    }
    /**
     * Counts stages not flagged postPreparation; with no stage list the count is 0.
     */
    public int getPreprocessingStageCount() {
    	int preprocessingStageCount = 0;
		if (preparationStages != null) {
			for (StormHashMap stage : preparationStages) {
				if (!stage.getBoolean("postPreparation")) {
					preprocessingStageCount++;
				}
			}
			return preprocessingStageCount;
		}
		return preprocessingStageCount;
	}	
    public float getMaturityMultiplier() {
    	return 1.0f;
    }

	/**
	 * Rounds up within each unit, so 90 seconds left reads "2 mins left" and 3601 seconds reads "2
	 * hours left"; an item at or past expiry gives "".
	 */
	public String getTimeLeft() {
		int timeLeft = expiryTime - GameContext.instance().now();
		if (timeLeft <= 0) {
			return "";
		} else if (timeLeft < 60) {
			return timeLeft + (timeLeft != 1 ? " seconds" : " second") + " left";
		} else if (timeLeft < 3600) { 
			int time = (int)Math.ceil(timeLeft/60.0f);
			return time + (time != 1 ? " mins" : " min") + " left";
		} else if (timeLeft < 86400) {
			int time = (int)Math.ceil(timeLeft/3600.0f);
			return time + (time != 1 ? " hours" : " hour") + " left";
		} else {
			int time = (int)Math.ceil(timeLeft/86400.0f);
			return time + (time != 1 ? " days" : " day") + " left";
		}
	}
	
	public int getNumInStorage() {
		return BoardManager.instance().numberOfItemsInStorage(getUnrotatedItemId());
	}
	
	public boolean isDisplay() { return false; }

    public boolean isRack() { return false; }

    private boolean isUnlockable() {
        // Two cases, but only if we are not in the tutorial:
        // 1. item is a standard item.
        // 2. item is a consumable-avatar item.
        return !TutorialParser.getInstance().isUserInTutorial() && (this.rewardType == ITEM_REWARD_TYPE_NONE || this.rewardType == ITEM_REWARD_TYPE_AVATAR_ITEM);
    }

    /**
     * Items that cannot be unlocked, which includes every item during the tutorial, report a cost
     * of 0.
     */
    public int unlockFp() {
        return isUnlockable() ? unlockFp : 0;
    }
    
    /**
     * Looks up the unrotated id, so unlocking one facing counts for all rotations of the item.
     */
    public boolean isUnlocked() {
        List<Integer> unlockedItemIds = GameContext.instance().userInfo.unlockedItemIds;
        return isUnlockable() && unlockedItemIds != null && unlockedItemIds.indexOf(this.getUnrotatedItemId()) >= 0;
    }
    
    /**
     * Refuses when already unlocked, not unlockable, or the player's favorAmount is below the
     * cost; otherwise deducts the cost, queues an UnlockItem event carrying this exact id, and
     * records the unrotated id locally.
     */
    public boolean tryUnlock() {
        UserInfo user = GameContext.instance().userInfo;
        if (isUnlocked() || !isUnlockable() || user.favorAmount < this.unlockFp()) {
            return false;
        }

        // Charge the player
        user.favorAmount -= this.unlockFp();

        // Send a ChangeEvent
        ChangeEvent.UnlockItem unlockEvent = new ChangeEvent.UnlockItem();
        unlockEvent.time = GameContext.instance().now();
        unlockEvent.itemId = this.id;
        GameContext.instance().addChangeEvent(unlockEvent);

        // Tack this itemId on the unlockedItemIds
        if (user.unlockedItemIds == null) {
            user.unlockedItemIds = new ArrayList<Integer>();
        }
        user.unlockedItemIds.add(this.getUnrotatedItemId());

        return true;
    }
    
    /**
     * Integer.valueOf throws NumberFormatException for text that is not a whole number.
     */
    public void setUnlockFp(String unlockFp) {
        this.unlockFp = Integer.valueOf(unlockFp);
    }

    
    
    public void setUnlockFp(int unlockFp) {
        this.unlockFp = unlockFp;
    }
    
    /**
     * Sorts Items by ascending displayOrder; any pair involving a non-Item compares as equal.
     */
    public static void sortByDisplayOrder(List<Object> itemList) {
        Collections.sort(itemList, new Comparator<Object>() {
            public int compare(Object object1, Object object2) {
            	if (object1 instanceof Item && object2 instanceof Item) {
            		Item item1 = (Item)object1;
            		Item item2 = (Item)object2;
            		return item1.displayOrder - item2.displayOrder;
				}
            	return 0;
            }
        });
    }

    private int unlockFp;
    
    
    public List<String> maturityStrings() {
		return maturityStrings(this.maturity);
	}
	
	/**
	 * Turns seconds into a number and a unit: under 60 as seconds, under an hour as rounded-up
	 * minutes, otherwise rounded-up hours, with hour counts near 24, 48, 72 and 96 shown as days.
	 * For example 86400 gives 24 hours, which falls in 22 to 26 and becomes "1" "Day", while 7200
	 * gives "2" "Hrs".
	 */
	public static List<String> maturityStrings(int maturity) {
        String feedString;
        String feedTimeString;
        if (maturity < 60) {
            feedString = String.valueOf(maturity);
            feedTimeString = "Secs";
        } else if (maturity < 3600) {
            int time = (int) Math.ceil(maturity / 60.0f);
            feedString = String.valueOf(time);
            feedTimeString = time != 1 ? "Mins" : "Min";
        } else {
            int time = (int) Math.ceil(maturity / 3600.0f);
            // Support 1/2/3/4 day strings
            if (time == 1) {
            	feedString = "1";
            	feedTimeString = "Hour";
            } else if (time >= 22 && time <= 26) {
            	feedString = "1";
            	feedTimeString = "Day";
            } else if (time >= 46 && time <= 50) {
            	feedString = "2";
            	feedTimeString = "Days";
            } else if (time >= 70 && time <= 74) {
            	feedString = "3";
            	feedTimeString = "Days";
            } else if (time >= 94 && time <= 98) {
            	feedString = "4";
            	feedTimeString = "Days";
            } else {
	            feedString = String.valueOf(time);
	            feedTimeString = "Hrs";
            }
        }
        ArrayList<String> ret = new ArrayList<String>(2);
        ret.add(feedString);
        ret.add(feedTimeString);
        return ret;
    }
    
    /**
     * Scans every item for a matching id and returns the first one met in map iteration order, or
     * null when none matches.
     */
    public static Item loadById(int id) {
    	String key;
    	Item item;
		HashMap<String, Item> items = GameContext.instance().items;
		for (Iterator<String> it = items.keySet().iterator(); it.hasNext(); ) {
			key = it.next();
			item = items.get(key);
			if (item.id == id) {
				return item;
			}
		}
    	return null;
	}
    
    /**
     * Picks items whose minLevel is exactly this level, that have no favor cost and that the
     * market shows.
     */
    public static List<Item> loadItemsAtLevel(int level) {
    	ArrayList<Item> result = new ArrayList<Item>();
    	for(Map.Entry <String, Item> entry : GameContext.instance.items.entrySet()) {
    		 Item item = entry.getValue();
    		 if (item.minLevel == level && item.favorCost == 0 &&
    				 MarketActivity.isItemVisible(item)) {
    			 result.add(item);
    		 }
    	}
    	return result;
    }

}
