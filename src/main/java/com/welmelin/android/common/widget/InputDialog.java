/*
 * Builds a themed dialog with a single-line text field, an "advanced" checkbox and a second field
 * that the checkbox shows or hides, then reports the user's answer to one listener. Both
 * constructors go through create, which picks literal strings or resource ids for the title and
 * message and keeps the widgets in fields that the setters use later. OK passes both field texts
 * to onInputOK. Cancel and any cancel of the dialog both go to onInputCancel, and the dialog is
 * cancelable, so the back key counts as a cancel.
 */
package com.welmelin.android.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;

public class InputDialog {
    /**
     * Main input; its text is the value passed to onInputOK.
     */
    private EditText editText;
    private CheckBox advancedCheckBox;
    /**
     * Second input, hidden until the advanced checkbox is checked; its text is still passed as the
     * xsiActions argument of onInputOK while hidden.
     */
    private EditText xsiActionsEditText;
    
    private ThemedAlertDialog dialog;
    private OnInputOKEventListener listener;
    
    /**
     * Caller data; the listener receives this InputDialog and can read it back with getTag to tell
     * several dialogs apart.
     */
    private Object tag;

    /**
     * Literal title and message. Passing 0 for both resource ids makes create use these strings,
     * and a null or empty string leaves that part out of the dialog.
     */
    public InputDialog(Context context, String title, String message) {
        create(context, title, message, 0, 0);
    }

    /**
     * Resource-id variant. A 0 id falls back to the null string, so 0 means no title or no
     * message.
     */
    public InputDialog(Context context, int title, int message) {
        create(context, null, null, title, message);
    }

    public void setOnInputOKEventListener(OnInputOKEventListener listener) {
        this.listener = listener;
    }
    public void setText(String text){
    	editText.setText(text);
    }
    /**
     * Prefills the advanced field; the field stays hidden until the checkbox is checked.
     */
    public void setXsiActionsPath(String xsiActionsPath){
    	xsiActionsEditText.setText(xsiActionsPath);
    }
    
    /**
     * Only true has an effect: the checkbox and the advanced field both become GONE. False leaves
     * the current visibility as it is and does not bring them back.
     */
    public void hideAdvancedLogin(boolean hideAdvacedLogin){
        if(hideAdvacedLogin){
        	xsiActionsEditText.setVisibility(View.GONE);
        	advancedCheckBox.setVisibility(View.GONE);
        }
    }
    
    public void setTag(Object tag){
    	this.tag = tag;
    }
    
    public Object getTag(){
    	return tag;
    }
    
    public Dialog getDialog(){
    	return this.dialog;
    }

    public void show(){
        dialog.show();
    }

    public void dismiss(){
        dialog.dismiss();
    }
    
    /**
     * Returns the dialog that it also stores in the dialog field; the constructors ignore the
     * return value.
     */
    private Dialog create(Context context, String title, String message, int titleResId,
            int messageResId) {

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        // A resource id of 0 selects the String overload. For example, InputDialog(ctx,
        // R.string.a, 0) sets the title from the resource and calls setMessage(null), and the
        // builder's empty check then drops the message.
        if(titleResId == 0){
            builder.setTitle(title);
        }else{
            builder.setTitle(titleResId);
        }
        if(messageResId == 0){
            builder.setMessage(message);
        }else{
            builder.setMessage(messageResId);
        }
        builder.setCancelable(true);

        editText = new EditText(context);
        editText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setSingleLine();
        
        advancedCheckBox = new CheckBox(context);
        advancedCheckBox.setText(R.string.advanced);
        // The listener reads the xsiActionsEditText field at click time, so it can be registered
        // before that field is assigned below.
        advancedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					xsiActionsEditText.setVisibility(View.VISIBLE);
				} else {
					xsiActionsEditText.setVisibility(View.GONE);
				}
			}
		});
        
        xsiActionsEditText = new EditText(context);
        xsiActionsEditText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        xsiActionsEditText.setSingleLine();
        xsiActionsEditText.setVisibility(View.GONE);
        xsiActionsEditText.setHint(R.string.xsi_actions_path_hint);
        
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // One params object serves all three children, giving each the same full width and medium
        // bottom margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetMedium);
        content.addView(editText, params);
        content.addView(advancedCheckBox, params);
        content.addView(xsiActionsEditText, params);
        
        builder.setContentView(content);

        // ThemedAlertDialog dismisses only when no listener is set, so after OK the dialog stays
        // open until the listener calls dismiss().
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onInputOK(InputDialog.this, 
                    		editText.getText().toString(), 
                    		xsiActionsEditText.getText().toString());
                }
            }
        });

        // Cancel reports the same event as a dialog cancel, so the listener cannot tell the two
        // apart.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onInputCancel(InputDialog.this);
                }
            }
        });

        dialog = builder.build();
        // Set on the built dialog after build(), replacing the builder's null cancel listener; it
        // fires when the dialog is cancelled, for example by the back key.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onInputCancel(InputDialog.this);
                }
            }
        });
        // Consumes the search key so it does nothing while the dialog is up; every other key keeps
        // its default handling.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
            
        });
        return dialog;
    }

    /**
     * value is the main field's text and xsiActions the advanced field's text, both plain strings
     * and possibly empty.
     */
    public static interface OnInputOKEventListener {
        void onInputOK(InputDialog inputDialog, String value, String xsiActions);

        void onInputCancel(InputDialog inputDialog);
    }
}
