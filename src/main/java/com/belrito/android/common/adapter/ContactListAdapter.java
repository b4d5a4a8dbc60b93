/*
 * Feeds an Android list with contacts, either as a flat search result or, when a favorites group
 * is given, as two sections each headed by a title row. getCount and getItem map each position to
 * either a title String or a contact, and getView picks a title or contact layout by that type.
 * Recycled rows are reused through a ViewHolder kept in the view tag. Contact rows show the name
 * (highlighted while a search string is set), an avatar, a presence icon, a status note, and a
 * highlighted background for the contact chosen through setSelectedContact. Changing the data or
 * the selection calls notifyDataSetChanged so the list redraws.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.view.utils.TextHighlighter;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ResUtils;

import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContactListAdapter extends BaseAdapter {

    private Context context;

    /**
     * The adapter reads this list directly rather than a copy, so callers should pass a new list
     * through updateContacts instead of changing it in place.
     */
    private List<AbstractContact> list;

    // Search text to highlight in contact names (empty when not searching)
    private String searchStr;

    /**
     * Null means search mode: a flat list with no section titles. Non-null adds an "All Contacts"
     * title and, if the group has members, a "Favorites" section above it.
     */
    private Group favorites;

    /**
     * The single contact drawn with the selected background; null when nothing is selected.
     */
    private AbstractContact mSelectedContact;

    private XmppAvatarManager xmppAvatarManager;

    private TextHighlighter textHighlighter;

    private LayoutInflater layoutInflater;

    private Drawable favoriteIcon;

    private int favoriteIconPadding;

    public ContactListAdapter(Context aContext,
                              List<AbstractContact> aList,
                              Group aFavorites) {
        // Sectioned mode with no search text, so names are drawn without highlighting.
        this(aContext, aList, aFavorites, "");
    }

    public ContactListAdapter(Context aContext,
                              List<AbstractContact> aList,
                              String aSearchStr) {
        // Search mode: favorites is null, so getItem maps positions straight onto the list.
        this(aContext, aList, null, aSearchStr);
    }

    private ContactListAdapter(Context aContext,
                               List<AbstractContact> aList,
                               final Group aFavorites,
                               String aSearchStr) {
        list = aList;
        context = aContext;
        favorites = aFavorites;
        searchStr = aSearchStr;
        // The avatar manager and the drawables are fetched once here rather than on every getView
        // call.
        xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
        textHighlighter = new TextHighlighter(aContext);
        layoutInflater = (LayoutInflater)aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        favoriteIcon = ContextCompat.getDrawable(aContext, R.drawable.favorite_buddy_list);
        favoriteIconPadding = aContext.getResources().getDimensionPixelOffset(R.dimen.offsetSmall);
    }

    @Override
    public int getItemViewType(int position) {
        final Object obj = getItem(position);
        // Type 0 is a title row and type 1 is any contact. XMPP and extended contacts share type 1
        // because both inflate the same contact layout, so a recycled row of that type fits
        // either.
        return obj instanceof String ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        int count = list.size();
        // An empty contact list yields 0 even when favorites has members, so nothing is shown.
        // Example: 5 contacts and 2 favorites give 5 + 1 + 2 + 1 = 9 rows.
        if (count != 0 && favorites != null) {
            //title itself for "All Contacts"
            count++;
            if (!favorites.getContacts().isEmpty()) {
                //Group listitem and title itself for "Favorites"
                count = count + favorites.getContacts().size() + 1;
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        if (favorites == null) {
            // For Search
            return list.get(position);
        } else {
            // Section titles are part of the item positions
            if (favorites.getContacts().isEmpty()) {
                // With no favorites, position 0 is the "All Contacts" title and every later
                // position is shifted back by one into the list.
                return position == 0 ? context.getString(R.string.all_contacts) :
                    list.get(position - 1);
            } else {
                // Layout is Favorites title, favorites, All Contacts title, then contacts. With 2
                // favorites and 5 contacts, position 0 is the Favorites title and 1–2 are
                // favorites. Position 3 equals 9 - 5 - 1, so it is the All Contacts title.
                // Positions 4–8 map to list indexes 0–4 via position - 2 - 2.
                return position == 0 ? context.getString(R.string.favorites)
                        : position < favorites.getContacts().size() + 1
                        ? favorites.getContacts().get(position - 1)
                        : position == getCount() - list.size() - 1
                        ? context.getString(R.string.all_contacts) : list.get(position
                        - favorites.getContacts().size() - 2);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever rows shift.
        return position;
    }

    public void updateContacts(List<AbstractContact> aList, Group aFavorites) {
        // Each overload resets all three fields. The one-argument form therefore also drops
        // favorites and clears any search text.
        updateContacts(aList, aFavorites, "");
    }

    public void updateContacts(List<AbstractContact> aList) {
        updateContacts(aList, null, "");
    }

    public void updateContacts(List<AbstractContact> aList, String aSearhStr) {
        updateContacts(aList, null, aSearhStr);
    }

    private void updateContacts(List<AbstractContact> aList, Group aFavorites, String aSearchStr) {
        list = aList;
        favorites = aFavorites;
        searchStr = aSearchStr;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Object contact = getItem(position);

        View result;

        if (contact instanceof String) {
            result = getTitleView(convertView, parent, (String) contact);
        } else if (contact instanceof XMPPContact) {
            result = getXMPPContactView(convertView, parent, (XMPPContact) contact);
        } else {
            // Any contact that is not an XMPPContact must be an ExtendedContact, or this cast
            // throws.
            result = getExtendedContactView(convertView, parent, (ExtendedContact) contact);
        }

        return result;
    }

    private View getTitleView(View convertView, ViewGroup parent, String title) {
        ViewHolder viewHolder;

        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.addressbook_item_title, parent,
                    false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.favoriteIndicator = (ImageView) convertView.findViewById(R.id.favorite_indicator);
            viewHolder.groupOverflow = (ImageButton) convertView.findViewById(R.id.group_overflow);

            convertView.setTag(viewHolder);
        } else {
            // getItemViewType keeps title rows apart from contact rows, so this tag is always a
            // holder built for the title layout.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.title.setText(title);
        // The star shows only when the title text equals the group's name. Title strings come from
        // resources, so this depends on the group name matching the localized string.
        if (favorites != null && favorites.getName().equals(title)) {
            viewHolder.favoriteIndicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.favoriteIndicator.setVisibility(View.GONE);
        }
        // The overflow button is hidden on every title row in this adapter.
        viewHolder.groupOverflow.setVisibility(View.GONE);
        return convertView;
    }

    private View getExtendedContactView(View convertView, ViewGroup parent, ExtendedContact contact) {
        ViewHolder viewHolder;

        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.contact_info_layout_raw, parent,
                    false);

            viewHolder = createViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        populateNameField(viewHolder, contact);

        // Null only when the contact has no JID. Otherwise a real or temporary XMPP contact is
        // used for avatar and presence.
        XMPPContact xmppContact = getXMPPContact(contact);

        if (xmppContact == null) {
            populateNonXMPPContact(viewHolder, contact);
        } else {
            populateXMPPContact(viewHolder, xmppContact);
        }

        populateItemSelection(convertView, contact);

        return convertView;
    }

    private View getXMPPContactView(View convertView, ViewGroup parent, XMPPContact contact) {
        ViewHolder viewHolder;

        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.contact_info_layout_raw, parent,
                    false);

            viewHolder = createViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        populateNameField(viewHolder, contact);
        populateXMPPContact(viewHolder, contact);
        populateItemSelection(convertView, contact);

        return convertView;
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.presenceIcon = (ImageView) view.findViewById(R.id.presenceicon);
        viewHolder.freeText = (TextView) view.findViewById(R.id.presencemessage);
        viewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
        viewHolder.name = (TextView) view.findViewById(R.id.contactname);

        return viewHolder;
    }

    private void populateNameField(ViewHolder aViewHolder, AbstractContact aContact) {
        // Highlighting runs only when a search string is non-empty; empty or null shows the plain
        // display name.
        if (TextUtils.isEmpty(searchStr)) {
            aViewHolder.name.setText(aContact.getDisplayName());
        } else {
            // Highlight the search if set
            CharSequence name = textHighlighter.getHighlightedName(aContact.getDisplayName(),
                    searchStr );
            aViewHolder.name.setText(name);
        }
    }

    private void populateXMPPContact(ViewHolder aViewHolder, XMPPContact aXMPPContact) {
        String uri = aXMPPContact.getUri();
        // The URI is stored on the avatar view before loading. populateNonXMPPContact clears this
        // tag, so a recycled row does not keep the previous contact's URI.
        aViewHolder.avatar.setTag(uri);

        xmppAvatarManager.displayImage(uri, aViewHolder.avatar);

        ResUtils.populateXMPPStatusResId(aXMPPContact, aViewHolder.presenceIcon);
        // not to show presence icon if it doesn't exist
        if (aViewHolder.presenceIcon.getVisibility() == View.GONE) {
            // INVISIBLE, unlike GONE, keeps the icon's space so rows without a presence icon stay
            // aligned with rows that have one.
            aViewHolder.presenceIcon.setVisibility(View.INVISIBLE);
        }

        if (!aXMPPContact.isOffline() && ClientCommonApplication.getInstance().isXmppConnected()) {
            aViewHolder.freeText.setText(aXMPPContact.getNote());
        } else {
            // The note is cleared explicitly because a recycled row may still hold another
            // contact's note.
            aViewHolder.freeText.setText("");
        }
    }

    private void populateNonXMPPContact(ViewHolder aViewHolder, ExtendedContact aContact) {
        aViewHolder.avatar.setTag(null);

        // Contacts with conference numbers get the conference image; all others get the default
        // avatar.
        if (!aContact.getConfNumberList().isEmpty()) {
            aViewHolder.avatar.setImageResource(R.drawable.avatar_conference);
        } else {
            aViewHolder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }

        aViewHolder.freeText.setText("");

        aViewHolder.presenceIcon.setVisibility(View.INVISIBLE);
    }

    private XMPPContact getXMPPContact(ExtendedContact aExtendedContact) {
        XMPPContact xmppContact = null;
        if (!aExtendedContact.getJidList().isEmpty()) {
            // Only the first JID is consulted.
            String uri = (String) aExtendedContact.getJidList().get(0);

            xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                            .findContactByXmppUri(uri);
            if (xmppContact == null) {
                // When the manager has no contact for the URI, a temporary one is built from the
                // extended contact, so this method returns non-null whenever a JID exists.
                xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                            .createTempXmppContact(aExtendedContact);
            }
        }

        return xmppContact;
    }

    private void populateItemSelection(View aConvertView, AbstractContact aContact) {
        // Both branches set a background because recycled rows may carry the selected background
        // from an earlier contact. A null selection matches no contact.
        if (aContact.equals(mSelectedContact)) {
            aConvertView.setBackgroundResource(R.drawable.listitem_background_selected);
        } else {
            aConvertView.setBackgroundResource(R.drawable.listitem_background);
        }
    }


    public void setSelectedContact(AbstractContact aContact) {
        mSelectedContact = aContact;
        // Redraws every row so the old selection loses its highlight and the new one gains it.
        notifyDataSetChanged();
    }


    public void removeSelection() {
        mSelectedContact = null;
        notifyDataSetChanged();
    }

    /**
     * The title and contact layouts each fill only their own subset of these fields; the rest stay
     * null.
     */
    private static class ViewHolder {
        TextView title;
        ImageView favoriteIndicator;
        ImageButton groupOverflow;
        ImageView avatar;
        TextView freeText;
        ImageView presenceIcon;
        TextView name;
    }
}
