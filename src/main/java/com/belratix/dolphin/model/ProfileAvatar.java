/*
 * Names the JSON keys for a profile avatar: gender, four accessory slots, the body with three
 * clothing pieces, and the eyes, hair and mouth. It holds only these string constants and no
 * state.
 */
package com.belratix.dolphin.model;

public class ProfileAvatar {

	public static final String AVATAR_JSON_GENDER = "gender";
	
	public static final String AVATAR_JSON_LEFT_ACCESSORY = "leftAccessory";
	public static final String AVATAR_JSON_RIGHT_ACCESSORY = "rightAccessory";
	public static final String AVATAR_JSON_FACE_ACCESSORY = "faceAccessory";
	public static final String AVATAR_JSON_UPPER_ACCESSORY = "upperAccessory";	

	public static final String AVATAR_JSON_BODY = "body";
	public static final String AVATAR_JSON_TOP = "top";
	public static final String AVATAR_JSON_BOTTOM = "bottom";
	public static final String AVATAR_JSON_SHOES = "shoes";

	public static final String AVATAR_JSON_EYES = "eyes";
	public static final String AVATAR_JSON_HAIR = "hair";
	public static final String AVATAR_JSON_MOUTH = "mouth";
}
