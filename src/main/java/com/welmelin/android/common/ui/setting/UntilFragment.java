/*
 * Lets the user pick when a setting expires: never, in one, two or four hours, in one day, or at a
 * custom date and time chosen in a dialog. onCreate loads any stored expiration from
 * PersonalAssistantBusinessLogic into timePicked, or falls back to "forever" when none is enabled
 * or it cannot be parsed. onListItemClick or the dialog's Set button recomputes timePicked, writes
 * it back to the business logic and calls updateDateFields. updateDateFields refreshes the status
 * text and the custom row's label. The list rows, their checked state and the isForeverSet flag
 * are shared by the click handler, the adapter and the text updates.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrito.android.common.module.PersonalAssistantBusinessLogic;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.belrito.android.R;

public class UntilFragment extends ListFragment {   
    public static String FOREVER = "Forever";
    public static final String TIME = "TIME";
    private TextView activeUntilTextView;
    private UntilListAdapter adapter;
    /**
     * Rows of the list, added in onViewCreated in the same order as the FEATURE_ ids, so a feature
     * id is also its row index; updateDateFields and updateActiveTextView rely on this when they
     * index the list by those constants.
     */
    private ArrayList<UntilListEntry> untilList = new ArrayList<UntilListEntry>();
    /**
     * The expiration instant currently shown; each list click replaces it with a fresh Calendar,
     * and the dialog's Set button replaces it with the dialog's own Calendar.
     */
    private Calendar timePicked;
    /**
     * These ids double as row positions in untilList, so changing a value or the order of the adds
     * in onViewCreated changes which row a constant points at.
     */
    final int FEATURE_FOREVER = 0;
    final int FEATURE_1_HOUR = 1;
    final int FEATURE_2_HOURS = 2;
    final int FEATURE_4_HOURS = 3;
    final int FEATURE_1_DAY = 4;
    final int FEATURE_CUSTOM_TIME_DATE = 5;   
    private PersonalAssistantBusinessLogic businessLogic;
    /**
     * True when no expiration applies; it decides whether updateActiveTextView shows the "forever"
     * wording or a date, and whether onListItemClick clears or stores the expiration.
     */
    private boolean isForeverSet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        businessLogic = PersonalAssistantBusinessLogic.getInstance();
        // A stored expiration string that fails to parse is treated the same as a disabled
        // expiration: the current time with the flag set to forever.
        if (businessLogic.isExpirationTimeEnabled()) {
            try {
                timePicked = 
                    PersonalAssistantBusinessLogic.getCalendarFromDateString(
                            businessLogic.getExpirationTime());
            } catch (ParseException e) {
                timePicked = Calendar.getInstance();
                isForeverSet = true;
            }
        } else {
            timePicked = Calendar.getInstance();
            isForeverSet = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.until_fragment_layout, container, false);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        untilList.add(new UntilListEntry(getString(R.string.forever), FEATURE_FOREVER));
        untilList.add(new UntilListEntry(getString(R.string.hour_1), FEATURE_1_HOUR));
        untilList.add(new UntilListEntry(getString(R.string.hours_2), FEATURE_2_HOURS));
        untilList.add(new UntilListEntry(getString(R.string.hours_4), FEATURE_4_HOURS));
        untilList.add(new UntilListEntry(getString(R.string.day_1), FEATURE_1_DAY));
        Calendar cal = Calendar.getInstance();
        // Moves the date one month ahead; the default lenient Calendar carries overflow, so Jan 31
        // becomes Feb 31, which normalizes to Mar 3 in a non-leap year.
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);      
        // This label is only the initial text; updateDateFields, which runs from onResume,
        // overwrites it with timePicked.
        untilList.add(new UntilListEntry(formatDate(cal, getActivity()), FEATURE_CUSTOM_TIME_DATE));
        
        adapter = new UntilListAdapter(getActivity(), untilList);
        setListAdapter(adapter);
         
        activeUntilTextView = (TextView) view.findViewById(R.id.active_until);
        // This must come after the list is built, because in the forever case updateActiveTextView
        // reads the title of row FEATURE_FOREVER.
        updateActiveTextView(getFormattedTimePicked());
        
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.until_toolbar);
        Activity activity = getActivity();
        // The toolbar is only set up when the layout has one and the host is an AppCompatActivity,
        // because setSupportActionBar exists only there.
        if (toolbar != null && activity instanceof AppCompatActivity) {
             toolbar.setTitle(R.string.until);
             toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
             ((AppCompatActivity)activity).setSupportActionBar(toolbar);
             toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {                     
                     // Back navigation pops the parent fragment's child back stack, so this
                     // fragment has to be hosted as a child fragment for this click to work.
                     getParentFragment().getChildFragmentManager().popBackStack();
                 }
             });
         }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the labels each time the fragment resumes; updateDateFields returns early if
        // the adapter has not been set yet.
        updateDateFields();
    }

    private String getFormattedTimePicked() {
        return formatDate(timePicked, getActivity());
    }

    /**
     * Opens a dialog whose pickers write into a local Calendar that starts one month from now;
     * only the Set button copies it into timePicked and stores it, while Cancel drops it.
     */
    private void showTimeDataPickerDialog() {
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
        
        // custom dialog
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.time_and_date_picker_layout);
        dialog.setTitle(getString(R.string.choose_date));
        
        TimePicker.OnTimeChangedListener onTimeSetListener = new TimePicker.OnTimeChangedListener() {           
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);              
            }
        };
        
        TimePicker tp = (TimePicker) dialog.findViewById(R.id.timePicker);        
        tp.setOnTimeChangedListener(onTimeSetListener);
        
        DatePicker.OnDateChangedListener onDateChangeListener = new DatePicker.OnDateChangedListener() {           
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                // Only year, month and day are replaced here, so an hour and minute already set by
                // the time listener are kept.
                cal.set(year, monthOfYear, dayOfMonth);              
            }
        };
     
        
        DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);        
        // Subtracting one second keeps today selectable, while earlier days are blocked.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
                cal.get(Calendar.DATE), onDateChangeListener);
                
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
                dialog.dismiss();              
            } 
        });
        
        Button setButton = (Button) dialog.findViewById(R.id.setButton);
        setButton.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
                // timePicked now refers to the dialog's Calendar object itself; the expiration is
                // enabled and stored as formatted text before the labels refresh.
                timePicked = cal;
                businessLogic.setExpirationTimeEnabled(true);
                businessLogic.setExpirationTime(
                        PersonalAssistantBusinessLogic.formatTimeDate(timePicked));
                updateDateFields();
                dialog.dismiss();              
            } 
        });
        
        dialog.show();       
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Every choice is measured from the current time, not from the previously picked time.
        timePicked = Calendar.getInstance();
        int featureId = untilList.get(position).getFeatureId();     
        selectEntry(featureId);       
        // Cleared for every choice, and set again only by the FOREVER case below.
        isForeverSet = false;
        
        switch(featureId) {
        case FEATURE_1_DAY:
            timePicked.set(Calendar.DATE, timePicked.get(Calendar.DATE) + 1);
            break;
        case FEATURE_1_HOUR:
            // Calendar.HOUR is the 12-hour field; the lenient Calendar carries overflow, so at 11
            // AM setting it to 12 gives 12 PM, and 11 PM plus 1 gives midnight on the next day.
            timePicked.set(Calendar.HOUR, timePicked.get(Calendar.HOUR) + 1);
            break;
        case FEATURE_CUSTOM_TIME_DATE:
            showTimeDataPickerDialog();
            // Returns before anything is stored; for this row the dialog's Set button does the
            // storing and refreshing.
            return;
        case FEATURE_FOREVER:            
            // At this point the flag is still false, so this shows an empty date; updateDateFields
            // below redraws the text once the flag is true.
            updateActiveTextView("");
            isForeverSet = true;
            break;
        case FEATURE_2_HOURS:
            timePicked.set(Calendar.HOUR, timePicked.get(Calendar.HOUR) + 2);
            break;
        case FEATURE_4_HOURS:
            timePicked.set(Calendar.HOUR, timePicked.get(Calendar.HOUR) + 4);
            break;
        }
        
        // Forever disables the expiration and stores an empty string; every other choice stores
        // timePicked formatted by the business logic.
        if (isForeverSet) {
            businessLogic.setExpirationTimeEnabled(false);
            businessLogic.setExpirationTime("");
        } else {
            businessLogic.setExpirationTimeEnabled(true);
            businessLogic.setExpirationTime(
                    PersonalAssistantBusinessLogic.formatTimeDate(timePicked));
        }
        updateDateFields();
    }

    /**
     * Leaves exactly the row with featureId checked, and clears the check on all other rows.
     */
    private void selectEntry(int featureId) {
        for (UntilListEntry entry : untilList) {
            entry.setChecked(entry.getFeatureId() == featureId);
        }
        adapter.notifyDataSetChanged();
    }
    
    private void updateDateFields() {
        if (untilList == null || adapter == null) {
            return;
        }        
        updateActiveTextView(getFormattedTimePicked());
        // Rewrites the custom row's label with the picked time. In the forever case this is the
        // current time captured at the click.
        untilList.get(FEATURE_CUSTOM_TIME_DATE).setName(getFormattedTimePicked());
        adapter.notifyDataSetChanged();        
    }
    
    /**
     * In the forever case the date argument is ignored and the text becomes the active label plus
     * the title of the forever row.
     */
    private void updateActiveTextView(String date) {  
        if (isForeverSet) {
            activeUntilTextView.setText(getString(R.string.active) 
                    + " " 
                    + untilList.get(FEATURE_FOREVER).getTitle());
        } else {
            activeUntilTextView.setText(getString(R.string.active_until) 
                    + " " 
                    + date);
        }
    }
 
    /**
     * Draws each entry as a CheckedTextView that shows its title and checked state.
     */
    public static class UntilListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<UntilListEntry> entryList; 

        public UntilListAdapter(Context context, ArrayList<UntilListEntry> list) {
            // It keeps the fragment's list itself, so changes made to the entries show up after
            // notifyDataSetChanged.
            entryList = list;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return entryList.size();
        }

        public Object getItem(int position) {
            return entryList.get(position);
        }

        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.checked_list_item_general, null);

                // Creates a ViewHolder and store a reference to the child view
                // we want to bind data to.
                holder = new ViewHolder();
                holder.checkedTextView = (CheckedTextView) convertView.findViewById(R.id.checkedTextView);
                         
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the CheckedTextView.
                holder = (ViewHolder) convertView.getTag();
            }
           
            // Bind the data efficiently with the holder
            UntilListEntry entry = entryList.get(position);
            holder.checkedTextView.setText(entry.getTitle());
            holder.checkedTextView.setChecked(entry.isChecked());

            return convertView;
        }

        static class ViewHolder {
            CheckedTextView checkedTextView; 
        }
    }
    
    /**
     * A row in the list: a display title, a fixed feature id and a checked flag that selectEntry
     * keeps in step with the user's choice.
     */
    class UntilListEntry {
        private String entryTitle;
        private int entryId;
        private boolean isChecked = false;
        
        public UntilListEntry(String entryName, int featureId) {
            entryTitle = entryName;
            entryId = featureId;
        }
        
        public String getTitle() {
            return entryTitle;
        }
        
        /**
         * Replaces the title the adapter displays; the feature id stays the same.
         */
        public void setName(String entryName) {
            entryTitle = entryName;
        }
        
        public boolean isChecked() {
            return isChecked;
        }
        
        public void setChecked(boolean isEnabled) {
            isChecked = isEnabled;
        }
        
        public int getFeatureId() {
            return entryId;
        }
    }
    
    /**
     * Formats the instant using the device's date setting together with its 12- or 24-hour time
     * choice; a null Calendar gives an empty string.
     */
    public static String formatDate(Calendar cal, Context ctx) {
        if (cal == null) {
            return "";
        }
        Date d = cal.getTime();
        DateFormat dateTimeDisplay = getSystemDateFormatter(ctx);
        String dateTime = dateTimeDisplay.format(d);

        return dateTime;
    }

    public static DateFormat getSystemDateFormatter(Context ctx) {
        // Reads the date pattern from the system settings; when it is empty, the pattern
        // MM/dd/yyyy is used instead.
        String f = Settings.System.getString(ctx.getContentResolver(), Settings.System.DATE_FORMAT);
        DateFormat df = null;
        if (TextUtils.isEmpty(f)) {
            df = new SimpleDateFormat("MM/dd/yyyy " + getTimeFormatString(ctx));
        } else {
            // Dashes become slashes, so a setting of yyyy-MM-dd with 24-hour time gives the
            // pattern "yyyy/MM/dd HH:mm".
            df = new SimpleDateFormat(f.replace("-", "/")
                    + " " + getTimeFormatString(ctx));
        }

        return df;
    }

    private static String getTimeFormatString(Context ctx) {
        boolean is24 = android.text.format.DateFormat.is24HourFormat(ctx);
        // "HH:mm" shows 0-23 hours; "hh:mm a" shows 1-12 hours with an AM/PM marker.
        return is24 ? "HH:mm" : "hh:mm a";
    }
}
