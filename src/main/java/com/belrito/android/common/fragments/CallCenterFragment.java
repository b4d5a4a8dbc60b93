/*
 * Shows the user's call center queues and, unless the license is basic, an ACD status spinner,
 * reading and writing all data through the shared CallCenterBusinessLogic singleton on background
 * AsyncTasks. onCreate shows a progress dialog and starts a fetch. On success, initUI builds the
 * queue list and status controls from the fetched data; on failure, an error dialog finishes the
 * activity when dismissed. Picking a status, picking an unavailable code or toggling a queue
 * switch first updates the business logic and then starts a put task; a failed put shows an error
 * dialog that refreshes the views from the business logic. Every started task is kept in mTasks so
 * that onDestroy can cancel them before it clears the shared data.
 */
package com.belrito.android.common.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapter.CallCenterQueueListAdapter;
import com.belrito.android.common.adapter.CallCenterSpinnerAdapter;
import com.belrito.android.common.adapter.CallCenterStatusItem;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.module.CallCenterBusinessLogic;
import com.belrito.android.common.view.CallCenterStatusSpinner;
import com.belrito.android.common.view.listener.SwitchToggleListener;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.belrito.android.R;

public class CallCenterFragment extends BaseFragment implements SwitchToggleListener {

    private TextView               mStatusDescription;
    private CallCenterQueueListAdapter mQueuesAdapter;
    private ListView               mQueuesListView;
    private ThemedAlertDialog            mUnavailableCodesDialog;
    private ProgressDialog         mProgressDialog;
    private CallCenterBusinessLogic mCallCenterBusinessLogic;
    /**
     * The five status items built in initUI. This stays null until a fetch succeeds, so
     * getCallCenterStatusItem returns null before then.
     */
    private ArrayList<CallCenterStatusItem> mStatusList;
    private CallCenterStatusSpinner  mStatusSpinner;
    /**
     * The status last applied or read back from the business logic. The cancel listener of the
     * codes dialog uses it to put the spinner back.
     */
    private CallCenterStatusItem     mCurrentStatus;
    private CallCenterSpinnerAdapter mSpinerAdapter;
    private Toolbar toolbar;
    /**
     * Every fetch and put task started by this fragment. Finished tasks are not removed; the list
     * is only cancelled and cleared in onDestroy.
     */
    private final ArrayList<AsyncTask<Void, Void, Boolean>> mTasks = new ArrayList<AsyncTask<Void, Void, Boolean>>();

    // Applies the selected ACD status, asking for an unavailable code when required
    AdapterView.OnItemSelectedListener mStatusSpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // When agent codes are enabled, Unavailable is not applied here. It is applied only
            // after a code or None is clicked in the dialog, and cancelling the dialog reselects
            // mCurrentStatus.
            if ("Unavailable".equals(mStatusList.get(position).getTag())
                    && mCallCenterBusinessLogic.isUnavailableCodesAgentEnabled()) {
                showUnavailableCodesDialog();
            } else {
                // Applying the status also starts a put. Clearing the code afterwards means that
                // moving from Unavailable with a code to, say, Available drops the code text from
                // the spinner.
                setCurrentACDStatus(mStatusList.get(position));
                clearUnavailableCode();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FetchCallCenterDataTask hides this dialog when the fetch finishes, whether it succeeds
        // or fails.
        showProgressDialog();
        mCallCenterBusinessLogic = CallCenterBusinessLogic.getInstance();
        getCallCenterData();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_center_fragment, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
    }

    private void initToolbar(final View view) {
        this.toolbar = (Toolbar)view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(R.string.queues);
        updateToolbar();
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

    }

