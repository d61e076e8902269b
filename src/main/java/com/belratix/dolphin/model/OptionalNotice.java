package com.belratix.dolphin.model;

/**
 * A news notice the player may open or leave. action is a DialogManager action.
 */
public class OptionalNotice {
	public String text;
	public String icon;
	public String headerImage;
	public String buttonImage;
	public String action;

	public OptionalNotice() {
	}
}
