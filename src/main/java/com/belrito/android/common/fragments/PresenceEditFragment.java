/*
 * Shows and edits the user's own presence: avatar, display name, current status, status message
 * and a set of mutually exclusive status rows. Tapping a status row or returning from the message
 * editor calls changePresence, which turns the checked row into a presence number and passes it
 * with the message text to OwnPresenceManager. Changing the avatar goes from a menu to the camera
 * or gallery, then to CropImageActivity, then to a background thread that hands the cropped bitmap
 * to OwnAvatarManager. The fragment also listens for connection, presence and avatar events, which
 * can arrive on other threads. Each UI update is posted through runOnUiThread, and only while the
 * host activity is alive.
 */
package com.belrito.android.common.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.EditIMMessageActivity;
import com.belrito.android.common.activity.PresenceRulesActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.cropping.CropImageActivity;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Handles clicks on the avatar, message, status rows and configure link, and receives connection,
 * own-avatar and own-presence callbacks. The connection listener is added in onCreate and the
 * other two in onViewCreated; all three are removed in onDestroy.
 */
public class PresenceEditFragment extends BaseFragment implements View.OnClickListener, ConnectionEventListener, OwnAvatarChangedListener, OwnPresenceChangedListener {

    public static final String EXTRA_AVATAR = "extra_avatar";
    /**
     * Key under which the message editor returns the edited text in its result intent.
     */
    public static final String EXTRA_MESSAGE = "extra_message";
    /**
     * Subdirectory of external storage where the camera is told to write the captured photo.
     */
    private static final String CAMERA_AVATAR_DIRECTORY = "Pictures";
    /**
     * Bundle key that keeps cameraAvatarFileUri across recreation while the camera app is in
     * front.
     */
    private static final String STATE_CAMERA_AVATAR_URI = "state_camera_avatar_uri";
    /**
     * Command values carried by DialogListItem and dispatched in startAvatarChangeActivity. The
     * camera option is only offered when the device has a camera and an app handles image capture.
     */
    private static final int AVATAROPTION_CAMERA = 0;
    private static final int AVATAROPTION_SELECT = 1;
    private static final int AVATAROPTION_CLEAR = 2;
    private ClientCommonApplication app = ClientCommonApplication.getInstance();
    private ImageView avatar;
    private TextView ownName;
    private TextView message;
    private CheckedTextView online;
    private CheckedTextView away;
    private CheckedTextView busy;
    private CheckedTextView invisible;
    private CheckedTextView offline;
    private TextView configure;
    private LinearLayout presence_rules_layout;

    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell which
     * screen returned.
     */
    private static final int YOUR_SELECT_PICTURE_REQUEST_CODE = 18171;
    private static final int CROP_REQUEST_CODE = 18173;
    private static final int MESSAGE_REQUEST_CODE = 18174;
    private static final int CONFIGURE_REQUEST_CODE = 18175;
    private OwnAvatarManager ownAvatarManager = ClientCommonApplication.getInstance().getOwnAvatarManager();
    private OwnPresenceManager ownPresenceManager = ClientCommonApplication.getInstance().getOwnPresenceManager();
    /**
     * At most one of these progress dialogs is on screen at a time, because both show methods call
     * dismissDialogs first.
     */
    private ProgressDialog xmppConnectDialog;
    private ProgressDialog xmppDisconnectDialog;
    /**
     * File Uri passed to the camera as EXTRA_OUTPUT. It is needed when the result comes back,
     * because a camera result may carry no data Uri.
     */
    private Uri cameraAvatarFileUri;
    private TextView ownPresenceTextView;
    private Toolbar toolbar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and removed in onDestroy, so connection callbacks cover
        // the whole fragment lifetime.
        ClientCommonApplication.getInstance().getConnectionManager().addConnectionEventListener(this);
        super.onCreate(savedInstanceState);
        // Restores the pending camera output Uri, so a capture result delivered to a recreated
        // fragment still finds the file.
        if (savedInstanceState != null) {
            cameraAvatarFileUri = savedInstanceState.getParcelable(STATE_CAMERA_AVATAR_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when null; onCreate then restores null, which matches not having started a
        // capture.
        outState.putParcelable(STATE_CAMERA_AVATAR_URI, cameraAvatarFileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.presence_edit_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);

        avatar = (ImageView) view.findViewById(R.id.avatar);
        // The manager draws the current own avatar into the image view; the same call refreshes it
        // in onAvatarChanged and updatePresenceUI.
        ownAvatarManager.setOwnAvatar(avatar);
        avatar.setOnClickListener(this);
        ownName = (TextView) view.findViewById(R.id.my_status_own_name_text_view);

        UserProfileData userProfileData = app.getUserProfileData();
        // Without profile data the name is shown as an empty string, not left at the layout
        // default.
        if (userProfileData != null) {
            ownName.setText(userProfileData.getName());
        } else {
            ownName.setText("");
        }
        ownPresenceTextView = (TextView) view.findViewById(R.id.my_status_own_presence_text_view);
        // Header icon and text are both derived from the manager's integer status through
        // ResUtils.
        int status = app.getOwnPresenceManager().getStatus();
        int statusIcon = ResUtils.getStatusActionResId(status);
        ownPresenceTextView.setCompoundDrawablesWithIntrinsicBounds(statusIcon, 0, 0, 0);
        ownPresenceTextView.setText(ResUtils.getXMPPStatusText(app, status));
        message = (TextView) view.findViewById(R.id.message);
        message.setText(ownPresenceManager.getMessage());
        message.setOnClickListener(this);

        online = (CheckedTextView) view.findViewById(R.id.online);
        online.setOnClickListener(this);
        // Tablets label this row as available, other devices as mobile. changePresence makes the
        // same split when it picks 0 or -10.
        if (app.isTablet()) {
            online.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_status_available, 0, 0, 0);
            online.setText(R.string.available);
        } else {
            online.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_status_on_mobile, 0, 0, 0);
            online.setText(R.string.mobile);
        }

