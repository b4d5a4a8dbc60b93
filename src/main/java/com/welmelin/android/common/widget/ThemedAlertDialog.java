/*
 * Provides an alert-style dialog whose title, message, custom view and button bar are assembled
 * from plain views by a nested Builder. The Builder collects settings, and build() creates the
 * dialog, lays out the content and copies the button and cancel listeners onto it. Each button's
 * id is replaced by the matching DialogInterface.BUTTON_* constant, and its click listener is the
 * dialog itself. onClick then routes by id to the positive, neutral or negative listener and
 * dismisses only when that listener is absent.
 */
package com.welmelin.android.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;

/**
 * Themed AlertDialog
 */
public class ThemedAlertDialog extends Dialog implements View.OnClickListener{
    
    /**
     * These stay null unless the builder supplies them; null means a click just dismisses the
     * dialog.
     */
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener neutralListener;
    private DialogInterface.OnClickListener negativeListener;
    
    /**
     * Wrapper created only by setView; Builder.build sets the content directly and leaves this
     * null.
     */
    private LinearLayout content;
    
    public ThemedAlertDialog(Context context) {
        super(context, R.style.Dialog_Alert_Light);
    }
    
    protected ThemedAlertDialog(Context context, int theme) {
        super(context, theme);
    }
    
    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setNeutralListener(DialogInterface.OnClickListener neutralListener) {
        this.neutralListener = neutralListener;
    }

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    /**
     * Wraps the given view and uses the light alert style; no buttons are created on this path.
     */
    protected ThemedAlertDialog(Context context, View view) {
        super(context, R.style.Dialog_Alert_Light);
        setView(view);
    }
    
    /**
     * The view is wrapped at full width and wrap-content height, so it must not already have a
     * parent, or addView throws.
     */
    protected void setView(View view) {
        content = new LinearLayout(getContext());
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        content.addView(view, contentParams);
        setContentView(content);
    }

