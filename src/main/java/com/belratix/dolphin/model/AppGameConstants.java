/*
 * Holds application-wide game settings as public fields on top of AppConstantsBase, with no logic
 * of its own: URLs, image paths, invitation texts, Facebook switches, special item ids, timeouts,
 * reward amounts, store categories and happiness thresholds. Each field keeps its Java default
 * (null, 0 or false) until something assigns it; AvatarBase, for example, copies avatarStepSize
 * once, in its constructor.
 */
package com.belratix.dolphin.model;

import com.belratix.base.AppConstantsBase;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;

public class AppGameConstants extends AppConstantsBase {

	public String buyUrl;
	public String buySuccessUrl;
	public String buyCancelUrl;
	public String invitationTextBody;
	public String invitationEmailSubject;
	public String invitationEmailBody;
	/**
	 * Fraction of a path segment an avatar covers per AvatarBase.step() call. With 0.25, a segment
	 * finishes in four steps. With 0, stepProgress never reaches 1, so a walking avatar stays at
	 * the start of its first segment.
	 */
	public float avatarStepSize;
	public int avatarStepFrequency;
	public String itemThumbnailImagePath;
	public String itemPreviewImagePath;
	public String itemCategoryImagePath;
	public String itemImagePath;
	public String colorButtonImagePath;
	public String appSpecificAppStoreUrlPrefix;
	public String appSpecificAppStoreUrlPostfix; 
	public String serverImagePathRoot;
	
	// Facebook specific constants
	public boolean isFacebookEnabled;
	public String fbApiKey;
	public String fbPermissions;
	public String fbConnectProxy;
	public boolean allowFacebookInvite;
	public boolean giftRecipientPreSelect;
	public boolean showFarmBorder;
	public String tutorialProfileId;
	public String questThumbnailImagePath;
	public StormHashMap uiImagePaths;
	
	public int maxFpSuggestion;
	
	// item constants
	public int fertilizeAllItemId;
	public int gatherAllAnimalsTreesItemId;
	public int gatherAllWateredBuildingItemId;
	public int fertilizerItemId;
	
	// shared constants
	public int storedItemTimeout;
	public int loginTimeout;
	public int changeEventSyncInterval;
	public int sellItemCostConfirmThreshold;
	
	public int masteryPointsForHarvestingItem;
	public int masteryPointsForPlantingItem;
	public int minimumLevelForItemMastery;
	
	public int cancelFactoryContractRefundPercentage;
	
	public int cashStoreCategory;
	public int cashStoreSubcategory;
	public int fpStoreCategory;
	public int fpStoreSubcategory;
	
	public int newbieLevel;
	public int newbieHelpTextDelayMultiplier; 
	
	public int tutorialItemId;
	
	public float zoomMinRatio;
	public int changeNameCost;
	
	public int waterActionExpBonus;
	public int waterActionKarmaBonus;
	public long waterActionCashBonus;
	
	public int waterHarvestKarmaBonus;
	public int waterHarvestExperienceBonus;
	public int waterHarvestCashBonus;
	
	/**
	 * Elements are untyped, so each reader must cast them.
	 */
	public ArrayList<Object> karmaRatingSchedule;
	public int saleEndTime;
	
	public float happinessVeryHappy;
	public float happinessHappy;
	public float happinessNeutral;
	public float happinessSad;
	
	public boolean isTutorialDisabled;
}
