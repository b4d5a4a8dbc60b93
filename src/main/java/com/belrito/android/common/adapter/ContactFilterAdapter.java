/*
 * Feeds a contact filter spinner from FilterItem entries, some of which are ContactFilterItem
 * instances that can be checked. When the parent is a Spinner, getView inflates a summary view
 * showing the item's spinner title or, if that is null, its title. For any other parent, and for
 * all drop-down rows, the item builds its own view from the inflater. checkItem clears the check
 * on every ContactFilterItem, sets it on the chosen one, and then redraws.
 */
package com.belrito.android.common.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.view.ContactFilterItem;
import com.belrito.android.common.view.listener.FilterItem;

import java.util.List;

import org.belrito.android.R;

public class ContactFilterAdapter extends ArrayAdapter<FilterItem> {

    public enum RowType {
        LIST_ITEM,
        HEADER_ITEM
    }

    /**
     * Same list passed to the super constructor; getView and checkItem index into it directly.
     */
    List<FilterItem> mItems = null;
    private LayoutInflater mInflater;

    public ContactFilterAdapter(Activity activity, List<FilterItem> items) {
        super(activity, 0 , items);
        mItems = items;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        // Each item reports its own row type.
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // The closed spinner gets a freshly inflated summary view; any other parent gets the same
        // view as a drop-down row.
        if (parent instanceof Spinner){    
            view = mInflater.inflate(R.layout.contact_filter_spinner_layout, parent, false);

            TextView selectedItemView = (TextView) view.findViewById(R.id.selectedItem);

            // Items that are not ContactFilterItem leave the summary text as the layout defines
            // it.
            if (selectedItemView != null) {
                FilterItem item = mItems.get(position);
                if (item instanceof ContactFilterItem) {
                    ContactFilterItem contactFilterItem = (ContactFilterItem) item;
                    // A null spinner title falls back to the item's regular title.
                    if (contactFilterItem.getSpinnerTitle() != null) {
                        selectedItemView.setText( contactFilterItem.getSpinnerTitle());
                    }
                    else {
                        selectedItemView.setText( contactFilterItem.getTitle());
                    }
                    TextView appTitle = (TextView) view.findViewById(R.id.appName);
                    if (appTitle != null) {
                        // For filter ids 4 and 2, hide the application title and use the primary text color
                        if (( contactFilterItem.getItemId()) != 4 && 
                                contactFilterItem.getItemId() != 2) {
                            appTitle.setVisibility(View.VISIBLE);
                            selectedItemView.setTextColor(ContextCompat.getColor(getContext(), R.color.spinner_title_secondary_text_color) );
                        }
                        else {
                            appTitle.setVisibility(View.GONE);
                            selectedItemView.setTextColor(ContextCompat.getColor(getContext(), R.color.spinner_title_primary_text_color) );
                        }
                    }
                }
            }
        }
        else {
            view = getDropDownView(position, convertView, parent); 
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The convertView is not passed on, so the item builds the whole row on each call.
        View view = getItem(position).getView(mInflater);

        return view;
    }

    public void checkItem(int elementPosition) {
        FilterItem item = mItems.get(elementPosition);
        // Choosing any other kind of FilterItem changes no checks but still triggers a redraw.
        if (item instanceof ContactFilterItem) {
            removeAllChecks();
            ((ContactFilterItem)item).setChecked(true);
        }
        notifyDataSetChanged();
    }


    /**
     * Clears every ContactFilterItem before checkItem sets the chosen one, so the chosen item ends
     * up as the only checked one among them.
     */
    private void removeAllChecks() {
        for (FilterItem item : mItems) {
            if (item instanceof ContactFilterItem) {
                ((ContactFilterItem)item).setChecked(false);
            }
        }
    }
}
