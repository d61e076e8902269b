/*
 * Displays one news feed entry with a tappable sender name, an arrow, an optional remove button
 * and a relative date. init inflates the layout and binds the handlers once. setUp then stores
 * fromId and messageId, which the handlers read when tapped. Each handler acts only when the host
 * is a ProfileActivity, opening the sender's farm or deleting the comment; in any other host, taps
 * do nothing.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.model.GameContext;

public class NewsFeedRowView extends FrameLayout {
  protected TextView nameButton;
  protected String profileId;
  /**
   * Read by both the name and arrow handlers to open the sender's farm.
   */
  protected String fromId;
  protected TextView messageLabel;
  /**
   * Passed to deleteComment by the remove button, and compared with "-1" in setUp.
   */
  protected String messageId;
  protected ImageButton removeCommentButton;
  protected ImageView arrowImage;
  protected TextView dateLabel;

  public NewsFeedRowView(Context context) {
    super(context);

    init();
  }

  public void playTapSound() {
  }

  protected void init() {
    LayoutInflater inflater = (LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Attached to this view, so the findViewById calls below search the inflated children.
    inflater.inflate(R.layout.news_feed_row_view, this, true);
    this.nameButton = (TextView) this.findViewById(R.id.name_button);
    this.messageLabel = (TextView) this.findViewById(R.id.message_label);
    this.removeCommentButton = (ImageButton) this
        .findViewById(R.id.remove_comment_button);
    this.arrowImage = (ImageView) this.findViewById(R.id.arrow_button);
    this.dateLabel = (TextView) this.findViewById(R.id.date_label);

    this.nameButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (NewsFeedRowView.this.getContext() instanceof ProfileActivity) {
          ((ProfileActivity) NewsFeedRowView.this.getContext())
              .gotoFriendsFarm(NewsFeedRowView.this.fromId);
        }
      }
    });

    arrowImage = (ImageView) this.findViewById(R.id.arrow_button);
    arrowImage.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (NewsFeedRowView.this.getContext() instanceof ProfileActivity) {
          ProfileActivity activity = (ProfileActivity) NewsFeedRowView.this
              .getContext();
          activity.gotoFriendsFarm(NewsFeedRowView.this.fromId);
        }
      }
    });

    // This button is clickable only when setUp leaves it visible, so on feeds other than "me" this
    // handler never runs.
    this.removeCommentButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (NewsFeedRowView.this.getContext() instanceof ProfileActivity) {
          ((ProfileActivity) NewsFeedRowView.this.getContext())
              .deleteComment(NewsFeedRowView.this.messageId);
        }
      }
    });
  }

  /**
   * profileId and messageId must be non-null, because length() and equals() are called on them. An
   * empty profileId hides the name and arrow as INVISIBLE, which keeps their space.
   */
  public void setUp(String profileId, String name, String fromId, String message, String messageId, int createdTime) {
    // Stored before the visibility checks, so the handlers always use the entry most recently
    // passed to setUp.
    this.profileId = profileId;
    this.fromId = fromId;

    if (profileId.length() > 0) {
      this.nameButton.setVisibility(View.VISIBLE);
      this.arrowImage.setVisibility(View.VISIBLE);
      this.nameButton.setText(name);
    } else {
      this.nameButton.setVisibility(View.INVISIBLE);
      this.arrowImage.setVisibility(View.INVISIBLE);
    }

    this.messageLabel.setText(message);
    
    this.messageId = messageId;
    // The remove button shows only on the player's own feed ("me") and only for a messageId other
    // than "-1". Otherwise it is GONE and takes no space.
    if (profileId.equals("me") && !messageId.equals("-1"))
      this.removeCommentButton.setVisibility(View.VISIBLE);
    else
      this.removeCommentButton.setVisibility(View.GONE);

    // Cleared first so a reused row never keeps an older date when the new entry has none.
    this.dateLabel.setText("");
    if (createdTime > 0) {
      // The age is now() minus createdTime: now 1000 and created 940 give 60. A zero or negative
      // result, such as a created time later than now, leaves the label empty.
      int interval = GameContext.instance().now() - createdTime;
      if (interval > 0)
        this.dateLabel.setText(StringUtil.friendlyStringForTimeInterval(interval));
    }
  }
}
