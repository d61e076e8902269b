/*
 * Shows one pending neighbor request as a row and forwards the player's choice to the hosting
 * screen. The constructor inflates the layout and wires both buttons through init.
 * setWithRequestItem then fills the labels and stores the profileId that the accept and decline
 * handlers pass to SocialActivity. If a button is tapped before setWithRequestItem has run, a null
 * profileId is sent.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class NeighborRequestRowViewBase extends FrameLayout {
  protected TextView nameLabel;
  protected TextView levelLabel;
  protected Button acceptButton;
  protected Button declineButton;
  protected String profileId;
  protected S8ImageView avatarImageView;
  protected TextView karmaLabel;
  protected View karmaView;

  public NeighborRequestRowViewBase(Context context) {
    super(context);
    init();
  }

  /**
   * Casts the context without a type check, so the row must live in a SocialActivity or the tap
   * throws ClassCastException; the sender argument is not used.
   */
  void acceptInvite(View sender) {
    SocialActivity activity = (SocialActivity) getContext();
    activity.acceptInvite(this.profileId);
  }

  void rejectInvite(View sender) {
    SocialActivity activity = (SocialActivity) getContext();
    activity.rejectInvite(this.profileId);
  }

  public void setWithRequestItem(StormHashMap item) {
    // Kept in a field because the button handlers read it later, at tap time rather than setup
    // time.
    this.profileId = item.getString("profileId");
    String name = item.getName("name");
    int level = item.getInt("level");
    this.nameLabel.setText(name);
    this.levelLabel.setText(String.format("Level %d", level));
    int karmaAmount = item.getInt("karmaAmount");
    String avatar = item.getString("avatar"); 
    avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatar));
    // The label shows the karma level that KarmaHelper derives from the raw amount, not the amount
    // itself.
    karmaLabel.setText(String.valueOf(KarmaHelper.getKarmaLevel(karmaAmount)));
  }

  protected void init() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Passing true attaches the inflated children to this view, which is what lets the
    // this.findViewById calls below find them.
    inflater.inflate(R.layout.neighbor_request_row_view, this, true);
    this.nameLabel = (TextView) this.findViewById(R.id.name_label);
    this.levelLabel = (TextView) this.findViewById(R.id.level_label);
    this.acceptButton = (Button) this.findViewById(R.id.accept_button);
    this.declineButton = (Button) this.findViewById(R.id.decline_button);
    acceptButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          NeighborRequestRowViewBase.this.acceptInvite(v);
        }
    });
    declineButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          NeighborRequestRowViewBase.this.rejectInvite(v);
        }
    });
    avatarImageView = (S8ImageView)findViewById(R.id.avatar_image_view);
    karmaLabel = (TextView)findViewById(R.id.karma_label);
  }
}
