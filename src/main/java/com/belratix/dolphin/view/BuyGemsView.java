/*
 * Presents the gem store as a dialog of package tiles. A purchase goes either through the
 * platform's in-app billing or, as a fallback, through a web page loaded in an embedded WebView.
 * The constructor inflates the layout, shows the sale countdown only while a sale is still
 * running, and builds the tiles; each tile's click goes to buyGems, which picks the purchase path.
 * For billing purchases this dialog is the StoreManager delegate, so the processing indicator
 * turned on in processTransaction is turned off by the response or cancel callbacks. Dismissing
 * stops the timer before closing.
 */
package com.belratix.dolphin.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class BuyGemsView extends DialogView implements StoreManager.Delegate
{
	/**
	 * Number of rows in each column of tiles; see the margin calculation in initGemViews.
	 */
	private static final int ITEMS_PER_COLUMN = 3;
    private BuyGemsItemView[] buyGemsViews;
    
    private RelativeLayout buyGemsLayout;
    private RelativeLayout webViewHolder;
    private TimerView timerView;
    	
    public BuyGemsView(Context context) 
    {
        super(context);
        
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.buy_gems_view, this, true);
        
        buyGemsLayout = (RelativeLayout)findViewById(R.id.buy_gems_layout);
        webViewHolder = (RelativeLayout)findViewById(R.id.webview_holder);
        timerView = (TimerView)findViewById(R.id.timer_view);
        
        // The web purchase area stays hidden until buyGems takes the web path.
        webViewHolder.setVisibility(View.GONE);

        // The layout may have no timer. A sale end time at or before now hides the timer instead
        // of starting a countdown.
        if(timerView!=null){
        	if(GameContext.instance().appConstants.saleEndTime>GameContext.instance().now())        	
        		timerView.setExpiredTime(GameContext.instance().appConstants.saleEndTime);
        	else
        		timerView.setVisibility(View.GONE);
        }
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
           public void onClick(View sender) {
               dismiss();
           }
        });
        
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) {
                dismiss();
            }
         });        
        
        initGemViews() ;
    }
    
    public void initGemViews()
    {
        // Products reported by the market are preferred. When billing is switched off in
        // AppConfig, or no products were loaded, a list is rebuilt from the point packages, whose
        // keys are point amounts and whose values are prices.
        ArrayList<ProductInfo> productInfos = GameContext.instance().androidMarketProductInfos;
        
        if (!AppConfig.ENABLE_IAP || productInfos == null || productInfos.isEmpty()) {  
            productInfos = new ArrayList<ProductInfo>();
            
            final StormHashMap packages = GameContext.instance().androidPointPackages;
            Object[] keys = packages.keySet().toArray();
            // Keys are sorted numerically, not as text, so "100" comes after "50"; a key that is
            // not an integer makes parseInt throw here.
            Arrays.sort(keys, new Comparator<Object>() {
                public int compare(Object o1, Object o2) {
                    return Integer.parseInt(o1.toString()) - Integer.parseInt(o2.toString());
                }
            });
            for (int i = 0; i < keys.length; ++i) {
               // Only points and price are set on these fallback products.
               ProductInfo info = new ProductInfo();
               info.points = Integer.parseInt(keys[i].toString());
               info.price = packages.getFloat(keys[i].toString());
               productInfos.add(info);
            }            
        }
        
        
        buyGemsViews = new BuyGemsItemView[productInfos.size()];
        
        // Sizes and margins are given in dp and converted to pixels with the screen density.
        float density = getResources().getDisplayMetrics().density;
        int idx = 0;
        for (ProductInfo info : productInfos) {
        	BuyGemsItemView buyGemsItemView = new BuyGemsItemView(getContext());
            buyGemsViews[idx] = buyGemsItemView;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(218*density), (int)(57*density));

            int xoff = 0, yoff = 0;
            
            // Indexes 0 to 2 go in the left column and every later index in the right column; the
            // row is the index modulo three. For index 4 at density 2: xoff 1, yoff 1, leftMargin
            // (245+10)×2 = 510 px, topMargin (70+80)×2 = 300 px.
            if(idx>=ITEMS_PER_COLUMN)
            	xoff = 1;
            
            yoff = idx % ITEMS_PER_COLUMN;
            
            lp.leftMargin = (int)(((xoff*245)+10)*density);
            lp.topMargin = (int)(((yoff*70)+80)*density);

            
            buyGemsLayout.addView(buyGemsItemView, lp);
            // setup runs after the tile is attached. The tile's listener wraps its buy button and
            // hands back the tile itself as the sender, hence the cast.
            buyGemsItemView.setup(info);
            buyGemsItemView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    buyGems((BuyGemsItemView)view);
                }
            });
            idx++;
        }
    }
    
    /**
     * Starts the purchase of the first tile whose product has exactly this many points; with no
     * match it does nothing. Relies on buyGemsViews having been built by the constructor.
     */
    public void buyGems(int pointAmount) 
    {
        for (int i = 0; i < buyGemsViews.length; ++i) {
            BuyGemsItemView itemView = buyGemsViews[i];
            if (pointAmount == itemView.getProductInfo().points) {
                buyGems(itemView);
                break;
            }
        }
    }
  
    public void buyGems(BuyGemsItemView itemView) 
    {
        // The web path is taken when the market gave no products or the store reports billing
        // unsupported. This is a different test from the AppConfig flag used when the tiles were
        // built.
        if (GameContext.instance().androidMarketProductInfos == null ||
        		GameContext.instance().androidMarketProductInfos.isEmpty() ||
                !StoreManager.instance().isIAPSupported()) {
            final GameContext gcontext = GameContext.instance();
            
            webViewHolder.setVisibility(View.VISIBLE);
            
            // Each web purchase adds a new WebView to the holder with JavaScript enabled. The user
            // id and the tile's point count are passed as query parameters of the configured buy
            // URL.
            WebView webView = new WebView(getContext());
            webViewHolder.addView(webView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.requestFocus();
            webView.loadUrl(gcontext.appConstants.buyUrl + "?u=" + gcontext.userInfo.id + "&pointAmount=" + itemView.getProductInfo().points);
            
            // Hides every tile so the page has the dialog area to itself.
            for (int i = 0; i < buyGemsViews.length; ++i)
                buyGemsViews[i].setVisibility(View.GONE);
            
            // Any finished page whose URL contains the configured success URL triggers StormApi's
            // forced data update.
            webView.setWebViewClient(new WebViewClient() {
               public void onPageFinished(WebView view, String url) {
                   if (url.indexOf(gcontext.appConstants.buySuccessUrl) != -1) { // Buy success
                       StormApi.instance().forceUpdateData();
                   }
               }
           });
        } else {
            String productId = itemView.getProductInfo().id;
            // Requests one unit of the product, with this dialog as the delegate; when buyItem
            // returns false, the processing indicator is turned off here.
            if (!StoreManager.instance().buyItem(productId, 1, this)) {
                ViewUtil.setProcessing(false);
            }
        }
    }

    // Implement Delegate
    public void processTransaction()
    {
        // Called when the store begins a transaction; shows the app-wide processing indicator
        // until a response or cancel callback turns it off.
        ViewUtil.setProcessing(true);
    }
    
    public void processTransactionResponse(StormHashMap result) {
        ViewUtil.setProcessing(false);
        // The result map is passed to the dialog manager for display. If the market screen is the
        // current activity, it is refreshed as well.
        DialogManager.instance().showDialog(getContext(), result);
		if(AppBase.instance().currentActivity() instanceof MarketActivity)
			((MarketActivity)(AppBase.instance().currentActivity())).refresh();
    }
    
    public void transactionCanceled(boolean userCanceled) {
        ViewUtil.setProcessing(false);
        // The failure message appears only when the cancel did not come from the user; a user's
        // cancel just clears the indicator.
        if (!userCanceled)
            MessageDialogView.getView(getContext(), "header_failure.png", "Purchase failed. Please try again.", null, null, null).show();
    }    
	@Override
	public void dismiss() {
		// The timer is optional in the layout, so it is stopped only when present, before the
		// dialog closes.
		if(timerView!=null)
			timerView.cleanup();
		super.dismiss();
	}    
}
