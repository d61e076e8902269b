/*
 * Turns server-supplied dialog descriptions and action strings into on-screen dialogs and game
 * operations. A single lazily created instance holds a registry that maps a class-name key to a
 * dialog view class, and getView uses that registry to build a view by reflection from a
 * dictionary's "dialogType". The showDialog overloads choose a concrete view in one of two ways:
 * from an inline message dictionary, or from a named entry in the app resources.
 * showInsufficientCashDialog builds a gems-for-coins offer whose action string uses the buyCash
 * prefix that handleAction recognises.
 */
package com.belratix.dolphin.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.CrateResultView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.RedeemDialogView;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DialogManager 
{
	/**
	 * Keyed by the part of the class name after the last dot. A later registration under the same
	 * key replaces the earlier class.
	 */
	private HashMap<String, Class<? extends DialogView>> registeredClasses;
	
	private DialogManager()
	{
		registeredClasses=new HashMap<String, Class<? extends DialogView>>();
	}
	
	private static DialogManager instance=null;
	/**
	 * Creates the singleton on first use. registerClass also goes through here, so registering
	 * before any other call works.
	 */
	public static DialogManager instance()
	{
		if(instance==null)
			instance=new DialogManager();
		return instance;
	}
	public static void registerClass(Class<? extends DialogView> dialogClass)
	{
		// registered under the simple class name
		String[] components=dialogClass.getName().split("\\.");
		Log.d("Storm8","register dialog " + components[components.length-1]);
		instance().registeredClasses.put(components[components.length-1], dialogClass);
	}
	public Class<? extends DialogView> getClassForKey(String key)
	{
		// Returns null for an unregistered key, and getView treats that as no dialog.
		return registeredClasses.get(key);
	}
	public DialogView getView(Context context, StormHashMap dict)
	{
		DialogView view=null;
		Class<? extends DialogView> dialogClass=getClassForKey(dict.getString("dialogType"));
		if(dialogClass!=null)
		{
			Constructor<? extends DialogView> constructor;
			try 
			{
				// The class needs a public constructor that takes only a Context. A class without
				// one ends in the catch below, and getView returns null.
				constructor = dialogClass.getConstructor(Context.class);
				if(constructor!=null)
				{
					view=constructor.newInstance(context);
					// init receives the whole dictionary, so the view reads its own fields from
					// the same map that chose its class.
					view.init(dict);
				}
			} 
			catch (Exception e) 
			{
				//swallow error(but report this).
				view=null;
				Log.d("Storm8","creating dialog \"" + dict.getString("dialogType") + "\" error.");
			}
		}
		return view;
	}
	/**
	 * Dispatches on the action string's prefix and strips the prefix to get the argument, so
	 * "StormApi:buyItem:42" buys item 42. It returns true whatever the branch, including an action
	 * that matches no prefix.
	 */
	public boolean handleAction(Context context, String action)
	{
		if (action.startsWith("navigateToViewController:")) 
		{
			// 25 is the length of the navigateToViewController: prefix, so what remains is the
			// page name.
			String viewController = action.substring(25);
			AppBase.jumpToPage(viewController,R.anim.slide_out_from_right,R.anim.slide_left,AppBase.menuSlideOutSound);
		} else if (action.startsWith("StormApi:buyItem:")) 
		{
			String itemIdString = action.substring(17);
			// A non-numeric id throws NumberFormatException out of this method. An id of 0 is
			// ignored.
			int itemId = Integer.valueOf(itemIdString);
			if (itemId != 0) {
				MarketActivity.buyItem(itemId);
			}
		} 
		else if (action.startsWith("StormApi:buyCrate:")) 
		{
			// 18 strips the buyCrate prefix, which is one character longer than the buyItem
			// prefix.
			String itemIdString = action.substring(18);
			int itemId = Integer.valueOf(itemIdString);
			if (itemId != 0) {
				MarketActivity.buyCrate(itemId);
			}
		} 
		else if (action.startsWith("StormApi:buyCash:"))
		{
			// The suffix is the number of gems to spend on coins.
			int favorAmount = Integer.valueOf(action.substring(17));
			// A gem count of zero is skipped, and a zero-bundle insufficient-cash offer produces
			// exactly that. The processing indicator is switched on before the request, and the
			// response goes to the market's buy-item handler.
			if (favorAmount != 0) {
				ViewUtil.setProcessing(true);
				StormApi.instance().buyCash(favorAmount, new StormApiRequestDelegate() {
					public void apiCalledWithResult(StormHashMap dict) {
						MarketActivity.receiveBuyItemResponse(dict);
					}
				});
			}
		}
		else if (action.startsWith("showOffers")) 
		{
			// go to the FP store
			MarketActivity.goToFPStore(null);
		}
		else if (action.startsWith("goToUrl:"))
		{
			// 8 strips goToUrl:. Any failure to start a viewer, such as no activity handling the
			// URI, is logged and ignored.
			String url = action.substring(8);
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(intent);
			}
			catch (Exception e)
			{
				//swallow error
				Log.d("Storm8","loading URL=" + url +" error",e);
			}               
		}
		return true;
	}
	/**
	 * Looks up the key in the app resources and shows that entry's dialogMessageDictionary.
	 * Returns false for a null or empty key, missing resources, a missing entry or an empty
	 * message dictionary, and true once a dialog is shown.
	 */
	public boolean showDialog(Context context,String dialogMessageResourceKey)
	{
		boolean result=true;
		if( (dialogMessageResourceKey==null) || (dialogMessageResourceKey.length() == 0) )
		{
			result=false;
		}
		else
		{
			StormHashMap appResources = GameContext.instance().appResources;
			if ( appResources == null )
			{
				result=false; //should assert this.
			}
			else
			{
				StormHashMap dialogDictionary = appResources.getDictionary(dialogMessageResourceKey);
				if (dialogDictionary == null)
				{
					result =false; // should assert this.
				}
				else
				{
					StormHashMap messageDictionary = dialogDictionary.getDictionary("dialogMessageDictionary");
					if (( messageDictionary == null) || (messageDictionary.isEmpty()))
					{
						// should assert this.
						result=false;
					}
					else
					{
						// This key always uses the plain message view, whatever its dialogType
						// says.
						if(dialogMessageResourceKey.equals("dialogInsufficientNeighbors"))
						{
							MessageDialogView.getView(context, messageDictionary).show();
						}
						else if (messageDictionary.getString("dialogType").equals("RedeemDialogView"))
						{
							RedeemDialogView.getView(context, messageDictionary).show();
						}
						else
						{

							MessageDialogView.getView(context, messageDictionary).show();
						}
					}
				}
			}
		}
		return result;
	}
	/**
	 * An inline dialogMessageDictionary is shown directly with the delegate. Otherwise the map's
	 * dialogMessageResourceKey goes to the key-based overload, which takes no delegate, so the
	 * delegate is not used on that path.
	 */
	public boolean showDialog(Context context,StormHashMap dic,DialogView.Delegate delegate)
	{
		boolean result=true;
		if(dic==null)
		{
			result=false; // should assert this.
		}
		else
		{
			StormHashMap dialogDictionary = dic.getDictionary("dialogMessageDictionary");
			if (dialogDictionary != null)
			{
				if (dialogDictionary.getString("dialogType").equals("RedeemDialogView"))
				{
					RedeemDialogView view =RedeemDialogView.getView(context, dialogDictionary);

					view.show(delegate);
				}
				else if (dialogDictionary.getString("dialogType").equals("CrateResultView"))
				{
					CrateResultView view = CrateResultView.getView(context, dialogDictionary);
					view.show(delegate);
				}
				else
				{
					MessageDialogView.getView(context, dialogDictionary).show(delegate);
				}
			}
			else
			{
				result=showDialog(context, dic.getString("dialogMessageResourceKey"));
			}
		}
		return result;
	}
	public boolean showDialog(Context context,StormHashMap dic)
	{
		return showDialog(context,dic,null);
	}
	/**
	 * Offers enough gem bundles to cover the coins the item still needs, capped at maxFpSuggestion
	 * gems, and shows the offer in a redeem dialog. Returns false if the resource entry, its
	 * message dictionary, the item, or a positive bundle setting is missing.
	 */
	public boolean showInsufficientCashDialog(Context context,int itemId)
	{
		boolean result=true;
		StormHashMap appResources = GameContext.instance().appResources;
		StormHashMap dialogDictionary = appResources.getDictionary("dialogInsufficientCash");
		if(dialogDictionary==null)
		{
			result=false;// should assert this.
		}
		else
		{
	        	StormHashMap messageDictionary = dialogDictionary.getDictionary("dialogMessageDictionary");
	        	if (messageDictionary == null)
	        	{
	            		result=false;// should assert this.
		}
		else
		{
	        // The offer fields below are written into this copy, not into the messageDictionary
	        // held in appResources.
	        StormHashMap mutableDict = (StormHashMap)messageDictionary.clone();
	        
	        Item item=Item.loadById(itemId);
	        if(item==null)
	        {
	        	return false;
	        }
	        int total = (int) item.cost;
            int delta = (int) total - (int) GameContext.instance().userInfo.cash;
            
            int cashPerFavorsBundle = messageDictionary.getInt("cashPerFavorsBundle");            
            if (cashPerFavorsBundle <= 0)
            {
            	//shall assert this.
            	result=false;
            }
            else
            {
            	// Ceiling division for a positive shortfall: cost 1500, cash 200 and 500 coins per
            	// bundle give 1299/500+1 = 3 bundles. A shortfall of 0 still gives 1 bundle. A
            	// shortfall of -600 gives -601/500+1 = 0 bundles, which leads to a buyCash:0
            	// action that handleAction ignores.
            	int favorsBundleNumber = ((int) delta-1) / cashPerFavorsBundle + 1;            	
            	int favoursPerBundle = messageDictionary.getInt("favorsPerBundle");            	
            	if(favoursPerBundle<=0) 
            	{
            		//shall assert this.
            		result=false;
            	}
            	else
            	{
            		int totalFavors = favorsBundleNumber * (int) favoursPerBundle;           
		            if (totalFavors > (int) GameContext.instance().appConstants.maxFpSuggestion)
		            {
		                totalFavors = (int) GameContext.instance().appConstants.maxFpSuggestion;
		                // The cap is rounded down to whole bundles: with 10 gems per bundle and a
		                // cap of 25, the bundle count becomes 2 and the gem count 20.
		                favorsBundleNumber = (totalFavors / (int) favoursPerBundle);
		                totalFavors = favorsBundleNumber * (int) favoursPerBundle;
		            }
		            
		            // The title shows the coins the chosen bundles buy, which after the cap can be
		            // less than the shortfall.
		            int discount = cashPerFavorsBundle * favorsBundleNumber;
		            
		            String numbers_with_commas = StringUtil.stringWithAmount(discount);
		            String format = "%s Coins";
		            mutableDict.put("offerTitle", String.format(format, numbers_with_commas));
		            
		            format = "%s %s";
		            String sumstr = StringUtil.stringWithAmount(totalFavors);
		            mutableDict.put("offerDescription", String.format(format, sumstr, "Gems"));
		            
		            format = "StormApi:buyCash:%d";
		            // handleAction's buyCash branch parses this number back as the gem count.
		            mutableDict.put("action", String.format(format, (int) totalFavors)); 
		            
		            RedeemDialogView.getView(context, mutableDict).show();
            	}            	            
            }
		}
		}
		return result;
	}
}
