/*
 * Fills one buyable market tile from an Item and routes taps on it into a purchase. After the base
 * class binds the thumbnail and name, setup does several things in turn. It enables or dims the
 * button through the tutorial filter and turns the maturity value into a seconds, minutes, hours
 * or days figure. It picks a gem or coin price and shows or hides the experience, income,
 * population or happiness, neighbor-requirement and limited-time widgets. Every widget is
 * null-checked, so a layout without one of them skips that part. A tap checks favor balance, cash
 * and level in that order, then hands the item to MarketActivity according to its reward type or
 * width.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.utilities.DialogManager;

public class MarketItemView extends MarketItemViewBase
{
	protected TextView harvestTime; 
	protected TextView harvestTimeLabel;
	protected ImageView harvestTimeClock;
	protected TextView experienceLabel;
	protected TextView extraInfoLabel;
	protected TextView costLabel;
	protected TextView incomeLabel;
	protected ImageView costImage;	
	protected TextView timeLeftLabel;
	protected ImageView limitedTimeOverlay;	
	protected TextView populationLabel;
	protected ImageView populationImageView;
	protected TextView happinessLabel;
	protected ImageView happinessImageView;
	
	/**
	 * These flags gate whole blocks of setup; this class sets only hasHarvest and hasTimeLeft to
	 * true. The population and happiness views are never looked up in this constructor, so they
	 * stay null unless a subclass assigns them.
	 */
	protected boolean isGift = false;
	protected boolean hasHarvest = false;
	protected boolean hasTimeLeft = false;
	protected boolean hasPopulation = false;
	protected boolean hasHappiness = false;
	
	public MarketItemView(Context context) {
		super(context);
		// The base constructor has already inflated getLayout() into this view, so these lookups
		// find its children; an id missing from the layout leaves its field null.
		this.harvestTime = (TextView) this.findViewById(R.id.harvest_time);
		this.harvestTimeLabel = (TextView) this.findViewById(R.id.harvest_time_label);
		this.harvestTimeClock = (ImageView) this.findViewById(R.id.timer_image);
		this.experienceLabel = (TextView) this.findViewById(R.id.experience_label);
		this.extraInfoLabel = (TextView) this.findViewById(R.id.extra_info_label);
		this.costLabel = (TextView) this.findViewById(R.id.cost_label);
		this.incomeLabel = (TextView) this.findViewById(R.id.income_label);
		this.costImage = (ImageView) this.findViewById(R.id.cost_image);	
		this.timeLeftLabel = (TextView) this.findViewById(R.id.time_left_label);
		this.limitedTimeOverlay = (ImageView) this.findViewById(R.id.limited_time_overlay);
		this.hasHarvest = true;
		this.hasTimeLeft = true;
	}
	
	protected int getLayout()
	{
		return R.layout.market_item_view;
	}

	protected float getLeftPadding() {
		return 12.0f;
	}

	@Override
	public void setup(Object itemOrId) {
		// The base setup stores the argument as item only if it is an Item and otherwise sets item
		// to null, in which case nothing below runs.
		super.setup(itemOrId);
		if (item != null)
		{
			this.adaptButtonEnabledState();
			if (incomeLabel != null)
			{
				// Later in this method this text is replaced with the mastery-scaled income, or
				// the label is hidden when income is 0 or less.
				incomeLabel.setText(String.format("+%s Coins", StringUtil.stringWithAmount(item.income)));
			}
			if (hasHarvest)
			{
				if (item.maturity > 0)
				{
					if (harvestTime != null) {
						harvestTime.setVisibility(View.VISIBLE);
					}
					
					if (harvestTimeClock != null) {
						harvestTimeClock.setVisibility(View.VISIBLE);
					}
					
					if (harvestTimeLabel != null) {
						harvestTimeLabel.setVisibility(View.VISIBLE);
					}
					
					// Values under 60 are shown as they are with "Secs". Under 3600 they are
					// rounded up to whole minutes, so 90 becomes ceil(1.5) = 2 "Mins".
					if (item.maturity < 60) {
						if (harvestTime != null) {
							harvestTime.setText(String.format("%d", item.maturity));
						}
						if (harvestTimeLabel != null) {
							harvestTimeLabel.setText("Secs");
						}
					}
					else if (item.maturity < 3600) {
						if (harvestTime != null) {
							harvestTime.setText(String.format("%d", (int)Math.ceil(item.maturity / 60.0f)));
						}
						if (harvestTimeLabel != null) {
							harvestTimeLabel.setText("Mins");
						}
					}
					else {
						// Rounded up to whole hours. For example, 86400 gives 24, which falls in
						// the first window below and shows "1 Day", while 36000 gives 10 and shows
						// "10 Hrs".
						int harvestTimeHours = (int)Math.ceil(item.maturity / 3600.0f);

						// Each window spans two hours either side of 24, 48, 72 or 96 and shows
						// whole days. A value such as 27 hours falls outside every window and is
						// shown as "27 Hrs".
						if (harvestTimeHours >= 22 && harvestTimeHours <= 26) {
							if (harvestTime != null) {
								harvestTime.setText("1");
							}
							if (harvestTimeLabel != null) {
								harvestTimeLabel.setText("Day");
							}
							
						}
						else if (harvestTimeHours >= 46 && harvestTimeHours <= 50) {
							if (harvestTime != null) {
								harvestTime.setText("2");
							}
							if (harvestTimeLabel != null) {
								harvestTimeLabel.setText("Days");
							}
						}
						else if (harvestTimeHours >= 70 && harvestTimeHours <= 74) {
							if (harvestTime != null) {
								harvestTime.setText("3");
							}
							if (harvestTimeLabel != null) {
								harvestTimeLabel.setText("Days");
							}
						}
						else if (harvestTimeHours >= 94 && harvestTimeHours <= 98) {
							if (harvestTime != null) {
								harvestTime.setText("4");
							}
							if (harvestTimeLabel != null) {
								harvestTimeLabel.setText("Days");
							}
						}
						else {
							if (harvestTime != null) {
								harvestTime.setText(String.format("%d", harvestTimeHours));
							}
							if (harvestTimeLabel != null) {
								harvestTimeLabel.setText("Hrs");
							}
						}
					}
					if (harvestTimeClock != null) {
						harvestTimeClock.setImageResource(R.drawable.thumbnail_timer);
					}
				}
				else {
					// A maturity of 0 or less hides the timer with INVISIBLE, which keeps its
					// space in the layout, unlike GONE.
					if (harvestTime != null) {
						harvestTime.setVisibility(View.INVISIBLE);
						}
					if (harvestTimeClock != null) {
						harvestTimeClock.setVisibility(View.INVISIBLE);
					}
					if (harvestTimeLabel != null) {
						harvestTimeLabel.setVisibility(View.INVISIBLE);
					}
				}
			}
			
			// A positive favorCost wins: the tile then shows the gem icon and favorCost, and
			// item.cost is not shown at all.
			if (item.favorCost > 0)
			{
				if (costImage != null) {
					costImage.setImageResource(R.drawable.gem_xsmall);
				}
				if (costLabel != null) {
					costLabel.setText(StringUtil.stringWithAmount(item.favorCost));
				}
			}
			else 
			{
				if (costImage != null) {
					costImage.setImageResource(R.drawable.coins_xsmall);
				}
				if (costLabel != null) {
					costLabel.setText(StringUtil.stringWithAmount(item.cost));
				}
			}

			if (item.experience > 0)
			{
				if (experienceLabel != null) {
					experienceLabel.setVisibility(View.VISIBLE);
					experienceLabel.setText(String.format("+%d XP", item.experience));
				}	
			}
			else if (experienceLabel != null) {
				experienceLabel.setVisibility(View.GONE);
			}

			if (item.income > 0)
			{
				if (incomeLabel != null) {
					incomeLabel.setVisibility(View.VISIBLE);
					// The shown income is multiplied by the mastery multiplier for this item id,
					// and the cast to long truncates. For example, a multiplier of 1.5 on an
					// income of 25 shows "+37 Coins".
					incomeLabel.setText(String.format("+%s Coins", 
							StringUtil.stringWithAmount((long)(UserItemMastery.incomeMultiplier(item.id) * item.income))));
				}
			}
			else if (incomeLabel != null) {
				incomeLabel.setVisibility(View.GONE);
			}
			
			
			// All four stat widgets are hidden first, so a view that is set up again for another
			// item does not keep the previous item's stat.
			if (populationLabel != null) {
				populationLabel.setVisibility(View.INVISIBLE);
			}
			if (populationImageView != null) {
				populationImageView.setVisibility(View.INVISIBLE);
			}
			if (happinessLabel != null) {
				happinessLabel.setVisibility(View.INVISIBLE);
			}
			if (happinessImageView != null) {
				happinessImageView.setVisibility(View.INVISIBLE);
			}
			
			
			// Population takes precedence: happiness is shown only when population is 0 or less,
			// and when both are 0 or less neither is shown.
			if (item.population > 0)
			{
				if (populationLabel != null) {
					populationLabel.setText(StringUtil.stringWithAmount(item.population));
				}
				if (populationLabel != null) {
					populationLabel.setVisibility(View.VISIBLE);
				}
				if (populationImageView != null) {
					populationImageView.setVisibility(View.VISIBLE);
				}
			}
			else if (item.happiness > 0){
				if (happinessLabel != null) {
					happinessLabel.setText(StringUtil.stringWithAmount(item.happiness));
				}
				if (happinessLabel != null) {
					happinessLabel.setVisibility(View.VISIBLE);
				}
				if (happinessImageView != null) {
					happinessImageView.setVisibility(View.VISIBLE);
				}
			}
							
			if (extraInfoLabel != null)
			{
				if (item.minGroupSize > 1)
				{
					if (extraInfoLabel != null) {
						extraInfoLabel.setVisibility(View.VISIBLE);
					}
					// The label shows minGroupSize minus one. A size of 2 gives "1 neighbor
					// required" and a size of 4 gives "3 neighbors required"; a size of 1 or less
					// hides the label.
					int neighborsRequired = item.minGroupSize - 1;
					if (extraInfoLabel != null) {
					extraInfoLabel.setText(
							neighborsRequired + 
							(neighborsRequired > 1 ? " neighbors" : " neighbor") 
							+ " required");
					}								
				}
				else
				{
					if (extraInfoLabel != null) {
						extraInfoLabel.setVisibility(View.GONE);
					}
				}
			}
			
			if (hasTimeLeft)
			{
				if (item.expiryTime > 0)
				{
					// limited time item
					if (limitedTimeOverlay != null) {
						limitedTimeOverlay.setVisibility(View.VISIBLE);
					}
					
					if (timeLeftLabel != null) {
						// The time-left text is read once here and is not updated later by this
						// view.
						timeLeftLabel.setText(item.getTimeLeft());
						timeLeftLabel.setVisibility(View.VISIBLE);
					}							
				}
				else
				{
					if (limitedTimeOverlay != null) {
						limitedTimeOverlay.setVisibility(View.GONE);
					}
					
					if (timeLeftLabel != null) {
						timeLeftLabel.setVisibility(View.GONE);
					}							
				}
			}
		}
	}
	
	@Override
	protected void itemButtonClicked(View sender) 
	{
		// The checks run in order and only the first failure acts. Not enough favor shows a
		// dialog, and then cash is compared against item.cost even for items priced in favor. An
		// item above the user's level that is not unlocked does nothing beyond a debug log.
		if (item.favorCost > GameContext.instance().userInfo.favorAmount) 
		{
			DialogManager.instance().showDialog(this.getContext(), "dialogInsufficientFP");
		} 
		else if (this.item.cost > GameContext.instance().userInfo.cash) 
		{
			DialogManager.instance().showInsufficientCashDialog(this.getContext(), item.id);
		} 
		else if (item.minLevel > GameContext.instance().userInfo.getLevel() && !item.isUnlocked())
		{
			// don't allow buying of item that is too high level
			Log.d("Storm8", "Should be unreachable");
		} 
		else 
		{
			// Purchases are dispatched by reward type: fertilizer, fertilize-all, gather helper
			// and crate each have their own path. Any other item of width 0 is bought directly,
			// and wider items go to itemSelected.
			if (this.item.rewardType == Item.ITEM_REWARD_TYPE_FERTILIZER)
			{
				MarketActivity.fertilizerSelected();
			}
			else if (this.item.rewardType == Item.ITEM_REWARD_TYPE_FERTILIZE_ALL)
			{
				MarketActivity.fertilizeAll();
			}						
			else if (this.item.rewardType == Item.ITEM_REWARD_TYPE_GATHER_HELPER)
			{
				// The gather helper whose id matches the app constant triggers the gather-all
				// action, while other gather helpers are passed on as a selection.
				if (item.id == GameContext.instance().appConstants.gatherAllAnimalsTreesItemId)
				{
					// The tap is silently ignored when the current activity is not a
					// MarketActivity; this holds for every instance-method path here.
					if (AppBase.instance().currentActivity() instanceof MarketActivity) {
						((MarketActivity) AppBase.instance().currentActivity()).gatherAllAnimalsTrees();
					}
				}
				else
				{
					if (AppBase.instance().currentActivity() instanceof MarketActivity) {
						((MarketActivity) AppBase.instance().currentActivity()).itemSelected(item.id);
					}
				}
			}		
			else if (this.item.rewardType == Item.ITEM_REWARD_TYPE_CRATE)
			{
				MarketActivity.buyCrate(this.item.id);
			}
			else if (this.item.width == 0)
			{
				MarketActivity.buyItem(this.item.id);
			}
			else 
			{
				if (AppBase.instance().currentActivity() instanceof MarketActivity){
					((MarketActivity) AppBase.instance().currentActivity()).itemSelected(item.id);
				}
			}
		}
	}
	
	/**
	 * Requires a non-null item, since item.id is read directly. Allowed items get full opacity
	 * (255), and blocked ones are disabled and drawn at half opacity (128).
	 */
	public void adaptButtonEnabledState() {
		if (TutorialParser.getInstance().categoryAllowed(this.item.id)) {			
			this.itemButton.setEnabled(true);
			this.itemButton.setAlpha(255);
		}
		else {
			this.itemButton.setEnabled(false);
			this.itemButton.setAlpha(128);
		}
	}
}
