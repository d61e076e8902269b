/*
 * Shows a floating stack of up to five amount-and-icon rows over the scene, then animates it and
 * hides it. Callers clear and fill the rows either through setupAnimatedLabel or through
 * initialize followed by the setCoins-style setters. They then call playAnimation, which positions
 * the view from the stored center and the number of filled rows. The view starts hidden and hides
 * itself again when the animation ends.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

public class AnimatedLabelView extends FrameLayout  {

	// Remember to make sure this component is higher in the
	// layout stack than other sibling components
	private List<TextView> itemLabels;
	private List<ImageView> itemIcons;
	/**
	 * Index of the next free row, which equals the number of rows filled since initialize.
	 */
	private int position;

	/**
	 * These sizes are in density-independent units and are multiplied by the screen density in
	 * playAnimation.
	 */
	private final int ROW_WIDTH = 125;
	private final int ROW_HEIGHT = 28;
	private final int TOP_SPACING = 80;
	private final int ROW_SPACING = 7;
	private int centerX;
	private int centerY;

	public AnimatedLabelView(Context context) {
		super(context);
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.animated_label_view, this, true);
		centerX = 0;
		centerY = 0;

		itemLabels = new ArrayList<TextView>();
		itemIcons = new ArrayList<ImageView>();

		itemLabels.add((TextView) findViewById(R.id.item_label1));
		itemLabels.add((TextView) findViewById(R.id.item_label2));
		itemLabels.add((TextView) findViewById(R.id.item_label3));
		itemLabels.add((TextView) findViewById(R.id.item_label4));
		itemLabels.add((TextView) findViewById(R.id.item_label5));

		itemIcons.add((ImageView) findViewById(R.id.item_icon1));
		itemIcons.add((ImageView) findViewById(R.id.item_icon2));
		itemIcons.add((ImageView) findViewById(R.id.item_icon3));
		itemIcons.add((ImageView) findViewById(R.id.item_icon4));
		itemIcons.add((ImageView) findViewById(R.id.item_icon5));

		setVisibility(View.GONE);
	}
	
	/**
	 * The caller's Vertex is changed in place before being projected to screen coordinates.
	 */
	public void setupAnimatedLabel(List<Long> info, Vertex position) {
		// Snap to the grid and shift back by a quarter tile before projecting to the screen
		position.snapToGrid();
		position.x -= 0.25;
		position.z -= 0.25;
		CGPoint labelPosition = DriveEngine.currentScene.screenCoordinatesForVertex(position);
		setupAnimatedLabel(info, labelPosition);
	}
	
	/**
	 * info holds (amount, icon resource id) pairs. An amount of 1500 becomes "+1,500", with the
	 * sign always shown and grouping per the default locale. A zero amount drops its pair, because
	 * its icon is then skipped. A sixth filled pair makes setLabelAndIcon index past the five rows
	 * and throw IndexOutOfBoundsException.
	 */
	public void setupAnimatedLabel(List<Long> info, CGPoint position) {
		String labelString = null;
		int iconId = -1;
		int i = 0;
		// Clears earlier rows so that a reused view fills again from row 0.
		this.initialize();
		for (Long item : info) {
			if (i % 2 == 0 && item != 0) {
				labelString = String.format("%+,d", item);
			} else if (labelString != null) {
				iconId = item.intValue();
			}
			if (labelString != null && iconId >=0) {
				this.setLabelAndIcon(labelString, iconId);
				labelString = null;
				iconId = -1;
			}
			i++;
		}

		this.setCenter((int)position.x, (int)(position.y));
	}
	
	public void initialize() {
		for (int i=0; i<itemLabels.size(); i++) {
			this.itemLabels.get(i).setVisibility(View.GONE);
		}
		for (int i=0; i<itemIcons.size(); i++) {
			this.itemIcons.get(i).setVisibility(View.GONE);
		}
		this.position = 0;
	}
	
	/**
	 * Fills rows in order and does not check the row count.
	 */
	private void setLabelAndIcon(String label, int iconId) {
		this.itemLabels.get(position).setText(label);
		this.itemIcons.get(position).setImageResource(iconId);
		this.itemLabels.get(position).setVisibility(View.VISIBLE);
		this.itemIcons.get(position).setVisibility(View.VISIBLE);
		position++;
	}
	
	/**
	 * These setters append rows without resetting, so call initialize first when reusing the view.
	 */
	public void setCoins(String amount) {
		setLabelAndIcon(amount, R.drawable.coins_small);
	}
	
	public void setGems(String amount) {
		setLabelAndIcon(amount, R.drawable.gem_small);
	}
	
	public void setExperience(String amount) {
		setLabelAndIcon(amount, R.drawable.exp_small);
	}
	
	public void setKarma(String amount) {
		setLabelAndIcon(amount, R.drawable.karma_small);
	}
	
	public void setWater(String amount) {
		setLabelAndIcon(amount, R.drawable.water_small);
	}
	
	public void playAnimation() {
    	float density = getResources().getDisplayMetrics().density;
		
		// Centres the view horizontally on centerX, centres it vertically on the filled rows, and
		// lifts it by TOP_SPACING. At density 2 with 3 rows, the height is 3*28*2 + 2*7*2 = 196
		// and half of that is 98, so the top margin is centerY - 98 - 160.
		int positionX = centerX - (int) (ROW_WIDTH * density / 2.0f);
		int positionY = centerY 
				- (int) (((position * ROW_HEIGHT * density) 
						+ ((position - 1) * ROW_SPACING * density)) / 2.0f)
			    - (int) (TOP_SPACING * density);
		
		// The margins of these RelativeLayout params place the view, which relies on the parent
		// being a RelativeLayout.
		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlparams.setMargins(positionX, positionY, 0, 0);
		setLayoutParams(rlparams);

		bringToFront();
		setVisibility(View.VISIBLE);

		Animation labelAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.animated_label);
		labelAnimation.setZAdjustment(Animation.ZORDER_TOP);
		labelAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				// Hiding the view here means it is visible only while the animation plays.
				setVisibility(View.GONE);	
			}
		});
		startAnimation(labelAnimation);
	}
	
	public void setCenter(int x, int y) {
		centerX = x;
		centerY = y;
	}

}
