/*
 * Base class for DriveStar subclasses that refresh themselves on the game loop. A positive refresh
 * frequency registers a GameLoopTimerSelector with GameController that calls the subclass's
 * selfRefresh. Changing the frequency, clear and dealloc each unregister it.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.GameController;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

public abstract class SelfRefreshDriveStar extends DriveStar {
	
	private int refreshFrequency;
	private GameLoopTimerSelector timerSelector;
	private String timerName;

	protected SelfRefreshDriveStar(DriveModel item) {
		this(item, 0);
	}
	protected SelfRefreshDriveStar(DriveModel item, int frequency) {
		super(item);
		// The name is built from hashCode and is the key used to remove this star's selector from
		// GameController.
		this.timerName = "SRDS_" + String.valueOf(this.hashCode());
		this.refreshFrequency(frequency);
	}	
	public void clearTimerSelector() 
	{
		if(this.timerSelector != null)
		{
			GameController.instance().removeGameLoopTimerSelector(this.timerName);
			this.timerSelector = null;
		}
	}
	public void initTimerSelector() 
	{	
		if(this.timerSelector == null && this.refreshFrequency > 0)
		{
			double initialDelay = 1;
			// The update interval is the reciprocal of the frequency, so a frequency of 4 gives
			// 0.25 after an initial delay of 1; a frequency of 0 or less never registers a
			// selector.
			double updateFactor = 1.0 / this.refreshFrequency;
			
			this.timerSelector = new GameLoopTimerSelector(this.timerName, getTimerTask(), initialDelay, updateFactor, true);
			GameController.instance().addGameLoopTimerSelector(this.timerSelector, true);
		}
	}
	
	private Runnable getTimerTask(){
		return new Runnable(){
			public void run(){
				selfRefresh();
			}
		};
	}
	
	protected abstract void selfRefresh();
	
	public int refreshFrequency()
	{
		return refreshFrequency;
	}	
	/**
	 * Clears before setting, so a new frequency replaces the registered selector instead of adding
	 * a second one.
	 */
	public void refreshFrequency(int frequency)
	{
		this.clearTimerSelector();
		this.refreshFrequency = frequency;
		this.initTimerSelector();
	}

	public void clear()
	{
		super.clear();
		
		clearTimerSelector();
	}
	public void dealloc()
	{
		clearTimerSelector();
		
		super.dealloc();
	}
}
