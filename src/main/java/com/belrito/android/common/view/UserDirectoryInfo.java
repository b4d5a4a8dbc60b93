/*
 * Shows a contact's title, department and e-mail in three rows of an inflated layout, filled from
 * either an ExtendedContact or a ContactInfo through the same show path. Each row whose value is
 * null or empty is hidden. A click on the e-mail row passes the address currently in the e-mail
 * text view to the listener, so the last updateLayout call decides which address goes out.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.listener.DirectoryInfoEventListener;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.android.R;

/**
 * The directory details of a contact card: title, department and e-mail address;
 * the e-mail row hands its address to the {@link DirectoryInfoEventListener}.
 */
public class UserDirectoryInfo extends LinearLayout implements View.OnClickListener {

    private TextView title;
    private TextView department;
    private TextView email;
    private View titleRow;
    private View departmentRow;
    private View emailRow;
    private DirectoryInfoEventListener eventListener;

    public UserDirectoryInfo(Context context) {
        this(context, null);
    }

    public UserDirectoryInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The layout is attached to this view, so the findViewById calls below find the inflated
        // rows; they must come after it.
        LayoutInflater.from(context).inflate(R.layout.user_directory_info, this, true);
        titleRow = findViewById(R.id.directory_info_title_row);
        departmentRow = findViewById(R.id.directory_info_department_row);
        emailRow = findViewById(R.id.directory_info_email_row);
        title = (TextView) findViewById(R.id.directory_info_title);
        department = (TextView) findViewById(R.id.directory_info_department);
        email = (TextView) findViewById(R.id.directory_info_email);
        emailRow.setOnClickListener(this);
    }

    public void setEventListener(DirectoryInfoEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void updateLayout(ExtendedContact contact) {
        show(contact.getTitle(), contact.getDepartment(), contact.getEmail());
    }

    public void updateLayout(ContactInfo contactInfo) {
        show(contactInfo.getTitle(), contactInfo.getDepartment(), contactInfo.getEmailAddress());
    }

    private void show(String titleText, String departmentText, String emailText) {
        setRow(titleRow, title, titleText);
        setRow(departmentRow, department, departmentText);
        setRow(emailRow, email, emailText);
    }

    /**
     * The text is set even when the row is hidden, so a null e-mail clears the previous address
     * and the click check below then ignores the row.
     */
    private static void setRow(View row, TextView text, String value) {
        text.setText(value);
        row.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The listener is read at click time, so setEventListener may be called before or after
        // the rows are filled.
        if (v == emailRow && eventListener != null && !TextUtils.isEmpty(email.getText())) {
            eventListener.onEmailButtonClicked(email.getText().toString());
        }
    }
}
