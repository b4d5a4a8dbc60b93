/*
 * Android helpers that act on a Context: showing or hiding the soft keyboard, sending SMS through
 * the messaging app, opening the dialer, converting dimensions to pixels, checking telephony
 * support, opening the help URL and placing test echo calls. SMS and test calls can first show a
 * ThemedAlertDialog list. A tap dismisses it and calls back into the single-number SMS method or
 * the private test-call method. Test-call numbers are picked from the configured list by the
 * current language.
 */
package com.welmelin.android.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.TestNumber;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.BackgroundToast;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContextUtils {

    public static void hideSoftInput(final Context context, final View v) {
        // Does nothing if either argument is null; the view is used only for its window token.
        if(context != null && v != null) {
            InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(final Context context, final View v) {
        if(context != null && v != null) {
            InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(v, 0);
            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The list must not be null. An empty list does nothing, one number goes straight to the
     * messaging app, and two or more open a chooser titled with the contact name.
     */
    public static void sendSmsMms(Activity activity, ArrayList<String> numbers, String contactName) {
        if(!numbers.isEmpty()) {
            if (numbers.size() > 1) {
                showNumberChooserDialog(activity, numbers, contactName);
            } else {
                sendSmsMms(activity, numbers.get(0));
            }
        }
    }

    public static void sendSmsMms(Activity activity, String number) {
        if(!TextUtils.isEmpty(number)) {
            Intent sendIntent= new Intent(Intent.ACTION_SENDTO);
            // The number is percent-encoded, so "+1 555" becomes "smsto:%2B1%20555".
            Uri uri = Uri.parse("smsto:" + Uri.encode(number));
            sendIntent.setData(uri);

            try {
                activity.startActivity(sendIntent);
            } catch (ActivityNotFoundException e) {
                BackgroundToast.show(activity, activity.getString(R.string.feature_not_supported));
            }
        }
    }

    private static void showNumberChooserDialog(final Activity activity, ArrayList<String> numbers, String contactName) {
        ArrayList<DialogListItem> menuItems = new ArrayList<DialogListItem>();

        for(String number : numbers) {
            menuItems.add(new DialogListItem(number));
        }

        final DialogListAdapter adapter = new DialogListAdapter(activity, menuItems);
        ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.listitem_divider_color));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.listview_background));
        list.setAdapter(adapter);
        ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(activity);
        menuBuilder.setTitle(contactName).setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true);
        // The dialog is built before the click listener is set so that the listener can close it.
        // Each row's text is the number itself.
        final ThemedAlertDialog contextMenu = menuBuilder.build();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String numberToCall = adapter.getItem(position).getText().toString();
                // The dialog is dismissed first, then the chosen number goes through the
                // single-number overload, so an empty row text sends nothing.
                contextMenu.dismiss();

                sendSmsMms(activity, numberToCall);
            }

        });
        contextMenu.show();
    }

    public static void prepopulateNativeDialer(Context context, String resultNumber) {
        if(!TextUtils.isEmpty(resultNumber)) {
            //Opening the dialer and waiting for the user to press the call button.
            // Remembering the emergency number in the application
            ClientCommonApplication clientApplication = ClientCommonApplication.getInstance();
            // The number is remembered as the last emergency number only when emergency VoIP call
            // suggestion is enabled; the dialer opens either way.
            if (clientApplication.getUCConfiguration().isEmergencyVOIPCallSuggestionEnabled()) {
                clientApplication.setLastEmergencyNumber(resultNumber);
            }
            // ACTION_DIAL only fills in the dialer; the user still has to press call.
            Intent callintent = new Intent(Intent.ACTION_DIAL);
            callintent.setData(Uri.parse("tel:" + resultNumber));
            context.startActivity(callintent);
        }
    }

    /**
     * Convert density-independent pixels into pixels
     */
    public static int translateDIPToPixels(Context context, double value) {
        // applyDimension scales by the display density and the result is rounded up: 10 dp at
        // density 1.5 gives 15, and 1 dp at 1.5 gives 2.
        return ((int) Math.ceil(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, (float)value, context.getResources().getDisplayMetrics())));
    }

    public static int translateDimensionToPixels(Context context, int dimensionId) {
        // getDimensionPixelOffset truncates any fractional part instead of rounding it.
        return context.getResources().getDimensionPixelOffset(dimensionId);
    }

    public static int translateAttributeDimensionToPixels(Context context, int attributeId) {
        TypedValue typedValue = new TypedValue();
        // resolveAttribute with resolveRefs set to true follows references to the final value. The
        // dimension is then cast to int, dropping any fraction.
        context.getTheme().resolveAttribute(attributeId, typedValue, true);
        float value = typedValue.getDimension(context.getResources().getDisplayMetrics());

        return (int)value;
    }

    public static boolean hasPhoneCapabilities(Context context) {
        TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = telMgr.getPhoneType();
        // Any phone type other than PHONE_TYPE_NONE, such as GSM, CDMA or SIP, counts as having
        // phone capabilities.
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static void launchHelpLink(Activity activity) {

        // The help URL comes from shared preferences and is opened by whichever app handles
        // ACTION_VIEW for it.
        Uri uri = Uri.parse(UCSharedPreference.getHelpUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    public static void handleTestCall(Context context) {
        // Without a video license the voice test call starts at once; with one, the user first
        // picks voice or video.
        if (!LicenseManager.getInstance().isVideoLicensed()) {
            handleTestCall(context, false);
        } else {
            showTestCallTypeChooser(context);
        }
    }

    private static void showTestCallTypeChooser(final Context context) {

        ArrayList<DialogListItem> menuItems = new ArrayList<DialogListItem>();

        // 1000: voice echo call, 1012: video echo call
        menuItems.add(new DialogListItem(context.getString(R.string.contextmenu_voicecall), 1000));
        menuItems.add(new DialogListItem(context.getString(R.string.contextmenu_videocall), 1012, true));

        final DialogListAdapter adapter = new DialogListAdapter(context, menuItems);
        ListView list = new ListView(context);
        list.setDivider(ContextCompat.getDrawable(context, R.color.listitem_divider_color));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(context, R.color.listview_background));
        list.setAdapter(adapter);
        ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(context);
        menuBuilder.setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true);
        final ThemedAlertDialog contextMenu = menuBuilder.build();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int selected = adapter.getItem(position).getCommand();

                // Each row carries its command code. Any other code just closes the dialog without
                // placing a call.
                switch (selected) {
                    case 1000:
                        handleTestCall(context, false);
                        break;
                    case 1012:
                        handleTestCall(context, true);
                        break;
                    default:
                        break;
                }
                contextMenu.dismiss();
            }

        });
        contextMenu.show();
    }

    private static void handleTestCall(Context context, boolean isVideo) {
        ArrayList<TestNumber> testNumberList = ClientCommonApplication.getInstance().getUCConfiguration().getTestNumberList();
        // The first configured test number is the fallback, so the list needs at least one entry
        // or get(0) throws.
        String resultNumber = testNumberList.get(0).getNumber();
        for (TestNumber testNumber: testNumberList) {
            // The first entry whose language equals the language saved in preferences wins, and
            // the loop stops there.
            if(testNumber.getLanguage().equals(UCSharedPreference.getLanguage())) {
                resultNumber = testNumber.getNumber();
                break;
            }
        }

        CallHelper callHelper = new CallHelper(context);
        // call option 5: video, 3: audio
        if(isVideo ) {
            callHelper.makeEchoCall(resultNumber, 5);
        } else {
            callHelper.makeEchoCall(resultNumber, 3);
        }
    }
}