    @Override
    public void updateToolbar() {
        // The options menu is invalidated only while the fragment is attached to an activity.
        if (getActivity() != null && !isDetached()) {
            getActivity().supportInvalidateOptionsMenu();
        }
        // toolbar stays null until initToolbar runs, so a call before onViewCreated skips
        // preparing the toolbar menu.
        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    /**
     * Fetch Call Center data asynchronously
     */
    private void getCallCenterData() {
        // The running task is kept so that onDestroy can cancel it.
        mTasks.add(new FetchCallCenterDataTask().execute());
    }

    private void initUI() {
        FragmentActivity activity = getActivity();
        // initUI runs from onPostExecute, which can arrive after the fragment has left its
        // activity; in that case nothing is built.
        if (activity == null || isDetached()) {
            return;
        }

        mQueuesListView = (ListView) getView().findViewById(R.id.queues);

        // With no queues, the adapter stays null, the empty-state text is shown and the list gets
        // a null adapter. refreshQueues relies on that null.
        if (mCallCenterBusinessLogic.getQueues().isEmpty()) {
            TextView noQueuesTextView = (TextView) getView().findViewById(R.id.noQueuesAssigned);
            noQueuesTextView.setVisibility(View.VISIBLE);
        } else {
            mQueuesAdapter = new CallCenterQueueListAdapter(activity,
                mCallCenterBusinessLogic.getQueues(), this);
        }
        mQueuesListView.setAdapter(mQueuesAdapter);

        // Status controls exist only for non-basic licenses. Otherwise mStatusSpinner,
        // mStatusDescription and mSpinerAdapter stay null, and refreshUI skips every method that
        // touches them.
        if (!mCallCenterBusinessLogic.isBasicLicense()) {

            mStatusDescription = (TextView) getView().findViewById(R.id.status_description);
            mStatusSpinner = (CallCenterStatusSpinner) getView().findViewById(R.id.status_spinner);
            LinearLayout statusLayout = (LinearLayout) getView().findViewById(R.id.status_layout);
            statusLayout.setVisibility(View.VISIBLE);
            mStatusList = generateACDStatusList();
            mCurrentStatus = getCurrentACDStatus();
            mSpinerAdapter = new CallCenterSpinnerAdapter(activity,
                mStatusList);
            mStatusSpinner.setAdapter(mSpinerAdapter);

            if (mCallCenterBusinessLogic.isStatusUnavailableSelected()) {
                mSpinerAdapter.setUnavailableCodeDescription(mCallCenterBusinessLogic
                    .getUnavailableCodeDescription());
            }

            // The spinner is selected without animation before the listener is attached on the
            // next line, so building the UI does not send a status back.
            mStatusSpinner.setSelection(mStatusList.indexOf(mCurrentStatus), false);

            mStatusSpinner.setOnUnchangedItemSelectedListener(mStatusSpinnerListener);
            mStatusDescription.setText(mCurrentStatus.getStatusDescritionId());
        }
    }

    /**
     * Each tag is the string passed to setACDStatus and compared with getACDStatus. The order here
     * is the spinner order: Sign-In is at position 0 and Wrap-Up is at 4.
     */
    private ArrayList<CallCenterStatusItem> generateACDStatusList() {
        ArrayList<CallCenterStatusItem> statusList = new ArrayList<CallCenterStatusItem>();

        statusList.add(new CallCenterStatusItem("Sign-In", R.string.signed_in,
                R.string.signed_in_exlanatory_text));
        statusList.add(new CallCenterStatusItem("Sign-Out", R.string.signed_out,
                R.string.signed_out_explanatory_text));
        statusList.add(new CallCenterStatusItem("Available", R.string.available,
                R.string.available_explanatory_text));
        statusList.add(new CallCenterStatusItem("Unavailable", R.string.unavailable,
                R.string.unavailable_explanatory_text));
        statusList.add(new CallCenterStatusItem("Wrap-Up", R.string.wrapping_up,
                R.string.wrapping_up_explanatory_text));

        return statusList;

    }

    /**
     * Called after a failed put. It re-reads the queues and status from the business logic so that
     * the views match what it holds.
     */
    private void refreshUI() {
        refreshQueues();
        if (!mCallCenterBusinessLogic.isBasicLicense()) {
            refreshStatusSpinner();
            refreshStatusMessage();
        }
    }

    private void refreshStatusMessage() {
        if (mCallCenterBusinessLogic != null) {
            // The status is read again from the business logic rather than taken from the spinner.
            mCurrentStatus = getCurrentACDStatus();
            mStatusDescription.setText(mCurrentStatus.getStatusDescritionId());
        }
    }

    private CallCenterStatusItem getCurrentACDStatus() {
        return getCallCenterStatusItem(mCallCenterBusinessLogic.getACDStatus());
    }

    private void refreshQueues() {
        // No adapter exists when no queues are assigned
        if (mQueuesAdapter != null) {
            mQueuesAdapter.updateQueueList(mCallCenterBusinessLogic.getQueues());
        }
    }

    private void refreshStatusSpinner() {
        mCurrentStatus = getCurrentACDStatus();
        // The stored code description is shown only when the status read back is Unavailable. For
        // any other status, the adapter keeps whatever code text it already had.
        if (mCurrentStatus != null && "Unavailable".equals(mCurrentStatus.getTag())){
            mSpinerAdapter.setUnavailableCodeDescription(mCallCenterBusinessLogic
                .getUnavailableCodeDescription());
        }
        mStatusSpinner.setSelection(mStatusList.indexOf(mCurrentStatus), false);
    }

    private void clearUnavailableCode() {
        // The adapter is null for a basic license or before initUI. notifyDataSetChanged redraws
        // the spinner without the code text.
        if (mSpinerAdapter != null) {
            mSpinerAdapter.clearUnavailableCode();
            mSpinerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Initiate the unavailable codes dialog. The dialog loads a list of unavailable codes. If the
     * dialog is canceled the ACD status spinner must be refreshed.
     */
    private void showUnavailableCodesDialog() {

        ArrayList<String> unavailableCodeKeyList = mCallCenterBusinessLogic.getUnavailableCodesList();
        HashMap<String, String> unavailableCodeDescMap = mCallCenterBusinessLogic
            .getUnavailableCodeDescriptionMap();

        // With a null code list, no dialog opens and no status is set.
        if (unavailableCodeKeyList != null) {
            String noneString = getString(R.string.none);
            // -1 is the command value that the click handler treats as None.
            int noneIndex = -1;

            final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();

            // None is offered only when the use of a code is not forced.
            if ( !mCallCenterBusinessLogic.areUnavailableCodesForceUsed()) {
                // None item
                items.add(new DialogListItem(noneString, noneIndex));
            }

            // Add the codes descriptions
            for (int i = 0, length = unavailableCodeKeyList.size(); i < length; i++) {
                // Each code item's command is its index in unavailableCodeKeyList, not its list
                // position. With None present, clicking position 2 gives command 1, which is the
                // second key. A key missing from the map gives a null description.
                items.add(new DialogListItem(unavailableCodeDescMap.get(unavailableCodeKeyList.get(i)),
                        i));
            }

            final FragmentActivity activity = getActivity();
            DialogListAdapter adapter = new DialogListAdapter(activity, items);

            ListView list = new ListView(activity);
            list.setDivider(ContextCompat.getDrawable(activity, R.color.listitem_divider_color));
            list.setDividerHeight(1);
            list.setCacheColorHint(ContextCompat.getColor(activity, R.color.listview_background));
            list.setAdapter(adapter);

            ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(activity);
            dialogBuilder
                    .setTitle(activity.getResources().getString(R.string.unavailable_codes))
                    .setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true);

            // The dialog is kept in a field so that dismissUnavailableCodesDialog and
            // hasUnavailableCodesDialog can reach it.
            mUnavailableCodesDialog = dialogBuilder.build();

            list.setOnItemClickListener(new ListView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                    // The dialog is dismissed before the choice is applied, so the progress dialog
                    // from the put that follows is shown without it.
                    dismissUnavailableCodesDialog();

                    int unavailableCodeChoice = items.get(position).getCommand();
                    // None clears the code in both the adapter and the business logic, but the
                    // status is still set to Unavailable below.
                    if (-1 == unavailableCodeChoice) {
                        mSpinerAdapter.clearUnavailableCode();
                        mCallCenterBusinessLogic.setUnavailableCode(null);
                    } else {
                        mSpinerAdapter.setUnavailableCodeDescription(items.get(position).getText()
                                .toString());
                        mCallCenterBusinessLogic.setUnavailableCode(unavailableCodeKeyList
                            .get(unavailableCodeChoice));
                    }
                    // The status is applied after setUnavailableCode, so the put task it starts
                    // runs with the chosen code already stored in the business logic.
                    setCurrentACDStatus(getCallCenterStatusItem("Unavailable"));

                    mSpinerAdapter.notifyDataSetChanged();
                }

            });

            mUnavailableCodesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling leaves mCurrentStatus unchanged, so the spinner returns to the
                    // status in effect before Unavailable was picked.
                    mStatusSpinner.setSelection(mStatusList.indexOf(mCurrentStatus), false);
                }
            });

            mUnavailableCodesDialog.show();

        }
    }

    /**
     * Set the ACD status for the User
     *
     * @param status the new ACD status
     */
    protected void setCurrentACDStatus(CallCenterStatusItem status) {
        mCurrentStatus = status;
        // The business logic is updated before the put is started, because the put task sends
        // whatever the business logic then holds.
        mCallCenterBusinessLogic.setACDStatus(status.getTag());
        mStatusDescription.setText(status.getStatusDescritionId());
        putCallCenterData();

    }

    /**
     * Tell BW about changes asynchronously
     */
    private void putCallCenterData() {
        // showProgressDialog reuses a dialog that is already showing, so overlapping tasks share
        // one dialog. The first of them to finish hides it.
        showProgressDialog();
        mTasks.add(new PutCallCenterDataTask().execute());
    }

    /**
     * @return true if the unavailable code dialog is currently shown
     */
    protected boolean hasUnavailableCodesDialog() {
        // This is false when the dialog was never built.
        return ( mUnavailableCodesDialog != null && mUnavailableCodesDialog.isShowing());
    }

    /**
     * Dismiss the unavailable codes dialog if it is showing
     */
    protected void dismissUnavailableCodesDialog() {
        if (hasUnavailableCodesDialog()) {
            mUnavailableCodesDialog.dismiss();
        }
    }

    /**
     * isFetchError chooses what dismissing the dialog does.
     */
    private void showXsiErrorDialog(final boolean isFetchError) {

        FragmentActivity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setMessage(getString(R.string.call_center_xsi_problem));
        ThemedAlertDialog xsiErrorDialog = builder.build();
        xsiErrorDialog.setCancelable(true);

        xsiErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                // After a failed fetch, initUI never ran, so dismissing finishes the hosting
                // activity. A failed put instead redraws the views from the business logic.
                if (isFetchError) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        activity.finish();
                    }
                } else {
                    refreshUI();
                }
            }
        });

        xsiErrorDialog.show();

    }

    /**
     * Toggle the available status at the given position and send the change
     */
    @Override
    public void toggleSwitch(int toggleId) {

        // The queue list adapter calls this method, because it receives this fragment as its
        // SwitchToggleListener in initUI.
        mCallCenterBusinessLogic.toggleAvailableStatus(toggleId);
        putCallCenterData();

    }

    private void showProgressDialog() {

        String message = getString(R.string.please_wait);
        FragmentActivity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        // Only one progress dialog exists at a time. A second call while one is showing keeps the
        // existing dialog.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = ProgressDialog.show(getActivity(), "", message, true);
        }
    }

    private void hideProgressDialog() {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    @Override
    public void onDestroy() {
        for (AsyncTask<Void, Void, Boolean> task : mTasks) {
            // cancel(false) lets a running doInBackground finish, but a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so no dialog or UI work follows.
            task.cancel(false);
        }
        mTasks.clear();
        hideProgressDialog();
        // The shared singleton's data is cleared only after the tasks that use it have been
        // cancelled.
        mCallCenterBusinessLogic.clearData();
        super.onDestroy();
    }

    /**
     * This is a linear search by tag. It returns null when the list is not built yet or when no
     * item has the tag.
     */
    private CallCenterStatusItem getCallCenterStatusItem(final String tag) {

        if (mStatusList != null) {
            Iterator<CallCenterStatusItem> itr = mStatusList.iterator();

            while (itr.hasNext()) {
                CallCenterStatusItem item = itr.next();
                if (item.getTag().equals(tag)) {
                    return item;
                }

            }
        }

        return null;

    }

    private class FetchCallCenterDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... args) {

            return mCallCenterBusinessLogic.fetchCallCenterData();

        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgressDialog();
            // Success builds the UI from the fetched data. Failure shows the error dialog in fetch
            // mode, which closes the activity when dismissed.
            if (result) {
                initUI();
            } else {
                showXsiErrorDialog(true);

            }
        }

    }

    private class PutCallCenterDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... args) {

            return mCallCenterBusinessLogic.putCallCenterData();

        }

        @Override
        protected void onPostExecute(Boolean result) {

            hideProgressDialog();
            // After a successful put, the views already show the new state, so only the progress
            // dialog is hidden.
            if (!result) {
                showXsiErrorDialog(false);

            }
        }

    }

}
