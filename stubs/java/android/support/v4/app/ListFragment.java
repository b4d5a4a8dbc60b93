// Stand-in for the support library's android.support.v4.app.ListFragment: a support fragment showing a framework
// ListView (android.R.id.list, with android.R.id.empty as its empty view when the content has one).
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends Fragment {

    private ListAdapter adapter;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        ListView listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        listView.setDrawSelectorOnTop(false);
        root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureList();
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (list != null || getView() != null) {
            ensureList();
            list.setAdapter(adapter);
        }
    }

    public ListView getListView() {
        ensureList();
        return list;
    }

    private void ensureList() {
        View root = getView();
        if (list != null && root != null) {
            return;
        }
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        if (root instanceof ListView) {
            list = (ListView) root;
        } else {
            View found = root.findViewById(android.R.id.list);
            if (!(found instanceof ListView)) {
                throw new RuntimeException(
                        "Your content must have a ListView whose id attribute is 'android.R.id.list'");
            }
            list = (ListView) found;
            View empty = root.findViewById(android.R.id.empty);
            if (empty != null) {
                list.setEmptyView(empty);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
        if (adapter != null) {
            list.setAdapter(adapter);
        }
    }
}
