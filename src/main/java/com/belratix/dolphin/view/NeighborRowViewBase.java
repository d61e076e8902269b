/*
 * Renders one neighbor in the social list with gift, visit and delete actions. The constructor
 * inflates the layout and binds the click handlers once. setUp copies an item's ids, labels and
 * gift flag into fields and shows or hides the buttons for the current editing mode. Visit and
 * delete forward the stored profileId to SocialActivity when hosted there. The gift action either
 * shows a refusal dialog or opens GiftActivity with its parameters staged in CallCenter.
 * setEditing only records the mode, so it must be called before setUp to take effect.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class NeighborRowViewBase extends FrameLayout {
  S8ImageView avatarImageView;
  protected TextView nameLabel;
  protected TextView levelLabel;
  protected Button visitButton;
  protected Button deleteButton;
  protected String profileId;
  /**
   * Set from the item in setUp; false makes a gift tap show a dialog instead of opening
   * GiftActivity, and dims the gift button.
   */
  protected boolean canSendGift;
  protected int accountId;
  protected boolean editing;
  
  protected ImageButton giftButton;
  protected View karmaView;
  protected TextView karmaLabel;

  public NeighborRowViewBase(Context context) {
    super(context);
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.neighbor_row_view, this, true);
    
    avatarImageView = (S8ImageView) this.findViewById(R.id.avatar_image_view);
    nameLabel = (TextView) this.findViewById(R.id.name_label);
    levelLabel = (TextView) this.findViewById(R.id.level_label);
    karmaView = this.findViewById(R.id.karma_view);
    karmaLabel = (TextView) this.findViewById(R.id.karma_label);
    
    giftButton = (ImageButton) this.findViewById(R.id.gift_button);
    // mutate gives this button its own drawable state, so the alpha set in setUp does not carry
    // over to other rows that use the same resource.
    giftButton.getDrawable().mutate();
    giftButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          NeighborRowViewBase.this.giftButtonTapped();
        }
    });
    
    visitButton = (Button) this.findViewById(R.id.visit_button);
    visitButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          NeighborRowViewBase.this.visit();
        }
    });
    
    deleteButton = (Button) this.findViewById(R.id.delete_button);
    deleteButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          NeighborRowViewBase.this.remove();
        }
    });    
  }
  
  protected void visit() {
    // Does nothing when the view is not hosted by a SocialActivity; remove behaves the same way.
    if (getContext() instanceof SocialActivity) {
      SocialActivity activity = (SocialActivity)getContext();
      activity.visit(profileId);
    }
  }

  protected void giftButtonTapped() {
    if (!canSendGift) {
      // The recipient name is read back from the label text set in setUp.
      MessageDialogView dialogView = MessageDialogView.getView(getContext(), "header_failure.png", String.format("You have already sent a gift to %s today. You can send them another gift tomorrow.", nameLabel.getText()), "", "", "");
      dialogView.show();
      return;
    }
    // Stages the recipient and the page and animations to return with under the "GiftActivity"
    // key, then builds that activity's intent.
    CallCenter.set("GiftActivity", "recipientAccountId", accountId);
    CallCenter.set("GiftActivity", "onClosePageName", "SocialActivity");
    CallCenter.set("GiftActivity", "onCloseEnterAnimation", R.anim.slide_right);
    CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);
    Intent intent = CallCenter.getActivityIntent(getContext(), "GiftActivity");

    // Unlike visit and remove, this cast has no instanceof check, so a host that is not an
    // S8Activity throws ClassCastException.
    S8Activity s8Activity = (S8Activity) getContext();
    s8Activity.transitToActivity(intent, R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideInSound);
  }    

  protected void remove() {
    if (getContext() instanceof SocialActivity) {
      SocialActivity activity = (SocialActivity)getContext();
      activity.removeGroupMember(profileId);
    }

  }

  public void setEditing(boolean editing) {
    // Only stores the flag; the buttons change on the next setUp call, not here.
    this.editing = editing;
  }

  public void setUp(StormHashMap item) {
    this.profileId = item.getString("profileId");
    this.accountId = item.getInt("accountId");
    String name = item.getName("name");
    int level = item.getInt("level");
    int karmaAmount = item.getInt("karmaAmount");
    String avatar = item.getString("avatar"); 
    canSendGift = item.getBoolean("canSendGift");
    this.avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatar));
    this.nameLabel.setText(name);
    this.levelLabel.setText(String.format("Level %d", level));
    karmaLabel.setText(String.format("%d", KarmaHelper.getKarmaLevel(karmaAmount)));
    // INVISIBLE hidden buttons still keep their layout space.
    if (this.editing) {
      // Editing mode shows only delete, while normal mode shows gift and visit.
      this.giftButton.setVisibility(View.INVISIBLE);
      this.visitButton.setVisibility(View.INVISIBLE);
      this.deleteButton.setVisibility(View.VISIBLE);
    } else {
      this.giftButton.setVisibility(View.VISIBLE);
      this.visitButton.setVisibility(View.VISIBLE);
      this.deleteButton.setVisibility(View.INVISIBLE);
      if (!canSendGift) {
        // 128 out of 255 dims the gift icon to about half opacity when no gift can be sent; 255
        // restores full opacity for a row that is reused.
        giftButton.setAlpha(128);
      } else {
        giftButton.setAlpha(255);
      }
    }
  }
}
