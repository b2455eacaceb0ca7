/*
 * Shows an expandable list inside a swipe-to-refresh layout and passes pull-to-refresh on to the
 * host activity. An adapter or an expand or collapse request that arrives before onCreateView has
 * built the view is kept in a field and applied once the list exists. Later calls act on the list
 * directly. onAttach requires the activity to implement RefreshListener, and onRefresh forwards to
 * it.
 */
package de.bellerio.dsbreminder.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import de.bellerio.dsbreminder.R;

public class ExpandableListViewFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Kept only until the view exists; onCreateView then sets it on the list.
     */
    private BaseExpandableListAdapter mAdapter;
    private ExpandableListView mListView;
    private SwipeRefreshLayout mSwipeLayout;
    private RefreshListener mListener;
    /**
     * Pending request from expandAll or collapseAll made before the view exists; onCreateView
     * replays it after setting the adapter.
     */
    private boolean expand;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        mListView = (ExpandableListView) v.findViewById(R.id.listview);
        // A pending adapter is applied first, because expandAll and collapseAll read the group
        // count from the list's adapter.
        if (mAdapter != null) {
            mListView.setAdapter(mAdapter);
            if (expand) {
                expandAll();
            } else {
                collapseAll();
            }
        }

        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.colorAccent);
        return v;
    }

    /**
     * Once the list exists, expands every group from index 0 up to the adapter's group count, so
     * an adapter must already be set on the list.
     */
    public void expandAll() {
        if(mListView == null) {
            expand = true;
        } else {
            int count = mListView.getExpandableListAdapter().getGroupCount();
            for (int i = 0; i < count; i++) {
                mListView.expandGroup(i);
            }
        }
    }

    public void collapseAll() {
        if(mListView == null) {
            expand = false;
        } else {
            int count = mListView.getExpandableListAdapter().getGroupCount();
            for (int i = 0; i < count; i++) {
                mListView.collapseGroup(i);
            }
        }
    }

    public interface RefreshListener {
        void refresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attachment fails at once if the host cannot receive refreshes, so onRefresh can rely on
        // mListener being set.
        if (activity instanceof RefreshListener) {
            mListener = (RefreshListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement RefreshListener");
        }
    }

    @Override
    public void onRefresh() {
        this.mListener.refresh();
    }

    /**
     * Works only after onCreateView has assigned mSwipeLayout.
     */
    public void setRefreshing(boolean value) {
        this.mSwipeLayout.setRefreshing(value);
    }

    /**
     * Before the view exists the adapter is stored for onCreateView; afterwards it goes straight
     * to the list.
     */
    public void setAdapter(BaseExpandableListAdapter adapter) {
        if(mListView == null) {
            mAdapter = adapter;
        } else {
            mListView.setAdapter(adapter);
        }
    }
}
