package com.belratix.app.view;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.DialogManager;

/**
 * Dialog for choosing the account name other players use to invite this player.
 */
public class ChangeAccountNameDialogView extends DialogView
{
    private EditText nameField;
    private ImageButton okayButton;

    public ChangeAccountNameDialogView(Context context) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.change_account_name_dialog_view, this, true);

        nameField = (EditText)findViewById(R.id.nameField);
        okayButton = (ImageButton)findViewById(R.id.okayButton);

        // The keyboard Done key submits, the same as the okay button.
        nameField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveAccountName();
                    return true;
                } else {
                    return false;
                }
            }
        });

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
         });

        okayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveAccountName();
            }
         });
    }

    /**
     * Fills the field with the current account name, if any.
     */
    @Override
    public void refresh() {
        String accountName = GameContext.instance().userInfo.accountName;
        nameField.setText(accountName == null ? "" : accountName);
    }

    /**
     * Asks the player to set an account name: shows this dialog filled from userInfo.
     */
    public void setAccountName() {
        ViewUtil.showOverlay(this);
        refresh();
    }

    /**
     * Hides the keyboard before sending. The processing indicator stays on until the server
     * callback arrives.
     */
    protected void saveAccountName() {
        nameField.clearFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        ViewUtil.setProcessing(true);
        StormApi.instance().setAccountName(nameField.getText().toString(), new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                ViewUtil.setProcessing(false);
                receiveSetAccountNameResponse(result);
            }
        });
    }

    /**
     * The result dialog is shown either way. On success the dialog closes and the hosting screen
     * refreshes, so it shows the new account name; on failure it stays open for another try.
     */
    protected void receiveSetAccountNameResponse(StormHashMap result) {
        DialogManager.instance().showDialog(getContext(), result);
        if (result.getBoolean("success")) {
            dismiss();
            if (getContext() instanceof S8Activity) {
                ((S8Activity)getContext()).refresh();
            }
        }
    }
}
