/*
 * Displays one gem package as a tile with a buy button, switching between a plain layout and a
 * sale layout according to the product's discount. The constructor inflates the layout and caches
 * every label, so setup can only run after construction. setup fills the labels from a ProductInfo
 * and stores it, and getProductInfo later hands that same object back to whoever handles the
 * click. Clicks reach callers only through the buy button, with this tile passed as the clicked
 * view.
 */
package com.belratix.dolphin.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.ProductInfo;

public class BuyGemsItemView extends RelativeLayout {
    private TextView pointsLabel;
    private TextView priceLabel;
    private ImageButton buyButton;
    
    private TextView salePercentLabel;
    private TextView saleMessageLabel;
    private RelativeLayout saleView;
    private TextView gemsLabel;
    private TextView regularPriceLabel;
    private TextView salePriceLabel;
    
    /**
     * Product from the last setup call; null until setup runs, so getProductInfo returns null
     * before then.
     */
    private ProductInfo productInfo;
    
    public BuyGemsItemView(Context context) {
        super(context);
        
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.buy_gems_item_view, this, true);
        
        pointsLabel = (TextView)findViewById(R.id.points_label);
        priceLabel = (TextView)findViewById(R.id.price_label);
        buyButton = (ImageButton)findViewById(R.id.buy_gems_button);
        
        salePercentLabel = (TextView)findViewById(R.id.textView2);
        saleMessageLabel = (TextView)findViewById(R.id.TextView03);
        saleView = (RelativeLayout)findViewById(R.id.sale);
        gemsLabel = (TextView)findViewById(R.id.TextView02);
        regularPriceLabel = (TextView)findViewById(R.id.textView1);
        salePriceLabel = (TextView)findViewById(R.id.TextView01);
    }

    /**
     * A nonzero discount selects the sale layout: the plain points and price labels are hidden,
     * and the percent badge, struck-through regular price, sale price and gem count are shown. For
     * example, discount 20, normalPrice 4.99, price 3.99 and points 100 show "20%", a crossed-out
     * "$4.99", "$3.99" and "100 Gems". Each branch sets the visibility of both label sets, so a
     * second setup call on the same tile hides whichever set the previous call showed.
     */
    public void setup(ProductInfo pInfo){
        buyButton.setImageResource(R.drawable.offers_gems_standard);
    	if (pInfo.discount!=0) {//isOnSale
    		buyButton.setImageResource(R.drawable.offers_gems_standard_on_sale);
    		pointsLabel.setVisibility(INVISIBLE);
    		priceLabel.setVisibility(INVISIBLE);

    		salePercentLabel.setVisibility(VISIBLE);
    		salePercentLabel.setText(pInfo.discount+"%");

    		saleMessageLabel.setVisibility(VISIBLE);
    		saleView.setVisibility(VISIBLE);
    		
    		regularPriceLabel.setVisibility(VISIBLE);
    		regularPriceLabel.setText("$"+pInfo.normalPrice);
    		regularPriceLabel.setPaintFlags(salePriceLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
    		salePriceLabel.setVisibility(VISIBLE);
    		salePriceLabel.setText("$"+pInfo.price);
    		gemsLabel.setVisibility(VISIBLE);
    		gemsLabel.setText(pInfo.points+" Gems");
    	}else {
    		buyButton.setImageResource(R.drawable.offers_gems_standard);
    		pointsLabel.setVisibility(VISIBLE);
    		pointsLabel.setText(pInfo.points+" Gems");
    		priceLabel.setVisibility(VISIBLE);
    		priceLabel.setText("$"+pInfo.price);
    		salePercentLabel.setVisibility(INVISIBLE);
    		saleMessageLabel.setVisibility(INVISIBLE);
    		saleView.setVisibility(INVISIBLE);
    		
    		salePriceLabel.setVisibility(INVISIBLE);
    		regularPriceLabel.setVisibility(INVISIBLE);
    		gemsLabel.setVisibility(INVISIBLE);
    	}
        productInfo = pInfo;
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }
    
    /**
     * Overrides the view's own click handling so that only the buy button is clickable. The
     * wrapper replaces the sender with this tile, which lets the listener cast it to
     * BuyGemsItemView and read its product.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Copied into a final local so the anonymous listener can capture it.
        final OnClickListener l = listener;
        buyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                l.onClick(BuyGemsItemView.this);
            }
        });
    }

}
