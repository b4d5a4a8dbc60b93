/*
 * Lets the user enter a new contact or conference entry, checks the input, and hands it to a
 * background ContactTask. onCreate reads the fragment arguments to choose the toolbar title and
 * the conference flag, which onViewCreated and initToolbar then read to hide fields and set the
 * title. onViewCreated binds the fields and prefills them from the hosting activity's intent.
 * Pressing OK in onClick runs a chain of checks and starts the task only if all of them pass; the
 * task reports success through onContactSuccessfullyAdded, which navigates back. A nested adapter
 * shows group names in a spinner.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.common.view.listener.OnContactAddListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.StringUtils;

import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Contact add fragment.
 *
 */
public class ContactAddFragment extends BaseFragment implements View.OnClickListener, OnContactAddListener {

	/**
	 * These keys are read from the hosting activity's intent, not from the fragment arguments, to
	 * prefill the messaging id and display name fields.
	 */
	public static final String EXTRA_NUMBER = "extra_number";
	public static final String EXTRA_NAME = "extra_name";

	/**
	 * Key looked up in the fragment arguments; only ACTION_ADD_CONFERENCE switches to conference
	 * mode, and any other value (ACTION_ADD_IM or none) gives plain contact mode.
	 */
	public static String EXTRA_ACTION = "extra_action";
 	public static String ACTION_ADD_IM = "action_add_im";
	public static String ACTION_ADD_CONFERENCE = "action_add_conference";

	/**
	 * The maximum length of the contact displayName.
	 */
	public static final int CONTACT_DISPLAYNAME_MAXLENGTH = 100;

	/**
	 * Log tag used by the messaging id focus listener.
	 */
	private static final String TAG = "ContactAddActivity";
	private EditText editDisplayName;
	private EditText editMessagingId;

	private EditText homeNumberEditText;
	private EditText confNumberEditText;
	private EditText pin1EditText;
	private EditText pin2EditText;
	private EditText webUrlEditText;

	/**
	 * Null until OK passes every check; kept so onDestroy can dismiss the task's dialog.
	 */
	private ContactTask contactTask;

	/**
	 * Set in onCreate, then read by onViewCreated to hide fields and by onClick to pick the
	 * empty-input message.
	 */
	private boolean isConference;

	/**
	 * Handed to the base class through getFocusPool.
	 */
	private LinearLayout focusPool;

	/**
	 * String resource id set in onCreate; it stays 0 when the fragment has no arguments.
	 */
	private int toolbarTitle;

