/*
 * A checkable row that shows a title, a radio button and, only for the forward-to-number action, a
 * phone-number parameter that can be edited in a dialog. The title, parameter and action live in
 * fields. Every setter, and attaching to a window, calls update(), which posts a refresh of the
 * child views to the UI thread of the hosting Activity. The checked state is kept entirely by the
 * inflated radio button. Confirming the dialog with a non-empty number stores it and then performs
 * a click on this row, so the row's own click handling runs as if the user had tapped it.
 */
package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import org.belrito.android.R;

/**
 * A checkable view showing a selectable action; the action can take a parameter.
 */
public class PresenceRulesAction extends RelativeLayout implements Checkable {
    /**
     * Action codes held in action. Only ACTION_FORWARDTONUMBER shows the parameter area; every
     * other value hides it. A new row starts as ACTION_NONE.
     */
    public static final int ACTION_FORWARDTONUMBER = 0;
    public static final int ACTION_FORWARDTOVOICE = 1;
    public static final int ACTION_SILENTALERT = 2;
    public static final int ACTION_CLEAR = 3;
    public static final int ACTION_NONE = 4;

    /**
     * Must be an Activity, because update() casts it to call runOnUiThread; the dialog is also
     * built with it.
     */
    private Context context;

    private TextView titleHolder;
    private TextView paramHolder;
    private RelativeLayout param_layout;
    private ImageButton edit;
    private RadioButton radiobutton;

    /**
     * Empty defaults keep the param.isEmpty() calls in update() valid before any setter runs.
     */
    private String title = "";
    private String param = "";
    private int action = ACTION_NONE;

    /**
     * Kept only so showParamDialog can tell whether a dialog is still on screen.
     */
    private ThemedAlertDialog paramDialog; // param dialog

    @Override
    protected void onAttachedToWindow() {
        // Refreshing on attach applies any title, param or action set before the view had a
        // window.
        super.onAttachedToWindow();
        update();
    }

    public PresenceRulesAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Passing true attaches the inflated children to this view, so initView can only find them
        // after this call.
        LayoutInflater.from(context).inflate(R.layout.presence_rules_action, this, true);
        initView();
    }

    private void initView() {
        titleHolder = (TextView) findViewById(R.id.title);
        param_layout = (RelativeLayout) findViewById(R.id.param_layout);
        paramHolder = (TextView) findViewById(R.id.param);
        // The parameter text and edit icon start hidden; update() shows them only for
        // forward-to-number.
        paramHolder.setVisibility(View.GONE);
        edit = (ImageButton) findViewById(R.id.edit);
        edit.setVisibility(View.GONE);
        radiobutton = (RadioButton) this.findViewById(R.id.radiobutton);
    }

    /**
     * Updates the state of child views based on the title, param and action.
     */
    private void update() {
        // Views must be updated from the UI thread.
        ((Activity) context).runOnUiThread(new Runnable() {
            // Runs later on the UI thread and reads the fields at that moment, so several setters
            // in a row end with the latest values shown.
            public void run() {
                if (titleHolder != null) {
                    titleHolder.setText(title);
                }

                if (paramHolder != null) {
                    // The parameter text is drawn disabled while no number is set, which greys the
                    // placeholder prompt.
                    paramHolder.setEnabled(!param.isEmpty());

                    if (action == ACTION_FORWARDTONUMBER) {
                        paramHolder.setVisibility(View.VISIBLE);

                        // With no number, the prompt text is shown and the area gets no focus, no
                        // pressable background and no edit icon; the dialog can still be opened by
                        // calling showParamDialog directly.
                        if (param.isEmpty()) {
                            paramHolder.setText(R.string.presence_rule_enter_number);
                            param_layout.setClickable(false);
                            param_layout.setFocusable(false);
                            param_layout.setBackgroundResource(android.R.color.transparent);
                            if (edit != null) {
                                edit.setVisibility(View.GONE);
                            }
                        } else {
                            paramHolder.setText(param);
                            // Once a number exists, tapping the area opens the dialog to change
                            // it.
                            param_layout.setOnClickListener(paramClicklistener);
                            param_layout.setFocusable(true);
                            param_layout.setBackgroundResource(R.drawable.pressable_background);
                            if (edit != null) {
                                edit.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        paramHolder.setVisibility(View.GONE);
                        if (edit != null) {
                            edit.setVisibility(View.GONE);
                        }
                    }
                }
           }
        });
    }

    private View.OnClickListener paramClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showParamDialog();
        }
    };

    public void showParamDialog() {
        // A new dialog is built only when none exists or the previous one has closed, so repeated
        // taps do not stack dialogs.
        if (paramDialog == null || !paramDialog.isShowing()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // build view
            LinearLayout content = new LinearLayout(context);
            int offsetTopBottom = ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetMedium);
            content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);

            final EditText input = new EditText(context);
            // Prefilled with the current number, so editing starts from it.
            input.setText(param);
            input.setHint(R.string.presence_rule_enter_number);
            input.setHintTextColor(ContextCompat.getColor(context, R.color.hint_color));
            // The phone input class brings up a dial-pad style keyboard.
            input.setInputType(InputType.TYPE_CLASS_PHONE);

            content.addView(input, params);

            // build dialog
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);

            builder.setContentView(content).setTitle(R.string.presence_rule_forward_to_number).setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ContextUtils.hideSoftInput(context, input);
                            // An empty entry shows a toast, and this branch does not dismiss, so
                            // the user stays in the dialog.
                            if (input.getText().toString().isEmpty()) {
                                Toast.makeText(context, R.string.numberremind, Toast.LENGTH_SHORT).show();
                            } else {
                                // setParam calls update(), which for forward-to-number shows the
                                // new number and the edit icon.
                                setParam(input.getText().toString());

                                dialog.dismiss();

                                // Clicking the row after storing the number lets its click
                                // listener select this action.
                                performClick();
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ContextUtils.hideSoftInput(context, input);
                            dialog.dismiss();
                        }
                    });

            paramDialog = builder.build();
            paramDialog.show();
        }
    }

    /**
     * @return true if a non-empty parameter is set
     */
    public boolean hasParam() {
        // TextUtils.isEmpty treats null and "" alike, so both give false.
        return !TextUtils.isEmpty(param);
    }

    /**
     * Getters and setters
     */

    public String getTitle() {
        return title;
    }

    public void setTitle(int titleResouce) {
        // -1 leaves the current title unchanged, but the views are still refreshed.
        if (titleResouce != -1) {
            String title = getResources().getString(titleResouce);
            this.title = title;
        }

        update();
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        // update() calls param.isEmpty(), so a null value here ends in a NullPointerException on
        // the UI thread.
        this.param = param;
        update();
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
        update();
    }

    @Override
    public void setChecked(boolean checked) {
        // If the radio button was not found, checking does nothing and isChecked reports false.
        if (radiobutton != null) {
            radiobutton.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        if (radiobutton != null) {
            return radiobutton.isChecked();
        }

        return false;
    }

    @Override
    public void toggle() {
        if (radiobutton != null) {
            radiobutton.toggle();
        }
    }
}
