package com.belratix.dolphin.model;

/**
 * Model class for holding a particular progress bar for a quest
 */
public class QuestPart
{
    public int partId;
    public int questId;
    public String name;
    /**
     * A part counts as done once the stored progress for this part reaches this value.
     */
    public int threshold;
    public int questType;
    public int itemId;      //item to buy, harvest, replant, etc.
    public int flags1;
}
