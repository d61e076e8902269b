package com.belratix.dolphin.controllers.helpers;

/**
 * A task the game loop runs on the UI thread: first after initialDelay seconds, then every
 * period seconds. A period of 0 (or repeats false) runs it once; it then marks itself invalid and
 * the game loop drops it.
 */
public class GameLoopTimerSelector {
	public String name;
	public boolean isValid = true;

	private Runnable task;
	private double period;
	private boolean repeats;
	private long nextFireTime;

	public static GameLoopTimerSelector timerSelector(String name, Runnable task, double initialDelay, double period, boolean repeats) {
		return new GameLoopTimerSelector(name, task, initialDelay, period, repeats);
	}

	public GameLoopTimerSelector(String name, Runnable task, double initialDelay, double period, boolean repeats) {
		this.name = name;
		this.task = task;
		this.period = period;
		this.repeats = repeats;
		this.nextFireTime = System.currentTimeMillis() + (long)(initialDelay * 1000);
	}

	/**
	 * Runs the task now and schedules the next run from now.
	 */
	public void fire() {
		if (!repeats || period <= 0)
			isValid = false;
		else
			nextFireTime = System.currentTimeMillis() + (long)(period * 1000);
		task.run();
	}

	public void fireIfReady() {
		if (isValid && System.currentTimeMillis() >= nextFireTime)
			fire();
	}
}
