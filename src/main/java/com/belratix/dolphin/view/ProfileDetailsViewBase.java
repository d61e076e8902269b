/*
 * Shows the player's own profile summary: name, avatar, level, XP still needed, neighbor count and
 * a karma star bar. The constructor inflates the layout and binds the name and avatar buttons.
 * refresh fills every field from GameContext, but only when the profile id is "me"; for any other
 * id it does nothing. The name dialog is shown with this view as its delegate, and its close calls
 * dialogDidClose, which runs refresh again to show the new name.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.List;

public class ProfileDetailsViewBase extends RelativeLayout implements
  DialogView.Delegate, Refreshable {

  protected String profileId;
  protected View scrollView;
  protected TextView farmerNameLabel;
  protected View noNameView;
  protected View hasNameView;
  protected TextView levelLabel;
  protected TextView experienceLabel;
  protected TextView gemLabel;
  protected TextView coinLabel;
  protected TextView neighborLabel;
  protected S8ImageView avatarImageView;
  protected TextView karmaStarLabel;
  protected Button happinessInfoButton;
  protected ImageView karmaStarsView;

  public ProfileDetailsViewBase(Context context, String pid) {
    super(context);
    // Must not be null, since refresh calls equals on it.
    this.profileId = pid;
    LayoutInflater inflater = (LayoutInflater) getContext()
    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.profile_details_view, this, true);

    this.noNameView = this.findViewById(R.id.has_no_name);
    this.hasNameView = this.findViewById(R.id.has_a_name);
    // Looked up inside hasNameView; the change-name and choose-name buttons are likewise found
    // inside their own containers.
    this.farmerNameLabel = (TextView) this.hasNameView
    .findViewById(R.id.farmer_name_label);
    this.levelLabel = (TextView) this.findViewById(R.id.level_label);
    this.experienceLabel = (TextView) this
    .findViewById(R.id.experience_label);
    this.neighborLabel = (TextView) this.findViewById(R.id.neighbor_label);
    this.karmaStarLabel = (TextView) this.findViewById(R.id.karma_star_label);
    this.avatarImageView = (S8ImageView) this.findViewById(R.id.avatar_image_view);

    karmaStarsView = (ImageView) this.findViewById(R.id.karma_stars_view);

    View chooseNameButton = this.noNameView.findViewById(R.id.choose_name_button);
    chooseNameButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        ProfileDetailsViewBase.this.chooseNameButtonPressed();
      }
    });

    View changeNameButton = this.hasNameView
    .findViewById(R.id.change_name_button);
    changeNameButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        ProfileDetailsViewBase.this.chooseNameButtonPressed();
      }
    });

    View avatarButton = this.findViewById(R.id.avatar_button);
    avatarButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        ProfileDetailsViewBase.this.chooseAvatarButtonPressed();
      }
    });

  }

  @Override
  public void refresh() {
    if (profileId.equals("me")) {
      UserInfo userInfo = GameContext.instance().userInfo;
      List<Object> levelSchedule = GameContext.instance().levelSchedule;
      // The schedule is indexed by level minus one, so getLevel() must be at least 1 and no larger
      // than the schedule size; each entry is parsed from its string form as an integer.
      int nextLevel = Integer.parseInt(levelSchedule.get(userInfo.getLevel()-1).toString());
      // For example, a schedule entry of 500 with 420 experience gives 80, shown as the formatted
      // 80 followed by " XP".
      int xpToNextLevel = nextLevel - userInfo.experience;
      farmerNameLabel.setText(userInfo.name);
      // Both containers are set INVISIBLE rather than GONE, so each keeps its layout space.
      if (userInfo.name != null && userInfo.name.length() > 0) {
        noNameView.setVisibility(View.INVISIBLE);
        hasNameView.setVisibility(View.VISIBLE);
      } else {
        noNameView.setVisibility(View.VISIBLE);
        hasNameView.setVisibility(View.INVISIBLE);
      }
      this.avatarImageView.setImageResource(ImageUtilExtensions.avatarProfileImageWithAvatar(userInfo.avatar));
      levelLabel.setText(String.format("%d", userInfo.getLevel()));
      experienceLabel.setText(StringUtil.stringWithAmount(xpToNextLevel)
          + " XP");
      neighborLabel
      .setText(String.format("%d Neighbors", (userInfo.groupSize - 1)));

      ViewGroup.LayoutParams params = karmaStarsView.getLayoutParams();
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      // The full bar is 105 density-independent pixels converted to pixels, for example 210 at
      // density 2.0.
      int karmaWidth = (int) (105 * metrics.density);
      // The width scales with the karma level over the maximum level: level 3 of 5 with a full bar
      // of 210 gives 630 / 5 = 126 pixels. The division is done in float and truncated only by the
      // final int cast.
      params.width = (int) ((float) (KarmaHelper.getKarmaLevel(userInfo.karmaAmount) * karmaWidth) / KarmaHelper.getKarmaMaxLevel());
      karmaStarLabel.setText(String.format("%d", KarmaHelper.getKarmaLevel(userInfo.karmaAmount)));
    }
  }

  void chooseNameButtonPressed() {
    ChangeUserNameDialogView popupForm = new ChangeUserNameDialogView(this
        .getContext());
    popupForm.show(this);
  }

  void chooseAvatarButtonPressed() {
    ChangeAvatarDialogView popupForm = new ChangeAvatarDialogView(this
        .getContext());
    // Unlike the name dialog, this one is shown without this view as its delegate.
    popupForm.show();
  }

  public void dialogDidClose(View sender) {
    refresh();
  }

}
