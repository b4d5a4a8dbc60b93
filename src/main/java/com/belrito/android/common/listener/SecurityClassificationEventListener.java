/*
 * Callbacks for security classification updates, a level changed to a new string value, a failed
 * change, and disablement.
 */
package com.belrito.android.common.listener;

public interface SecurityClassificationEventListener {
    void onSecurityClassificationUpdated();

    void onSecurityClassificationLevelModified(String level);

    void onSecurityClassificationLevelModifyFailed();

    void onSecurityClassificationDisabled();
}
