/*
 * Defines the numeric codes for game modes and game actions, and turns either kind of code back
 * into its constant name by reflection. Mode and action codes are separate numbering schemes, so
 * callers map between them rather than reuse one as the other.
 */
package com.belratix.dolphin.controllers.helpers;

import java.lang.reflect.Field;

public class GameMode {
	public static final int GameModeNone = 0;
	public static final int GameModeShowMarket = 1;
	public static final int GameModeMarket = 2;
	public static final int GameModeHarvest = 3;
	public static final int GameModeShowActions = 4;
	public static final int GameModePrepare = 5;
	public static final int GameModePutInWorld = 6;
	public static final int GameModeClear = 7;
	public static final int GameModeSell = 8;
	public static final int GameModeStorage = 9;
	public static final int GameModeMove = 10;
	public static final int GameModeFertilize = 11;
	public static final int GameModeWater = 12;

	/// Action codes
	public static final int GameActionNone = 0;
	public static final int GameActionShowMarket = 1; 
	public static final int GameActionMarket = 2;
	public static final int GameActionHarvest = 3; 
	public static final int GameActionShowActions = 4;
	/**
	 * StartContract takes action code 5, so from Prepare onward each action code is one above the
	 * mode with the same name, such as PutInWorld, which is mode 6 but action 7.
	 */
	public static final int GameActionStartContract = 5; 
	public static final int GameActionPrepare = 6;
	public static final int GameActionPutInWorld = 7;
	public static final int GameActionClear = 8;
	public static final int GameActionSell = 9; 
	public static final int GameActionStorage = 10;
	public static final int GameActionFertilize = 11;
	public static final int GameActionWater = 12;
	
	public static String modeToString(int mode){
		try{
			Field[] fields = GameMode.class.getFields();
			for(int i=0,count=fields.length;i<count;i++){
				Field f = fields[i];
				// The name prefix keeps GameModeNone and GameActionNone apart, though both are 0.
				// For example, modeToString(7) gives "GameModeClear", and an unknown 99 gives
				// "99".
				if(f.getName().startsWith("GameMode") &&  f.getInt(null) == mode){
					return f.getName();
				}
			}
		}catch(Exception e){
			// do nothing, just let it go
		}
		return String.valueOf(mode);
	}
	
	public static String actionToString(int action){
		try{
			Field[] fields = GameMode.class.getFields();
			for(int i=0,count=fields.length;i<count;i++){
				Field f = fields[i];
				// For example, actionToString(8) gives "GameActionClear", while mode 8 is Sell.
				if(f.getName().startsWith("GameAction") &&  f.getInt(null) == action){
					return f.getName();
				}
			}
		}catch(Exception e){
			// do nothing, just let it go
		}

		return String.valueOf(action);
	}
}