        away = (CheckedTextView) view.findViewById(R.id.away);
        away.setOnClickListener(this);
        busy = (CheckedTextView) view.findViewById(R.id.busy);
        busy.setOnClickListener(this);
        invisible = (CheckedTextView) view.findViewById(R.id.invisible);
        invisible.setOnClickListener(this);
        // The invisible row and its separator are always hidden, but the row keeps its listener
        // and still takes part in checkStatus and updateChecks.
        invisible.setVisibility(View.GONE);
        view.findViewById(R.id.invisible_separator).setVisibility(View.GONE);
        offline = (CheckedTextView) view.findViewById(R.id.offline);
        offline.setOnClickListener(this);
        presence_rules_layout = (LinearLayout) view.findViewById(R.id.presence_rules_layout);

        // Presence rules are hidden unless XMPP is connected and isCPREnabled is true.
        // updatePresenceUI can show them again when a later presence change meets both conditions.
        if (!ClientCommonApplication.getInstance().isXmppConnected()
                || !ClientCommonApplication.getInstance().getXmppManager().isCPREnabled()) {
            presence_rules_layout.setVisibility(View.GONE);
        }
        configure = (TextView) view.findViewById(R.id.configure);
        configure.setOnClickListener(this);

        // Syncs the checked row with the manager's state before any change is made from this
        // screen.
        updateChecks();

