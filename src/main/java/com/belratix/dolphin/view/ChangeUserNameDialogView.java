/*
 * Lets the player set or change their display name. The first name is free, while later changes
 * show a gem cost taken from the app constants; which panel appears is decided once, in the
 * constructor. Pressing Done on the keyboard and tapping the okay button both go through
 * setUserName, which sends the name to the server. The response handler shows the result and
 * closes the dialog only on success.
 */
package com.belratix.dolphin.view;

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
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;

public class ChangeUserNameDialogView extends DialogView
{
    private EditText nameField;
    private ImageButton okayButton;
    private TextView freeView;
    private View paidView;
    private TextView gemCostView;
    
    public ChangeUserNameDialogView(Context context) {
        super(context);
        
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.change_user_name_dialog_view, this, true);
        
        nameField = (EditText)findViewById(R.id.nameField);
        okayButton = (ImageButton)findViewById(R.id.okayButton);
        freeView = (TextView)findViewById(R.id.freeView);
        paidView = findViewById(R.id.paidView);
        gemCostView = (TextView)findViewById(R.id.gemCostView);
        
        // needToSetUserName reads the current user, so the free or paid panel reflects the name as
        // it was when the dialog was built.
        if (needToSetUserName()) {
            freeView.setVisibility(View.VISIBLE);
            paidView.setVisibility(View.INVISIBLE);
        } else {
            freeView.setVisibility(View.INVISIBLE);
            paidView.setVisibility(View.VISIBLE);
            // The cost is shown as a plain integer, so 50 becomes "50".
            gemCostView.setText(new Integer(GameContext.instance().appConstants.changeNameCost).toString());
        }
        
        nameField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning true consumes the Done action; any other action returns false and is
                // handled elsewhere.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setUserName();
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
                setUserName();
            }
         });
    }
    
    protected void setUserName() {
        // Focus is cleared and the keyboard hidden before the request is sent.
        nameField.clearFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0); 
        
        // The processing indicator stays on until the callback runs, which turns it off before
        // handling the result.
        ViewUtil.setProcessing(true);
        // The text is sent exactly as typed, with no local check for an empty name.
        StormApi.instance().setUserName(nameField.getText().toString(), new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                ViewUtil.setProcessing(false);
                receiveSetUserNameResponse(result);
            }
        });
    }
    
    /**
     * Static, so it can be called without a dialog instance. Returns true for a null or empty
     * name, and assumes userInfo itself is non-null.
     */
    public static boolean needToSetUserName() {
        UserInfo userInfo = GameContext.instance().userInfo;
        return (userInfo.name == null || userInfo.name.length() == 0);
    }
    
    protected void receiveSetUserNameResponse(StormHashMap result) {
        DialogManager.instance().showDialog(getContext(), result);
        // The dialog manager shows the result either way. Only a true success flag closes the
        // dialog; after a failure it stays open so another name can be tried.
        if (result.getBoolean("success")) {
            dismiss();
        }
    }
}
