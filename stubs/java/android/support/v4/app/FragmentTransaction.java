// Stand-in for the support library's android.support.v4.app.FragmentTransaction: a framework
// android.app.FragmentTransaction acting on the framework fragments that carry the support fragments.
package android.support.v4.app;

public class FragmentTransaction {

    final android.app.FragmentTransaction ft;

    FragmentTransaction(android.app.FragmentTransaction ft) {
        this.ft = ft;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        ft.add(fragment.host, tag);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        ft.add(containerViewId, fragment.host);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        ft.add(containerViewId, fragment.host, tag);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        ft.replace(containerViewId, fragment.host);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        ft.replace(containerViewId, fragment.host, tag);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ft.remove(fragment.host);
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        ft.hide(fragment.host);
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        ft.show(fragment.host);
        return this;
    }

    public FragmentTransaction attach(Fragment fragment) {
        ft.attach(fragment.host);
        return this;
    }

    public FragmentTransaction detach(Fragment fragment) {
        ft.detach(fragment.host);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        ft.addToBackStack(name);
        return this;
    }

    public int commit() {
        return ft.commit();
    }

    public int commitAllowingStateLoss() {
        return ft.commitAllowingStateLoss();
    }

    public void commitNowAllowingStateLoss() {
        ft.commitNowAllowingStateLoss();
    }
}
