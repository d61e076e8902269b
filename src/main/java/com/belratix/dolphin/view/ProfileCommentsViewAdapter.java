/*
 * Supplies a two-section comment wall: section 0 is a single WallCommentHeader for the profile,
 * and section 1 lists comments as WallRowView rows. The list starts as null, and setCommentList
 * replaces it without notifying, so the caller must trigger the redraw. A null list shows a
 * "Loading..." row and an empty list shows a no-messages row.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;

import java.util.ArrayList;

class ProfileCommentsViewAdapter extends TableViewAdapter {
  private Context context;
  private ArrayList<StormHashMap> commentList;
  private String profileId;

  public ProfileCommentsViewAdapter(Context context, String profileId) {
    this.context = context;
    this.profileId = profileId;
  }

  public void setCommentList(ArrayList<StormHashMap> items) {
    commentList = items;
  }

  @Override
  protected View getHeader(int section, View convertView, ViewGroup parent) {
    // Both sections get a blank header view, so no section title is shown.
    return new View(context);
  }

  @Override
  protected int getRows(int section) {
    int count = 0;
    if (section == 0) {
      count = 1;
    } else {
      // Section 1 has one row per comment, or one "Loading..."/"no messages" row.
      count = (commentList == null || commentList.isEmpty()) ? 1 : commentList.size();
    }

    return count;
  }

  @Override
  protected int getSections() {
    return 2;
  }

  @Override
  protected View getView(int section, int row, View convertView, ViewGroup parent) {
    if (section == 0) {
      // Reuses a recycled view only if it is already a WallCommentHeader, and builds a new one
      // otherwise, since convertView may come from another row type.
      if (convertView == null || !(convertView instanceof WallCommentHeader)) {
        convertView = new WallCommentHeader(context, profileId);
      }
    } else {
      // See if there are no comments
      if (commentList == null || commentList.isEmpty()) {
        EmptyRowView view = convertView != null && convertView instanceof EmptyRowView ? (EmptyRowView) convertView
            : new EmptyRowView(context);
        // null means the comments were never set; an empty list means they were set but none
        // exist.
        if (commentList == null) {
          view.setMessage("Loading...");
        } else {
          view.setMessage("No one has written any messages yet.");
        }

        convertView = view;

      } else {
        WallRowView wallRowView = null;
        if (convertView != null && convertView instanceof WallRowView) {
          wallRowView = (WallRowView) convertView;
        } else {
          wallRowView = new WallRowView(context);
        }

        // Each row reads its own map; richText becomes the message and storyId the id passed to
        // the row.
        StormHashMap item = commentList.get(row);
        wallRowView.setWithProfileId(
            profileId,
            item.getName("fromName"), 
            item.getString("fromId"), 
            item.getString("richText"),
            item.getString("storyId"), 
            item.getInt("createdTime"));

        convertView = wallRowView;
      }
    }

    return convertView;
  }
}
