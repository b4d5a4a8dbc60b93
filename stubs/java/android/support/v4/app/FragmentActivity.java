// Stand-in for the support library's android.support.v4.app.FragmentActivity: a framework Activity whose
// support FragmentManager is its own framework FragmentManager.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layout's fragment tag that names a support fragment is handled here, not by a support
 * FragmentManager of the activity's own as in the library.
 */
public class FragmentActivity extends Activity {

    private FragmentManager supportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return supportFragmentManager;
    }

    /** A layout's fragment tag that names a support fragment: a container with the tag's id, the fragment added to it. */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) {
            return super.onCreateView(parent, name, context, attrs);
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.name, android.R.attr.id});
        String fname = a.getString(0);
        int id = a.getResourceId(1, View.NO_ID);
        a.recycle();
        if (fname == null) {
            fname = attrs.getAttributeValue(null, "class");
        }
        try {
            if (fname == null || !Fragment.class.isAssignableFrom(Class.forName(fname, false, getClassLoader()))) {
                return super.onCreateView(parent, name, context, attrs);
            }
        } catch (ClassNotFoundException e) {
            return super.onCreateView(parent, name, context, attrs);
        }
        FrameLayout container = new FrameLayout(context, attrs);
        if (getSupportFragmentManager().findFragmentById(id) == null) {
            // The fragment is added by a commit rather than having its view inflated in place as
            // in the library. The android:tag attribute is ignored.
            getSupportFragmentManager().beginTransaction().add(id, Fragment.instantiate(this, fname, null)).commit();
        }
        return container;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
