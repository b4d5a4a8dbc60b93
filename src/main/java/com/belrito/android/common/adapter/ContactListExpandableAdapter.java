/*
 * Feeds an expandable contact list in which each group row is a contact group and each child row
 * is a contact, or a single placeholder row when certain groups are empty. Construction and every
 * updateContacts call run generateAllGroups. It builds allGroups from the caller's group list,
 * putting a non-empty favorites group first and appending a synthetic all-contacts group that
 * wraps the flat contact list. The list-view callbacks then index into allGroups, and getChildView
 * picks an XMPP or extended-contact binding for each child. Selection and search text are adapter
 * state read on every bind, so changing them calls notifyDataSetChanged.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.fragments.GroupOverflowFragment;
import com.belrito.android.common.view.TintableImageView;
import com.belrito.android.common.view.utils.TextHighlighter;
import com.belrito.android.xmpp.GeoLocation;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ResUtils;

import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContactListExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Receives group-row taps. The adapter does not expand or collapse groups itself; it reports
     * the position and the expansion state the row was drawn with, and the listener acts on the
     * list.
     */
    public interface GroupEventListener {
        void onCollapseGroup(int groupPosition);
        void onExpandGroup(int groupPosition);
    }

    /**
     * Child id reported for the placeholder row of an empty group, which has no contact to take an
     * id from.
     */
    private static final int EMPTY_GROUP_ID = -1000;
    /**
     * Id given to the synthetic all-contacts group; getChildrenCount, getGroupView and
     * getEmptyView compare against it to treat that group apart from real groups.
     */
    private static final int ALL_CONTACTS_GROUP_ID = -100;

    private Context context;
    /**
     * Groups in display order; this is the same list object the caller passed in, after
     * generateAllGroups has added to it.
     */
    private List<Group> allGroups;
    /**
     * Shown first, and only when it has at least one contact; null when built by the search
     * constructor or by the updateContacts overloads that take no favorites.
     */
    private Group favorites;
    private XmppAvatarManager xmppAvatarManager;
    /**
     * Contact whose row gets the selected background; null means none.
     */
    private AbstractContact mSelectedContact;
    private TextHighlighter textHighlighter;
    /**
     * When non-empty, contact names are drawn with this text highlighted.
     */
    private String searchStr;
    private int favoriteIconPadding;
    /**
     * Flat contact list that becomes the children of the all-contacts group.
     */
    private List<AbstractContact> list;

    private LayoutInflater layoutInflater;
    private Drawable favoriteIcon;
    private GroupEventListener groupEventListener;

    /**
     * Browse mode: favorites may be shown and no search text is highlighted.
     */
    public ContactListExpandableAdapter(Context context, List<AbstractContact> contactList,
            Group favorites, List<Group> groups, GroupEventListener groupEventListener) {
        this(context, contactList, favorites, "", groups, groupEventListener);
    }

    /**
     * Search mode: no favorites group, and names are highlighted with searchStr.
     */
    public ContactListExpandableAdapter(Context context, List<AbstractContact> contactList,
            String searchStr, List<Group> groups, GroupEventListener groupEventListener) {
        this(context, contactList, null, searchStr, groups, groupEventListener);
    }

    /**
     * Fields must be set before generateAllGroups runs at the end, because it reads context,
     * favorites and list.
     */
    private ContactListExpandableAdapter(Context context, List<AbstractContact> contactList,
            Group favorites, String searchStr, List<Group> groups, GroupEventListener groupEventListener) {
        super();
        this.list = contactList;
        this.context = context;
        this.favorites = favorites;
        this.searchStr = searchStr;
        this.xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
        this.textHighlighter = new TextHighlighter(context);

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        favoriteIcon = ContextCompat.getDrawable(context, R.drawable.favorite_buddy_list);
        favoriteIconPadding = context.getResources().getDimensionPixelOffset(R.dimen.offsetSmall);
        this.groupEventListener = groupEventListener;
        generateAllGroups(groups);
    }

    /**
     * Adds to the caller's list instead of copying it. For example, groups [Work, Home] with two
     * favorites and a non-empty contact list become [Favorites, Work, Home, All contacts]. Because
     * the list is changed in place, passing in the list the adapter already holds would add the
     * favorites and all-contacts entries a second time.
     */
    private void generateAllGroups(List<Group> groups) {
        if (favorites != null && favorites.getContacts().size() > 0) {
            // The favorites group's name is overwritten with the localized label on every rebuild.
            favorites.setName(context.getString(R.string.favorites));
            groups.add(0, favorites);
        }

        // When the flat list is empty, no all-contacts group is added at all.
        if (!list.isEmpty()) {
            Group allContacts = new Group();
            allContacts.setName(context.getString(R.string.all_contacts));
            allContacts.setContacts(list);
            allContacts.setId(ALL_CONTACTS_GROUP_ID);
            groups.add(allContacts);
        }

        allGroups = groups;
    }

    @Override
    public int getGroupCount() {
        return allGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Group group = allGroups.get(groupPosition);
        List<AbstractContact> children = group.getContacts();
        // An empty group normally has no children, but the all-contacts group or a group with a
        // default id gets one placeholder child, which getChildView draws through getEmptyView.
        // For example, an empty user group returns 0, an empty default-id group returns 1, and a
        // group of five contacts returns 5.
        return children.isEmpty() ? (group.getId() == ALL_CONTACTS_GROUP_ID || group.hasDefaultId() ? 1 : 0) : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return allGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return allGroups.get(groupPosition).getContacts().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return allGroups.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        List<AbstractContact> list = allGroups.get(groupPosition).getContacts();
        // A placeholder child has no contact, so EMPTY_GROUP_ID is returned for it instead.
        return list.isEmpty() ? EMPTY_GROUP_ID : list.get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from group and contact ids rather than positions, so they stay with an item
        // when the order changes.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only the header views are looked up here; the contact fields of ViewHolder stay null for
        // group rows.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.addressbook_item_title, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.favoriteIndicator = (ImageView) view.findViewById(R.id.favorite_indicator);
            viewHolder.groupIndicator = ((TintableImageView) view.findViewById(R.id.group_indicator));
            viewHolder.groupOverflow = ((ImageButton) view.findViewById(R.id.group_overflow));

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Group dataItem =  allGroups.get(groupPosition);
        // The title shows the real contact count, for example "Work (3)". An empty group reads
        // "Work (0)" even when getChildrenCount reports a placeholder row for it.
        StringBuffer sb = new StringBuffer(dataItem.getName()).append(" (")
                .append(dataItem.getContacts().size()).append(')');

        viewHolder.title.setText(sb.toString());

        // The favorites group is matched by equals, so the indicator shows only on that header.
        if (dataItem.equals(favorites)) {
            viewHolder.favoriteIndicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.favoriteIndicator.setVisibility(View.GONE);
        }

        // The arrow image is set on every bind because a recycled header view may still show the
        // other state.
        if (isExpanded) {
            viewHolder.groupIndicator.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.group_indicator_arrow_expanded));
        } else {
            viewHolder.groupIndicator.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.group_indicator_arrow));
        }

        // The overflow button shows only on tablets, and only for groups that are neither
        // default-id groups nor the all-contacts group.
        if (!dataItem.hasDefaultId() && dataItem.getId() != ALL_CONTACTS_GROUP_ID
                && ClientCommonApplication.getInstance().isTablet()) {
            viewHolder.groupOverflow.setVisibility(View.VISIBLE);
        } else {
            viewHolder.groupOverflow.setVisibility(View.GONE);
        }

        // The listener is attached even when the button is hidden, and it casts context to
        // MainActivity to reach the fragment manager.
        viewHolder.groupOverflow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = ((MainActivity)context).getSupportFragmentManager();
                GroupOverflowFragment dialog = new GroupOverflowFragment();

                // Passes the button's bounds in window coordinates. For example, a 48 by 48 button
                // at window position (100, 200) gives left 100, top 200, right 148 and bottom 248.
                int[] location = new int[2];
                v.getLocationInWindow(location);
                Bundle bundle = new Bundle();
                bundle.putInt("LOC_LEFT", location[0]);
                bundle.putInt("LOC_TOP", location[1]);
                bundle.putInt("LOC_RIGHT", location[0] + v.getMeasuredWidth());
                bundle.putInt("LOC_BOTTOM", location[1] + v.getMeasuredHeight());
                dialog.setArguments(bundle);
                dialog.setGroup(dataItem);
                dialog.show(fragmentManager, GROUP_OVERFLOW_FRAGMENT_TAG);
            }
        });

        // The tap decision uses the isExpanded value captured when the row was bound, not a fresh
        // query of the list.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpanded) {
                    groupEventListener.onCollapseGroup(groupPosition);
                } else {
                    groupEventListener.onExpandGroup(groupPosition);
                }
            }
        });

        return view;
    }

    /**
     * Fragment tag under which the group overflow dialog is shown from header rows.
     */
    public static final String GROUP_OVERFLOW_FRAGMENT_TAG = "GROUP_OVERFLOW_FRAGMENT_TAG";

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View view, ViewGroup parent) {

        Group dataItem = allGroups.get(groupPosition);
        List<AbstractContact> itemChildren = dataItem.getContacts();
        View childView;

        // An empty group reaches this method only through its placeholder child, so childPosition
        // is not used on this branch.
        if (itemChildren.isEmpty()) {
            childView = getEmptyView(view, dataItem, parent);
        } else {
            AbstractContact contact = itemChildren.get(childPosition);
            // Any contact that is not an XMPPContact is bound as an ExtendedContact.
            if (contact instanceof XMPPContact) {
                childView = getXMPPContactView(view, parent, (XMPPContact) contact);
            } else {
                childView = getExtendedContactView(view, parent, (ExtendedContact) contact);
            }
        }

        return childView;
    }

    /**
     * Placeholders are a separate child type, so the list view hands this method only recycled
     * views of the empty_contacts_view layout.
     */
    private View getEmptyView(View view, Group dataItem, ViewGroup parent) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.empty_contacts_view, parent, false);
        }

        // The placeholder text depends on the group: one message for all-contacts, one for
        // default-id groups, and one for any other group.
        if (dataItem.getId() == ALL_CONTACTS_GROUP_ID) {
            ((TextView) view.findViewById(R.id.contactsEmptyText))
                .setText(context.getString(R.string.no_contacts));
        } else if (dataItem.hasDefaultId()) {
            ((TextView) view.findViewById(R.id.contactsEmptyText))
                .setText(context.getString(R.string.no_favorites));
        } else {
            ((TextView) view.findViewById(R.id.contactsEmptyText))
                .setText(context.getString(R.string.empty_group));
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Keeps favorites but clears the search text.
     */
    public void updateContacts(
            final List<AbstractContact> contactList, final Group favorites, List<Group> groups) {
        updateContacts(contactList, favorites, "", groups);
    }

    /**
     * Drops both favorites and the search text.
     */
    public void updateContacts(final List<AbstractContact> contactList, List<Group> groups) {
        updateContacts(contactList, null, "", groups);
    }

    /**
     * Search refresh, so no favorites group is built.
     */
    public void updateContacts(final List<AbstractContact> contactList, final String searchStr, List<Group> groups) {
        updateContacts(contactList, null, searchStr, groups);
    }

    /**
     * Replaces the adapter's state and rebuilds allGroups before notifying, so the list view reads
     * the new groups on its redraw.
     */
    private void updateContacts(
            final List<AbstractContact> contactList, final Group favorites, final String searchStr, List<Group> groups) {
        list = contactList;
        this.favorites = favorites;
        this.searchStr = searchStr;
        generateAllGroups(groups);
        notifyDataSetChanged();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        List<AbstractContact> itemChildren = allGroups.get(groupPosition).getContacts();
        // Placeholders and contact rows use different layouts. Separate types stop a recycled
        // placeholder view from reaching the contact binders, which read the view's tag as a
        // ViewHolder.
        return itemChildren.isEmpty() ? TYPE_EMPTY : TYPE_CONTACT;
    }

    private static final int TYPE_CONTACT = 1;
    private static final int TYPE_EMPTY = 0;

    @Override
    public int getChildTypeCount() {
        // Must cover both values returned by getChildType, 0 and 1.
        return 2;
    }

    /**
     * An extended contact linked to a known XMPP contact shows that contact's avatar, presence and
     * status text; any other gets a default or conference avatar and no presence.
     */
    private View getExtendedContactView(View view, ViewGroup parent, ExtendedContact contact) {
        ViewHolder viewHolder;

        if (view == null) {
            view = layoutInflater.inflate(R.layout.contact_info_layout_raw, parent, false);
            viewHolder = createViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        populateNameField(viewHolder, contact);
        XMPPContact xmppContact = getXMPPContact(contact);
        if (xmppContact == null) {
            populateNonXMPPContact(viewHolder, contact);
        } else {
            populateXMPPContact(viewHolder, xmppContact);
        }

        populateItemSelection(view, contact);

        return view;
    }

    /**
     * XMPP rows share the contact_info_layout_raw layout and ViewHolder with extended rows, so a
     * recycled view of either kind can be rebound here.
     */
    private View getXMPPContactView(View view, ViewGroup parent, XMPPContact contact) {
        ViewHolder viewHolder;

        if (view == null) {
            view = layoutInflater.inflate(R.layout.contact_info_layout_raw, parent, false);
            viewHolder = createViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        populateNameField(viewHolder, contact);
        populateXMPPContact(viewHolder, contact);

        populateItemSelection(view, contact);

        return view;
    }

    private void populateItemSelection(View view, AbstractContact contact) {
        // Both branches set a background because a recycled view may carry the selected one. With
        // no selection, equals against null is false, so the regular branch is taken.
        if (contact.equals(mSelectedContact)) {
            view.setBackgroundResource(R.drawable.listitem_background_selected);
        } else {
            view.setBackgroundResource(R.drawable.listitem_background);
        }
    }

    /**
     * Looks up only the contact-row fields; the title and group controls stay null.
     */
    private ViewHolder createViewHolder(View view) {
        ViewHolder viewHolder;
        viewHolder = new ViewHolder();
        viewHolder.presenceIcon = ((ImageView) view.findViewById(R.id.presenceicon));
        viewHolder.freeText = ((TextView) view.findViewById(R.id.presencemessage));
        viewHolder.avatar = ((ImageView) view.findViewById(R.id.avatar));
        viewHolder.name = ((TextView) view.findViewById(R.id.contactname));
        return viewHolder;
    }

    /**
     * Caches the looked-up views in the row's tag. Group rows fill the header fields and contact
     * rows fill the contact fields.
     */
    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView title;
        TextView freeText;
        ImageView presenceIcon;
        TintableImageView groupIndicator;
        ImageButton groupOverflow;
        ImageView favoriteIndicator;
    }

    private void populateNameField(ViewHolder viewHolder, AbstractContact contact) {
        // TextUtils.isEmpty also treats a null search string as empty.
        if (TextUtils.isEmpty(searchStr)) {
            viewHolder.name.setText(contact.getDisplayName());
        } else {
            viewHolder.name.setText(textHighlighter.getHighlightedName(contact.getDisplayName(), searchStr));
        }
    }

    private void populateXMPPContact(ViewHolder viewHolder, XMPPContact contact) {
        String uri = contact.getUri();
        // The avatar view is tagged with this contact's URI before displayImage runs.
        // populateNonXMPPContact clears the tag, so a recycled view does not keep another
        // contact's URI.
        viewHolder.avatar.setTag(uri);

        xmppAvatarManager.displayImage(uri, viewHolder.avatar);

        ResUtils.populateXMPPStatusResId(contact, viewHolder.presenceIcon);
        // GONE is turned into INVISIBLE so the icon still takes its space in the row.
        if (viewHolder.presenceIcon.getVisibility() == View.GONE) {
            viewHolder.presenceIcon.setVisibility(View.INVISIBLE);
        }

        // Status text appears only for a subscribed, online contact while XMPP is connected. It
        // shows the latest location's display string when present and non-empty, and otherwise the
        // note. In every other case the text is cleared, which also wipes text left by a recycled
        // row.
        if (contact.isSubscribed() && !contact.isOffline() && ClientCommonApplication.getInstance().isXmppConnected()) {
            GeoLocation latestGeolocation = contact.getLatestGeolocation();

            if (latestGeolocation != null &&
                    !TextUtils.isEmpty(latestGeolocation.getDisplayString())) {
                viewHolder.freeText.setText(latestGeolocation.getDisplayString());
            } else {
                viewHolder.freeText.setText(contact.getNote());
            }
        } else {
            viewHolder.freeText.setText("");
        }
    }

    private void populateNonXMPPContact(ViewHolder viewHolder, ExtendedContact contact) {
        viewHolder.avatar.setTag(null);

        // Contacts with conference numbers get the conference avatar.
        if (!contact.getConfNumberList().isEmpty()) {
            viewHolder.avatar.setImageResource(R.drawable.avatar_conference);
        } else {
            viewHolder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }

        viewHolder.freeText.setText("");
        viewHolder.presenceIcon.setVisibility(View.INVISIBLE);
    }

    private XMPPContact getXMPPContact(ExtendedContact contact) {
        XMPPContact xmppContact = null;

        // Only the first JID is looked up. The result is null when the contact has no JIDs or when
        // the lookup returns null.
        if (!contact.getJidList().isEmpty()) {
            String uri = contact.getJidList().get(0);
            xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(uri);
        }
        return xmppContact;
    }

    public void setSelectedContact(AbstractContact contact) {
        mSelectedContact = contact;

        // Triggers a full rebind so populateItemSelection moves the highlight.
        notifyDataSetChanged();
    }

    public void removeSelection() {
        mSelectedContact = null;

        notifyDataSetChanged();
    }
}
