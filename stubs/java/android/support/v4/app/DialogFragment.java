// Stand-in for the support library's android.support.v4.app.DialogFragment: a support fragment whose framework
// host (a framework DialogFragment) shows its view in a dialog.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {

    public static final int STYLE_NO_FRAME = android.app.DialogFragment.STYLE_NO_FRAME;

    public void setStyle(int style, int theme) {
        host.setStyle(style, theme);
    }

    public void show(FragmentManager manager, String tag) {
        host.show(manager.fm, tag);
    }

    public void dismiss() {
        host.dismiss();
    }

    public void dismissAllowingStateLoss() {
        host.dismissAllowingStateLoss();
    }

    public Dialog getDialog() {
        return host.getDialog();
    }

    public void setCancelable(boolean cancelable) {
        host.setCancelable(cancelable);
    }

    /** By default the framework's plain dialog in the fragment's theme. */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return host.frameworkDialog(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
