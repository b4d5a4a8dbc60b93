/*
 * Callback with no arguments that signals a language change; any new values must be read
 * elsewhere.
 */
package com.belrito.android.common.localization;

public interface OnLanguageChangedListener {
    void onLanguageChanged();
}