        // Listeners are registered only after every view field is bound, because their callbacks
        // write to those views.
        ownPresenceManager.addOwnPresenceChangedListener(this);
        ownAvatarManager.addOwnAvatarChangedListener(this);

    }

    /**
     * Checks the first matching state in the order online, away, busy, invisible, offline. If none
     * matches, the rows keep whatever check state they had.
     */
    private void updateChecks() {
        if (ownPresenceManager.isOnline()) {
            checkStatus(online);
        } else if (ownPresenceManager.isAway()) {
            checkStatus(away);
        } else if (ownPresenceManager.isBusy()) {
            checkStatus(busy);
        } else if (ownPresenceManager.isInvisible()) {
            checkStatus(invisible);
        } else if (ownPresenceManager.isOffline()) {
            checkStatus(offline);
        }
    }


    /**
     * Function to init ToolBar
     */
    private void initToolbar(View v) {
        toolbar = (Toolbar) v.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        // Runs before the navigation icon and title are set. It invalidates the activity's options
        // menu and re-prepares the toolbar's own menu.
        updateToolbar();
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle(R.string.title_presence_edit);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back arrow behaves like the system back button.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void updateToolbar() {
       // Skips menu invalidation when there is no host activity or the fragment is detached; the
       // toolbar menu is still prepared if the toolbar exists.
       if(getActivity() != null && !isDetached())
           getActivity().supportInvalidateOptionsMenu();
       if(toolbar != null) {
           onPrepareOptionsMenu(toolbar.getMenu());
       }
}

    @Override
    public void onDestroy() {
        // Unregistering first stops callbacks from posting work against views being torn down.
        // Dismissing the dialogs then keeps progress windows from outliving the fragment.
        ClientCommonApplication.getInstance().getConnectionManager().removeConnectionEventListener(this);

        ownAvatarManager.removeOwnAvatarChangedListener(this);
        ownPresenceManager.removeOwnPresenceChangedListener(this);

        dismissDialogs();
        super.onDestroy();
    }


    @Override
    public void onPause() {
        // Hides the soft keyboard tied to the message view before the screen leaves the
        // foreground.
        ContextUtils.hideSoftInput(getActivity(), message);
        super.onPause();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while the host activity is gone or finishing are dropped.
        if (isParentActivityAlive()) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE) {
                    Uri avatarUri;
                    if (data == null || data.getData() == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction())) {
                        // If data is null (from camera) or we received a capture (from camera) we use the Uri (from camera) we
                        // instructed the camera to save the picture to
                        avatarUri = cameraAvatarFileUri;
                    } else {
                        // In other cases, the data comes from selecting a picture in
                        // the gallery and we will use that Uri
                        avatarUri = data.getData();
                    }

                    // Let the user crop the chosen picture before it is used as avatar
                    Intent intent = new Intent(getActivity(), CropImageActivity.class);
                    // The crop screen gets the chosen image as the intent data; its result returns
                    // under CROP_REQUEST_CODE.
                    intent.setType("image/*");
                    intent.setData(avatarUri);
                    startActivityForResult(intent, CROP_REQUEST_CODE);
                } else if (requestCode == CROP_REQUEST_CODE) {
                    // Retrieve cropped image and start new thread to upload it to Server
                    Bitmap croppedAvatar = (Bitmap) data.getParcelableExtra("cropped_bitmap");
                    // The cropped bitmap is handed to a separate thread, so the avatar update and
                    // its toasts do not run on the UI thread.
                    new ChangeAvatarThread(croppedAvatar).start();
                } else if (requestCode == MESSAGE_REQUEST_CODE) {
                    // Retrieve edited message and publish it with the current presence
                    String imMessage = data.getStringExtra(EXTRA_MESSAGE);
                    // The text view is updated before changePresence because changePresence reads
                    // the message from that view, not from the result intent.
                    message.setText(imMessage);
                    changePresence();
                }

            } else if (resultCode == -7) {
                // A result code of -7 from any of these requests shows the avatar-update-failed
                // toast.
                BackgroundToast.show(getActivity(), getString(R.string.avatar_update_failed));
            }
        }
    }

    /**
     * Its avatar field holds the cropped bitmap and hides the fragment's ImageView field of the
     * same name inside this class.
     */
    private class ChangeAvatarThread extends Thread {
        private Bitmap avatar;

        public ChangeAvatarThread(Bitmap avatar) {
            this.avatar = avatar;
        }

        @Override
        public void run() {
            // Connection state is checked when the thread runs. If XMPP is not connected, the
            // bitmap is not applied and only a toast is shown.
            if (app.isXmppConnected()) {
                // Uses the application context so the toasts do not depend on the fragment still
                // being attached.
                Context ctx = ClientCommonApplication.getInstance();
                BackgroundToast.show(ctx, ctx.getString(R.string.updating_avatar));
                ownAvatarManager.setOwnAvatar(avatar);
                BackgroundToast.show(ctx, ctx.getString(R.string.avatar_updated));
            } else {
                BackgroundToast.show(app, app.getString(R.string.xmpp_not_available));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(avatar)) {
            openImageIntent();
        } else if (v == message) {
            Intent i = new Intent(getActivity(), EditIMMessageActivity.class);
            // The message editor starts with the manager's stored message, passed under
            // "extra_im_status".
            i.putExtra("extra_im_status", ownPresenceManager.getMessage());
            startActivityForResult(i, MESSAGE_REQUEST_CODE);
        } else if (v.equals(online) || v.equals(away) || v.equals(busy) || v.equals(invisible) || v.equals(offline)) {
            // The row is checked before changePresence runs, because changePresence reads the
            // rows' checked state to pick the presence value.
            checkStatus((CheckedTextView) v);
            changePresence();
        } else if (v == configure) {
            Intent i = new Intent(getActivity(), PresenceRulesActivity.class);
            startActivityForResult(i, CONFIGURE_REQUEST_CODE);
        }
    }

    /**
     * Maps the checked row to a presence number: online gives 0 on tablets and -10 elsewhere, away
     * -30, busy 100, invisible -100, offline -1000. That number is sent together with the message
     * text.
     */
    private void changePresence() {
        // Available on tablets, on mobile otherwise
        int presence = app.isTablet() ? 0 : -10;

        // Get actual message.
        String messageText = message.getText().toString();

        if (online.isChecked()) {
            presence = app.isTablet() ? 0 : -10;
        } else if (away.isChecked()) {
            presence = -30;
        } else if (busy.isChecked()) {
            presence = 100;
        } else if (invisible.isChecked()) {
            presence = -100;
        } else if (offline.isChecked()) {
            // Change message back to previous status message.
            presence = -1000;

            // Offline cannot carry a new message. If the typed text differs from the stored one, a
            // warning is shown and the stored text is restored and sent. Example: stored "At
            // lunch", typed "Back soon", offline tapped gives a toast, the view reset to "At
            // lunch", and changePresence(-1000, "At lunch").
            String personalMessage = ownPresenceManager.getMessage();
            if (!personalMessage.equals(messageText)) {
                Toast.makeText(getActivity(), R.string.message_offline_change_warning, Toast.LENGTH_SHORT).show();
                messageText = personalMessage;
                message.setText(personalMessage);
            }
        }
        ownPresenceManager.changePresence(presence, messageText);
    }

    private void notifyClose() {
        if (isParentActivityAlive()) {
            getActivity().onBackPressed();
        }
    }


    /**
     * Posted to the UI thread so the image view is redrawn on the right thread, whichever thread
     * the manager notifies from.
     */
    @Override
    public void onAvatarChanged() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ownAvatarManager.setOwnAvatar(avatar);
                }
            });
        }
    }

    /**
     * Makes the five rows act like a radio group: the other four are unchecked, then the given row
     * is checked if it is not already. A view that matches none of the rows would have setChecked
     * called on it directly.
     */
    private void checkStatus(CheckedTextView button) {
        if (button == online) {
            away.setChecked(false);
            busy.setChecked(false);
            invisible.setChecked(false);
            offline.setChecked(false);
        } else if (button == away) {
            online.setChecked(false);
            busy.setChecked(false);
            invisible.setChecked(false);
            offline.setChecked(false);
        } else if (button == busy) {
            online.setChecked(false);
            away.setChecked(false);
            invisible.setChecked(false);
            offline.setChecked(false);
        } else if (button == invisible) {
            online.setChecked(false);
            away.setChecked(false);
            busy.setChecked(false);
            offline.setChecked(false);
        } else if (button == offline) {
            online.setChecked(false);
            away.setChecked(false);
            busy.setChecked(false);
            invisible.setChecked(false);
        }

        if (!button.isChecked()) {
            button.setChecked(true);
        }
    }

    /**
     * Builds the avatar options menu. "Use camera" is added only when the device reports at least
     * one camera and an activity resolves ACTION_IMAGE_CAPTURE. "Choose existing" and "Clear" are
     * added every time.
     */
    private void openImageIntent() {
        final List<DialogListItem> menuItems = new ArrayList<DialogListItem>();
        PackageManager packageManager = getActivity().getPackageManager();

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isCameraIntentAvailable = listCam.size() > 0;
        if (Camera.getNumberOfCameras() > 0 && isCameraIntentAvailable) {
            menuItems.add(new DialogListItem(getString(R.string.avatar_menu_use_camera), AVATAROPTION_CAMERA));
        }
        menuItems.add(new DialogListItem(getString(R.string.avatar_menu_choose_existing_photo), AVATAROPTION_SELECT));
        menuItems.add(new DialogListItem(getString(R.string.avatar_menu_clear_profile_photo), AVATAROPTION_CLEAR));

        if (menuItems.size() == 1) {
            startAvatarChangeActivity(menuItems.get(0).getCommand());
        } else {
            DialogListItem[] items = new DialogListItem[menuItems.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = menuItems.get(i);
            }

            final DialogListAdapter adapter = new DialogListAdapter(getActivity(), menuItems);

            // The list view is built in code with a one-pixel divider and the list background as
            // cache colour hint, then set as the dialog content.
            ListView list = new ListView(getActivity());
            list.setDivider(ContextCompat.getDrawable(getContext(), R.color.listitem_divider_color));
            list.setDividerHeight(1);
            list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.listview_background));
            list.setAdapter(adapter);

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
            builder.setTitle(R.string.change_profile_photo);
            builder.setContentView(list);
            builder.setCancelable(true);
            final ThemedAlertDialog dialog = builder.build();

            // The command is read from the adapter item, not from the position. When the camera
            // option is absent, "choose existing" sits at position 0 and still dispatches
            // AVATAROPTION_SELECT.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DialogListItem item = adapter.getItem(position);
                    int action = item.getCommand();

                    startAvatarChangeActivity(action);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    private void startAvatarChangeActivity(int action) {
        switch (action) {
            case AVATAROPTION_CAMERA:
                // With camera permissions already held, the capture starts at once. Otherwise the
                // missing permissions are collected and requested, and startCameraIntent runs
                // later from onRequestPermissionsResult.
                if (ClientCommonApplication.getInstance().getPermissionManager().hasCameraPermissions()) {
                    startCameraIntent();
                } else {
                    ArrayList<String> permissionsNeeded = new ArrayList<>();
                    final ArrayList<String> permissionsList = new ArrayList<>();
                    // addPermission puts a missing permission in permissionsList. It returns false
                    // only when the permission is missing and no rationale should be shown; in
                    // that case the group label is added to permissionsNeeded.
                    if (!addPermission(permissionsList, Manifest.permission.CAMERA)) {
                        permissionsNeeded.add(getString(R.string.permission_group_camera));
                    }

                    if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionsNeeded.add(getString(R.string.permission_group_storage));
                    }

                    // Example: camera is missing with no rationale and storage is missing with a
                    // rationale. Then permissionsList holds both, and permissionsNeeded holds only
                    // the camera label, so the explanation dialog names just the camera group.
                    // When no labels were collected, the request is made directly.
                    if (permissionsList.size() > 0) {
                        if (permissionsNeeded.size() > 0) {
                            // Joins the group labels with ", " into the text inserted into the
                            // permission message body.
                            StringBuilder message = new StringBuilder();
                            message.append(permissionsNeeded.get(0));
                            for (int i = 1; i < permissionsNeeded.size(); i++) {
                                message.append(", " + permissionsNeeded.get(i));
                            }
                            showPermissionsRequestDialog(getString(R.string.permission_message_title),
                                    String.format(getString(R.string.permission_message_body), message.toString()),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Request code 101 routes the outcome to
                                            // onRequestPermissionsResult.
                                            ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[permissionsList.size()]), 101);
                                            dialog.dismiss();
                                        }
                                    });
                            // Returns so that the direct request below is not also made while the
                            // dialog is waiting for OK.
                            return;
                        }
                        ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[permissionsList.size()]), 101);
                    }
                }
                break;

            case AVATAROPTION_SELECT:
                // The gallery uses the same request code as the camera. onActivityResult tells
                // them apart by whether the result carries a data Uri.
                Intent galleryIntent = new Intent();
                // Show only images.
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                Intent galleryChooserIntent = Intent.createChooser(galleryIntent, getString(R.string.change_profile_photo));
                startActivityForResult(galleryChooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE);
                break;

            case AVATAROPTION_CLEAR:
                // Clearing needs no other screen and no result; the manager handles it at once.
                app.getOwnAvatarManager().clearOwnAvatar();
                break;
        }
    }

    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission))
                return false;
        }
        return true;
    }

    private void showPermissionsRequestDialog(String title, String message, DialogInterface.OnClickListener okListener) {
        // Not cancelable, so the dialog only closes through OK, which also makes the permission
        // request.
        new ThemedAlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, okListener)
                .setCancelable(false)
                .build().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101:
                // Checks the permission manager again instead of reading grantResults. The camera
                // starts only if the required permissions are now held; otherwise nothing happens.
                if (ClientCommonApplication.getInstance().getPermissionManager().hasCameraPermissions()) {
                    startCameraIntent();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void startCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo path is external storage, then the Pictures directory, then a timestamped file
        // name. The Uri is stored in the field before launch so the result handler can find the
        // file.
        File root =
                new File(Environment.getExternalStorageDirectory()
                        + File.separator + CAMERA_AVATAR_DIRECTORY + File.separator);
        // The mkdirs return value is ignored; an already existing directory is fine here.
        root.mkdirs();
        final String fname = getUniqueImageFilename();
        final File sdImageMainDirectory = new File(root, fname);
        cameraAvatarFileUri = Uri.fromFile(sdImageMainDirectory);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraAvatarFileUri);
        Intent cameraChooserIntent = Intent.createChooser(cameraIntent, getString(R.string.change_profile_photo));
        startActivityForResult(cameraChooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE);
    }

    private String getUniqueImageFilename() {
        // The timestamp has one-second resolution, giving names of the form
        // Avatar_yyyyMMdd_HHmmss.png. Two captures started within the same second get the same
        // name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "Avatar_" + timeStamp + ".png";
        return imageFileName;
    }

    // XMPP
    @Override
    public void onPresenceChanged() {
        updatePresenceUI();
    }

    /**
     * Name, status and icon are read on the calling thread; the views are updated in the posted
     * runnable.
     */
    private void updatePresenceUI() {
        UserProfileData userProfileData = app.getUserProfileData();
        final int status = app.getOwnPresenceManager().getStatus();
        final int statusIcon = ResUtils.getStatusActionResId(status);
        final String s = userProfileData != null ? userProfileData.getName() : "";
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ownAvatarManager.setOwnAvatar(avatar);

                    ownName.setText(s);
                    ownPresenceTextView.setCompoundDrawablesWithIntrinsicBounds(statusIcon, 0, 0, 0);

                    ownPresenceTextView.setText(ResUtils.getXMPPStatusText(app, status));
                    message.setText(ownPresenceManager.getMessage());
                    // Unlike onViewCreated, which only hides the rules section, this shows it when
                    // connected with isCPREnabled true and hides it otherwise.
                    if (ClientCommonApplication.getInstance().isXmppConnected()
                            && ClientCommonApplication.getInstance().getXmppManager().isCPREnabled()) {
                        if (ClientCommonApplication.getInstance().getXmppManager().isCPREnabled()) {
                            presence_rules_layout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        presence_rules_layout.setVisibility(View.GONE);
                    }
                    // Re-syncs the checked row, so a status change made elsewhere shows up on this
                    // screen.
                    updateChecks();
                }

            });
        }
    }


    /**
     * Guard used before every UI post: the fragment needs an attached activity that is not
     * finishing.
     */
    private boolean isParentActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }


    /**
     * Any connectivity change or finished connect attempt clears whichever progress dialog is
     * showing.
     */
    private void handleConnectivityChange() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialogs();
                }
            });
        }
    }

    @Override
    public void onConnectivityChange() {
        handleConnectivityChange();
    }

    /**
     * Login and logout of XMPP alone each show a blocking progress dialog until a connectivity
     * callback dismisses it.
     */
    @Override
    public void onLogoutXmppOnlyStarted() {
        showXmppDisconnectDialog();
    }

    @Override
    public void onLoginXmppOnlyStarted() {
        showXmppConnectDialog();
    }

    @Override
    public void onXmppOnlyConnectFailed() {
        // Dialogs are dismissed before the failure toast is posted.
        handleConnectivityChange();
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BackgroundToast.show(getActivity(), getString(R.string.xmpp_failed_to_connect));
                }
            });
        }
    }

    @Override
    public void onXmppOnlyConnect() {
        handleConnectivityChange();
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BackgroundToast.show(getActivity(), getString(R.string.xmpp_connected));
                }
            });
        }
    }

    private void showXmppConnectDialog() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismisses any earlier dialog first, so replacing the field never leaves an
                    // older dialog on screen.
                    dismissDialogs();
                    xmppConnectDialog = new ProgressDialog(getActivity());
                    xmppConnectDialog.setCancelable(false);
                    xmppConnectDialog.setMessage(getString(R.string.connecting));
                    xmppConnectDialog.show();
                }
            });
        }
    }

    private void showXmppDisconnectDialog() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialogs();
                    xmppDisconnectDialog = new ProgressDialog(getActivity());
                    xmppDisconnectDialog.setCancelable(false);
                    xmppDisconnectDialog.setMessage(getString(R.string.disconnecting));
                    xmppDisconnectDialog.show();
                }
            });
        }
    }

    private void dismissDialogs() {
        // Each dialog is dismissed, and its field cleared, only when it is currently showing.
        if (xmppConnectDialog != null && xmppConnectDialog.isShowing()) {
            xmppConnectDialog.dismiss();
            xmppConnectDialog = null;
        }
        if (xmppDisconnectDialog != null && xmppDisconnectDialog.isShowing()) {
            xmppDisconnectDialog.dismiss();
            xmppDisconnectDialog = null;
        }

    }

    @Override
    protected View getFocusPool() {
        return null;
    }

}
