package com.belratix.base;

/**
 * Constants every app has. Filled from server data by field name.
 */
public class AppConstantsBase {
	public String defaultImagePath;
}
