/*
 * Offers a boy or a girl avatar and, when the dialog was opened from ProfileActivity, passes the
 * choice to that activity as a small JSON string. Each boy button sends male and each girl button
 * sends female. Every avatar or choose button then closes the dialog, as do close and back, even
 * when the context is another activity and nothing is set.
 */
package com.belratix.dolphin.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.activity.ProfileActivity;

public class ChangeAvatarDialogView extends DialogView
{
    public ChangeAvatarDialogView(Context context) {
        super(context);
        
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.change_avatar_dialog_view, this, true);
        
        findViewById(R.id.boy_avatar_button).setOnClickListener(new View.OnClickListener() {
           public void onClick(View view) {
               // The context is checked before the cast because the dialog can be shown from any
               // activity; otherwise the setAvatar call is skipped.
               if (getContext() instanceof ProfileActivity)
                   ((ProfileActivity)getContext()).setAvatar(avatarJsonForGender("male"));
               
               dismiss();
           }
        });
        
        // The choose button acts exactly like tapping the avatar image.
        findViewById(R.id.boy_choose_button).setOnClickListener(new View.OnClickListener() {
           public void onClick(View view) {
               if (getContext() instanceof ProfileActivity)
                   ((ProfileActivity)getContext()).setAvatar(avatarJsonForGender("male"));
               
               dismiss();
           }
        });

        findViewById(R.id.girl_avatar_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (getContext() instanceof ProfileActivity)
                    ((ProfileActivity)getContext()).setAvatar(avatarJsonForGender("female"));
                
                dismiss();
            }
         });
         
         findViewById(R.id.girl_choose_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (getContext() instanceof ProfileActivity)
                    ((ProfileActivity)getContext()).setAvatar(avatarJsonForGender("female"));
                
                dismiss();
            }
         });
         
         findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
             public void onClick(View view) {
                 dismiss();
             }
          });
         
         findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
         });
    }
    
    /**
     * Builds, for example, {"gender":"male"}. The value is inserted as is; only the literals male
     * and female are passed in.
     */
    private String avatarJsonForGender(String gender) {
        return "{\"gender\":\"" + gender + "\"}";
    }
}
