// Stand-in for cwac-endless's EndlessAdapter (the library isn't served here): wraps a ListAdapter
// and, while there may be more to load, shows a pending row (pendingResource) at the end. When
// that row is displayed the next batch is fetched once: cacheInBackground() off the UI thread
// (an AsyncTask), then appendCachedData() and onDataReady() on it. cacheInBackground's result
// says whether to keep appending; an exception stops appending. The pending row is not enabled,
// so a tap on it does nothing.
package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {

    private static final String TAG = "EndlessAdapter";

    private final Context context;
    private final ListAdapter wrapped;
    private final int pendingResource;
    private boolean keepOnAppending;
    private boolean fetching;

    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource, boolean keepOnAppending) {
        this.context = context;
        this.wrapped = wrapped;
        this.pendingResource = pendingResource;
        this.keepOnAppending = keepOnAppending;
        // changes of the wrapped adapter reach whoever observes this one
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** Loads the next batch; runs off the UI thread. Returns whether more may follow. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Adds the batch cacheInBackground loaded to the wrapped adapter; runs on the UI thread. */
    protected abstract void appendCachedData();

    /** Called on the UI thread after a fetch has ended (and its batch was appended). */
    public void onDataReady() {
        notifyDataSetChanged();
    }

    protected ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    private boolean isPendingRow(int position) {
        return keepOnAppending && position == wrapped.getCount();
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isPendingRow(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPendingRow(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPendingRow(position) ? wrapped.getViewTypeCount() : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !keepOnAppending && wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPendingRow(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPendingRow(position)) {
            return wrapped.getView(position, convertView, parent);
        }
        if (!fetching) {
            fetching = true;
            new FetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return convertView != null ? convertView
                : LayoutInflater.from(context).inflate(pendingResource, parent, false);
    }

    private void onFetched(boolean more, Exception error) {
        fetching = false;
        if (error != null) {
            Log.w(TAG, "cacheInBackground failed, no more rows are appended", error);
            keepOnAppending = false;
        } else {
            keepOnAppending = more;
            appendCachedData();
        }
        onDataReady();
    }

    private static final class FetchTask extends AsyncTask<Void, Void, Boolean> {

        private final EndlessAdapter adapter;
        private Exception error;

        FetchTask(EndlessAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return adapter.cacheInBackground();
            } catch (Exception e) {
                error = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean more) {
            adapter.onFetched(more, error);
        }
    }
}
