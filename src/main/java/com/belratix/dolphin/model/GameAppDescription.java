/*
 * Plain field holder describing an app's name, icon, launch URL and install state.
 */
package com.belratix.dolphin.model;

public class GameAppDescription {
	public String appleId;
	public String iconImagePath;
	public String name;
	public String appLaunchUrl;
	public boolean installed;
}