	private Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments the fragment asks the activity to go back, leaving isConference false
		// and toolbarTitle 0.
		if(args == null) {
			Activity activity = getActivity();
			activity.onBackPressed();
			
		}else{
			String action = args.getString(EXTRA_ACTION);
			if(ACTION_ADD_CONFERENCE.equals(action)) {
				toolbarTitle = R.string.contact_add_conf;
				isConference = true;
			} else {
				toolbarTitle = R.string.add_contact;
				isConference = false;
			}
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.contact_add_fragment, container, false);
	    return view;
    }
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    
	    initToolbar(view);
	    
	    focusPool = (LinearLayout)view.findViewById(R.id.focusPool);
		// The layout also holds a phone book list, so the single contact editor is shown and the
		// list hidden here.
		view.findViewById(R.id.edit_single_contact).setVisibility(View.VISIBLE);
		view.findViewById(R.id.display_phone_book_list).setVisibility(View.GONE);
		editDisplayName = (EditText) view.findViewById(R.id.displayname);

		// home phone
		homeNumberEditText = (EditText) view.findViewById(R.id.homePhoneEditText);
		confNumberEditText = (EditText) view.findViewById(R.id.confNumberEditText);
		pin1EditText = (EditText) view.findViewById(R.id.pin1EditText);
		pin2EditText = (EditText) view.findViewById(R.id.pin2EditText);
		webUrlEditText = (EditText) view.findViewById(R.id.webUrlEditText);
		// The web URL field is always hidden, so the user cannot fill it in, yet its text is still
		// passed to the task.
		webUrlEditText.setVisibility(View.GONE);
		
		editMessagingId = (EditText) view.findViewById(R.id.chat_id);
		// Completes a bare username with a domain as soon as the field loses focus.
		setupMessagingIdLostFocusListener(editMessagingId);

		final Button buttonok = (Button) view.findViewById(R.id.ok);
		final Button buttonCancel = (Button) view.findViewById(R.id.cancel);
		buttonok.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);

		// Prefill values come from the activity intent; empty or missing extras leave the fields
		// as inflated.
		Intent intent = getActivity().getIntent();
		String number = intent.getStringExtra(ContactAddFragment.EXTRA_NUMBER);

		if (!TextUtils.isEmpty(number)) {
			editMessagingId.setText(number);
		}

		String name = intent.getStringExtra(ContactAddFragment.EXTRA_NAME);
		if (!TextUtils.isEmpty(name)) {
			editDisplayName.setText(name);
		}

		// Conference mode hides the messaging id and home phone fields with their labels, leaving
		// name, conference number and PINs.
		if(isConference) {
			homeNumberEditText.setVisibility(View.GONE);
			editMessagingId.setVisibility(View.GONE);
			view.findViewById(R.id.instant_messaging_id_textview).setVisibility(View.GONE);
			view.findViewById(R.id.homePhoneTextView).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Menu item clicks are routed to onOptionsItemSelected and the navigation icon acts as back;
	 * this relies on toolbarTitle having been set in onCreate.
	 */
	private void initToolbar(View view) {
		toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
		toolbar.setVisibility(View.VISIBLE);
		
		updateToolbar();
		
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		
		toolbar.setTitle(toolbarTitle);
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	public void updateToolbar() {
		// The activity menu is invalidated only while attached; the toolbar's own menu is then
		// prepared directly.
		if (getActivity() != null && !isDetached())
			getActivity().supportInvalidateOptionsMenu();
		if (toolbar != null)
			onPrepareOptionsMenu(toolbar.getMenu());
	}

	private void setupMessagingIdLostFocusListener(final EditText editMessagingId) {
		if (editMessagingId != null) {
			View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// username stays null when the field gains focus, so only losing focus with
					// text present can trigger completion.
					String username = null;
					if (!hasFocus) {
						username = editMessagingId.getText().toString();
					}
					if (TextUtils.isEmpty(username)) {
						Log.i(TAG, "setupMessagingIdLostFocusListener()#onFocusChange()#    username is empty");
					} else {
						// Completion runs only with XMPP enabled and only when the text has no
						// '@'.
						if (ClientCommonApplication.getInstance().isXmppEnabled()) {
							if (username.contains("@") == false) {
								//user defined name only, so append the domain
								addDefaultDomain(username);
							}
						}
					}
				}

				/**
				 * Append default domain to the username, eg alice => alice@domain.com
				 */
				private void addDefaultDomain(String userPart) {
					String user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
					String defaultXmppDomain = ClientCommonApplication.getInstance().getUCConfiguration().getXmppDomain();
					if (!TextUtils.isEmpty(user) && (user.indexOf('@') > -1)) {
						defaultXmppDomain = user.substring(user.indexOf('@') + 1);
					}
					String newUserName = userPart + "@" + defaultXmppDomain;
					editMessagingId.setText(newUserName);
				}
			};
			editMessagingId.setOnFocusChangeListener(onFocusChangeListener);
		}
	}

	@Override
	public void onClick(View v) {
		Activity activity = getActivity();
		// Clicks arriving after the fragment left its activity are ignored.
		if (activity == null || isDetached())
			return;

		if (v.getId() == R.id.cancel) {
			onBackPressed();
		} else if (v.getId() == R.id.ok) {
			hideKeyboard();
			// Lower-cased before every check, so the self comparison and duplicate lookup work on
			// the lower-case form.
			String messagingId = this.editMessagingId.getText().toString().toLowerCase();
			String homePhone = homeNumberEditText.getText().toString();
			String conferencePhone = confNumberEditText.getText().toString();
			String pin1 = pin1EditText.getText().toString();
			String pin2 = pin2EditText.getText().toString();
			String webUrl = webUrlEditText.getText().toString();
			// At least one of messaging id, conference number or home phone is required; the
			// message shown depends on conference mode.
			if (TextUtils.isEmpty(messagingId) && TextUtils.isEmpty(conferencePhone) && TextUtils.isEmpty(homePhone)) {
				if (isConference) {
					Toast.makeText(activity, getString(R.string.please_input_conference_information), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(activity, getString(R.string.please_input_contact_information), Toast.LENGTH_SHORT)
							.show();
				}
				return;
			}

			boolean contactExist = false;
			// Messaging id checks run only when it is non-empty, so an entry with only phone
			// numbers skips them.
			if (!TextUtils.isEmpty(messagingId)) {

				//check if xmpp params are confirmed
				if (ClientCommonApplication.getInstance().getXmppManager().hasConfirmedParams() == false) {
					Toast.makeText(activity, getString(R.string.xmppremind), Toast.LENGTH_SHORT).show();
					return;
				}

				// indexOf <= 0 also treats a leading '@', e.g. "@host", as a bare name; the domain
				// is chosen as in addDefaultDomain and joined through the R.string.uri format.
				if (messagingId.indexOf('@') <= 0) {
					//not JID, e.g. 'alice', so add domain
					String user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
					String defaultXmppDomain = ClientCommonApplication.getInstance().getUCConfiguration()
							.getXmppDomain();
					if (!TextUtils.isEmpty(user) && (user.indexOf('@') > -1)) {
						defaultXmppDomain = user.substring(user.indexOf('@') + 1);
					}
					messagingId = getString(R.string.uri, messagingId, defaultXmppDomain);
				}

				// Reject input that is not a full JID
				if (!StringUtils.isMatchFullJID(messagingId)) {
					Toast.makeText(activity, getString(R.string.invalidcontactname), Toast.LENGTH_SHORT).show();
					return;
				}

				UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
				String username = config.getXmppUserName();
				// Adding your own XMPP account is refused, compared without regard to case.
				if (messagingId.equalsIgnoreCase(username)) {

					// Prompt the user if returned non-JID result is the contact
					// owner
					Toast.makeText(activity, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
					return;
				}

				if (ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(messagingId) != null) {
					contactExist = true;
				}
				if (contactExist) {
					String searchExistsError;
					try {
						// The message quotes the typed text rather than the completed JID; if
						// formatting throws, the unformatted string is used.
						searchExistsError = getString(R.string.search_exists, editMessagingId.getText().toString().toLowerCase());
					} catch (Exception e) {
						searchExistsError = getString(R.string.search_exists);
					}
					Toast.makeText(activity, searchExistsError, Toast.LENGTH_SHORT).show();
					return;
				}

			}

			// Check if display name is too long, the length should not exceed
			// 100
			String name = editDisplayName.getText().toString();
			// length() counts UTF-16 units: 100 passes, 101 is refused.
			if (name.length() > CONTACT_DISPLAYNAME_MAXLENGTH) {
				Toast.makeText(activity, getString(R.string.contactdisplaynametoolong), Toast.LENGTH_SHORT).show();
				return;
			}

			// The task starts only when the address book can be uploaded; otherwise an error toast
			// is shown and nothing is saved.
			if (ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().canUploadAddressBook())

			{
				// messagingId may be empty or the domain-completed JID; this fragment is
				// registered to hear about success.
				contactTask = new ContactTask(activity, messagingId, name, homePhone, conferencePhone, pin1, pin2,
						webUrl, isConference);
				contactTask.setOnContactAddSuccessListener(this);
				contactTask.execute();
			} else {
				BackgroundToast.show(activity, activity.getString(R.string.address_book_schema_error));
				return;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Dismisses the task's dialog so it does not outlive the fragment.
		if(contactTask != null) {
			contactTask.dismissDialog();
		}
		super.onDestroy();
	}

	private String getOwnSipUri() {
		return getSipUri(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName());
	}

	private String getSipUri(String sipUri) {

		if (!sipUri.contains("sip:")) {
			sipUri = "sip:" + sipUri;
		}
		if (!sipUri.contains("@")) {
			sipUri += "@"
					+ ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
		}
		return sipUri;
	}

	@Override
	protected View getFocusPool() {
		return focusPool;
	}

	/**
	 * Called by ContactTask after a successful add.
	 */
	@Override
	public void onContactSuccessfullyAdded() {
		// Contact successfully added! Return to previous fragment
		onBackPressed();
	}
	
	private void onBackPressed() {
		// The keyboard is hidden before control goes back to the activity.
		hideKeyboard();
		if(getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	/**
	 * Spinner adapter over groups that displays each group's name instead of its toString text.
	 */
	public static class GroupListAdapter extends ArrayAdapter<Group> {

		private List<Group> groups;

		public GroupListAdapter(Context context, List<Group> groups) {
			super(context, android.R.layout.simple_spinner_item, groups);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.groups = groups;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row from simple_spinner_item is a TextView, so the cast holds; its text is
			// replaced with the group name.
			View view = super.getView(position, convertView, parent);
			if (view != null) {
				TextView tv = (TextView) view;
				Group group = groups.get(position);
				tv.setText(group.getName());
			}
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Builds the drop-down row the same way as getView, showing the group name.
			View view = super.getView(position, convertView, parent);
			if (view != null) {
				TextView tv = (TextView) view;
				Group group = groups.get(position);
				tv.setText(group.getName());
			}
			return view;
		}
	}

}
