package com.belratix.dolphin.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.dolphin.activity.ProfileActivity;

/**
 * First row of a wall: a field and a post button that write a comment on profileId's wall.
 */
public class WallCommentHeader extends RelativeLayout {
	protected EditText commentField;
	protected String profileId;

	public WallCommentHeader(Context context, String pid) {
		super(context);
		profileId = pid;
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.wall_comment_header, this, true);
		commentField = (EditText)findViewById(R.id.text);

		// Pressing Done on the keyboard posts, the same as the post button.
		commentField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					postComment();
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.post_comment_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				postComment();
			}
		});
	}

	/**
	 * A player without a farmer name is asked for one first and nothing is posted. An empty text
	 * is not sent. The field is cleared once the comment is sent.
	 */
	void postComment() {
		if (ChangeUserNameDialogView.needToSetUserName()) {
			new ChangeUserNameDialogView(getContext()).show();
			MessageDialogView.getView(getContext(), "header_failure.png",
				getResources().getString(R.string.wall_need_name), "", "", "").show();
			return;
		}
		String text = commentField.getText().toString();
		if (text.length() > 0 && getContext() instanceof ProfileActivity) {
			((ProfileActivity)getContext()).postComment(text, profileId);
			commentField.setText("");
		}
		commentField.clearFocus();
	}
}