    @Override
    public void onClick(View v) {
                                
        // The id is one of the BUTTON_* constants the Builder assigned in createFooter; views with
        // any other id are ignored.
        int id = v.getId();
        
        switch (id) {

            case DialogInterface.BUTTON_POSITIVE:
                if (positiveListener != null) {
                    // The listener is responsible for dismissing; the dialog stays open after this
                    // call.
                    positiveListener.onClick(this, id);
                } else {
                    dismiss();    
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                if (neutralListener != null) {
                    neutralListener.onClick(this, id);
                } else {
                    dismiss();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (negativeListener != null) {
                    negativeListener.onClick(this, id);
                } else {
                    dismiss();
                }
                break;
            default:
                break;
        }  
        
    }
     
    
    /**
     * Collect settings in any order, then call build(); every setter except useTwoLineButtons
     * returns the builder for chaining. Settings are read only during build, so changes made
     * afterwards do not reach a dialog that is already built.
     */
    public static class Builder {

        private String messageText;
        private CharSequence titleText;
        /**
         * -1 means no button; createFooter shows a button only for a value above -1.
         */
        private int positiveResId = -1;
        private int neutralResId = -1;
        private int negativeResId = -1;

        /**
         * With these defaults a built dialog is not cancelable unless setCancelable(true) is
         * called.
         */
        private boolean isCancelable = false;
        private boolean isCanceledOnTouchOutside = false;
        private boolean useTwoLineButtons;
        
        private LinearLayout content;
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener neutralListener;
        private DialogInterface.OnClickListener negativeListener;
        
        /**
         * Views made during build and kept afterwards.
         */
        private LinearLayout title;
        private TextView message;
        private LinearLayout footer;
        
        private int theme = R.style.Dialog_Alert_Light;
        private boolean isThemeDark = false;
        
        private View view;
        
        private Context ctx;
        
        /**
         * Assigned at the start of build so createFooter can register it as the buttons' click
         * listener.
         */
        ThemedAlertDialog dialog = null;
        
        public Builder(Context context) {
            ctx = context;
        }
      
        public ThemedAlertDialog build() {
           
            // The dialog must exist before createContent, because the footer buttons use it as
            // their OnClickListener; with these lines reversed the buttons would get null.
            dialog = new ThemedAlertDialog(ctx, theme);
            content = createContent();
            // A content view set with setContentView can have only one parent, so such a builder
            // should build once; a second build would add the same view to a new layout and
            // addView would throw.
            dialog.setContentView(content);
            
            dialog.setPositiveListener(positiveListener);
            dialog.setNeutralListener(neutralListener);
            dialog.setNegativeListener(negativeListener);
            
            // A null cancel listener and the default false flags are passed through unchanged.
            dialog.setOnCancelListener(cancelListener);
            dialog.setCancelable(isCancelable);
            dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
            
            return dialog;
        }
        
        public Builder setContentView(View view) {
            this.view = view;
            return this;
        }

        public Builder setThemeDark() {
            theme = R.style.Dialog_Alert;
            isThemeDark = true;
            return this;
        }
        
        public Builder setThemeDefault() {
            theme = R.style.Dialog_Alert_Light;
            isThemeDark = false;
            return this;
        }
        
        public Builder setThemeIncoming() {
            theme = R.style.Dialog_Alert_IncomingCall;
            isThemeDark = false;
            return this;
        }
        
        public boolean isThemeDark() {
            // setThemeDark sets both, so either check alone would answer true. setThemeDefault and
            // setThemeIncoming clear the flag and replace the theme, which makes this false.
            return isThemeDark || theme == R.style.Dialog_Alert;
        }
        
        public Builder setTitle(CharSequence title) {
            titleText = title;
            return this;
        }
        
        public Builder setTitle(int titleId) {
            // Resolved at once with the builder's context; an id that has no string resource
            // throws.
            titleText = ctx.getString(titleId);
            return this;
        }

        public Builder setCancelable(boolean isCancelable) {
            this.isCancelable = isCancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean isCanceledOnTouchOutside) {
            this.isCanceledOnTouchOutside = isCanceledOnTouchOutside;
            return this;
        }

        public Builder setMessage(String message) {
            messageText = message;
            return this;
        }
        public Builder setMessage(int textId) {
           
            // Only ids above -1 are resolved; a lower id leaves any earlier message unchanged.
            if (textId > -1) {
                messageText = ctx.getString(textId);
            }
            return this;
        }
        
        /**
         * A listener given with textId -1 still makes createFooter inflate the bar, but no button
         * is shown for it.
         */
        public Builder setPositiveButton(int textId,
                DialogInterface.OnClickListener listener) {
            positiveResId = textId;
            positiveListener = listener;
            return this;
        }
        
        public Builder setNeutralButton(int textId,
                DialogInterface.OnClickListener listener) {
            neutralResId = textId;
            neutralListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId,
                DialogInterface.OnClickListener listener) {
            negativeResId = textId;
            negativeListener = listener;
            return this;
        }
      
        public Builder setOnCancelListener (DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }
        
        
        /**
         * Stacks, top to bottom, the title block with a 1.5 dp main-color divider, the message,
         * the custom view and the button bar. Each part is added only when it has content, and the
         * result gets the minDialogWidth dimension as its minimum width.
         */
        private LinearLayout createContent() {
            LinearLayout content = new LinearLayout(ctx);
            content.setOrientation(LinearLayout.VERTICAL);
            // A null or empty title skips the whole block, divider included.
            if (!TextUtils.isEmpty(titleText)) {
                title = new LinearLayout(ctx);
                title.setOrientation(LinearLayout.VERTICAL);
                TextView titleTextView = new TextView(ctx); 
                titleTextView.setText(titleText);
                // Dark themes pick the Inverse text appearance styles.
                if (isThemeDark()) {
                    titleTextView.setTextAppearance(ctx, R.style.TextAppearance_Inverse_DialogTitle);
                } else {
                    titleTextView.setTextAppearance(ctx, R.style.TextAppearance_DialogTitle);
                }
                int titleOffset =  ContextUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetMedium);
                titleTextView.setPadding(titleOffset, titleOffset, titleOffset, titleOffset);
                title.addView(titleTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                View divider = new View(ctx);
                divider.setBackgroundColor(ContextCompat.getColor(ctx, R.color.main_color));
                title.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ContextUtils.translateDIPToPixels(ctx, 1.5)));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                content.addView(title, params);                
            }
            if (!TextUtils.isEmpty(messageText)) {
                message = new TextView(ctx);
                message.setText(messageText);
                if (isThemeDark()) {
                    message.setTextAppearance(ctx, R.style.TextAppearance_Inverse_DialogMessage);
                } else {
                    message.setTextAppearance(ctx, R.style.TextAppearance_DialogMessage);
                }
                
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                
                int offsetLarge = ContextUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetLarge);
                
                params.topMargin = offsetLarge;
                params.bottomMargin = offsetLarge;
                // The message is indented by the large offset on the left but only by the small
                // offset on the right, with large margins above and below.
                int offsetSmall = ContextUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetSmall);
                params.gravity = Gravity.TOP;
                
                message.setPadding(offsetLarge, 0, offsetSmall, 0);
                
                content.addView(message, params);                  
            }
            if (view != null) {
                LinearLayout.LayoutParams viewParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                viewParams.leftMargin = ContextUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetSmall);
                viewParams.rightMargin = ContextUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetSmall);
                // Weight 1 with MATCH_PARENT height lets the custom view take the space left
                // between the message and the footer.
                viewParams.weight = 1;
                content.addView(view, viewParams);
            }
            
            footer = createFooter();
            if (footer != null) {
                LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM;
                content.addView(footer, params);
            }
            int width = ContextUtils.translateDimensionToPixels(ctx, R.dimen.minDialogWidth);
            content.setMinimumWidth(width);

            return content;
        }
        
        /**
         * Returns null when no button has an id or a listener; otherwise it inflates the bar and
         * reveals each button whose id is above -1. Separators show only between visible buttons:
         * separator1 when positive and neutral both show, separator2 when negative shows after
         * either one. For example, positive and negative only gives separator2 but not separator1.
         */
        private LinearLayout createFooter() {
            LinearLayout footer = null;
            if (positiveResId != -1 ||  positiveListener != null 
                    || neutralResId != -1 ||  neutralListener != null
                    || negativeResId != -1 ||  negativeListener != null) {

                
                // Inflated without a parent, so the bar's own root layout params are dropped and
                // createContent supplies MATCH_PARENT width instead.
                footer = (LinearLayout) ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_button_bar, null);
                
                if (positiveResId > -1) {                  
                    Button positive = (Button) footer.findViewById(R.id.button_positive);
                    // Replaces the layout id so ThemedAlertDialog.onClick can route by it; a later
                    // findViewById(R.id.button_positive) on this footer would no longer find the
                    // button.
                    positive.setId(DialogInterface.BUTTON_POSITIVE);
                    positive.setText(ctx.getString(positiveResId));
                    positive.setVisibility(View.VISIBLE);
                    positive.setOnClickListener(dialog);
                    if (useTwoLineButtons) {
                        setTwoLines(positive);
                    }
                }
                
                if (neutralResId > -1) {                 
                    if (positiveResId > -1) {
                        View separator1 = footer.findViewById(R.id.separator1);
                        separator1.setVisibility(View.VISIBLE);
                    }
                    Button neutral = (Button) footer.findViewById(R.id.button_neutral);
                    neutral.setId(DialogInterface.BUTTON_NEUTRAL);
                    neutral.setText(ctx.getString(neutralResId));
                    neutral.setVisibility(View.VISIBLE);
                    neutral.setOnClickListener(dialog);
                    if (useTwoLineButtons) {
                        setTwoLines(neutral);
                    }
                } 
                
                if (negativeResId > -1) {
                    if (positiveResId > -1 || neutralResId > -1) {
                        View separator2 = footer.findViewById(R.id.separator2);
                        separator2.setVisibility(View.VISIBLE);
                    }
                    Button negative = (Button) footer.findViewById(R.id.button_negative);
                    negative.setId(DialogInterface.BUTTON_NEGATIVE);
                    negative.setText(ctx.getString(negativeResId));
                    negative.setVisibility(View.VISIBLE);
                    negative.setOnClickListener(dialog);
                    if (useTwoLineButtons) {
                        setTwoLines(negative);
                    }
                } 
                
            } 
            return footer;
            
        }

        /**
         * Read inside build, so call it before build(); unlike the setters, it does not return the
         * builder.
         */
        public void useTwoLineButtons(boolean isEnabled) {
            useTwoLineButtons = isEnabled;
        }
        
        private void setTwoLines(Button b) {
            // Fixes the height at two lines and turns off single-line mode so longer labels wrap.
            b.setLines(2);
            b.setMaxLines(2);
            b.setSingleLine(false);
        }
        
    }

}
