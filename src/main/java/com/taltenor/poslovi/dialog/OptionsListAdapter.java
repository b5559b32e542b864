/*
 * Shows domain objects as checkboxes in a RecyclerView and lets a text filter narrow which ones
 * appear. items keeps the full list as given, while filteredItems holds what is displayed: the
 * constructor copies items into it, and CustomFilter replaces it with a fresh list on each pass.
 * Checking a box writes straight to the object's selected flag, so selections live on the shared
 * objects and survive filtering.
 */
package com.taltenor.poslovi.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.DomainObject;

import java.util.ArrayList;
import java.util.List;

public class OptionsListAdapter<T extends DomainObject> extends RecyclerView.Adapter<OptionsListAdapter<T>.CustomViewHolder> implements Filterable {

    /**
     * Held by reference rather than copied, so the selection flags set by the checkboxes land on
     * the caller's own objects.
     */
    private List<T> items;
    /**
     * The displayed subset; adapter positions index this list, not items.
     */
    private List<T> filteredItems;
    private Filter mFilter;

    public OptionsListAdapter(List<T> items) {
        this.items = items;
        this.filteredItems = new ArrayList<>();
        filteredItems.addAll(items);
        this.mFilter = new CustomFilter(this);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.options_list, parent, false);

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, int position) {

        final DomainObject ob = filteredItems.get(position);
        // A null flag counts as unchecked.
        boolean selected = ob.getIsSelected() == null ? false : ob.getIsSelected().booleanValue();

        holder.checkBox.setText(ob.getName());
        // Detaching the old listener first stops setChecked on a recycled holder from writing this
        // item's state into the object it was bound to before.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selected);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ob.setIsSelected(isChecked);
            }
        });

    }

    @Override
    public int getItemCount() {
        return (null != filteredItems ? filteredItems.size() : 0);
    }

    @Override
    public Filter getFilter() {
        return this.mFilter;
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {

        private int buttonMinHeight = 65;
        protected CheckBox checkBox;

        public CustomViewHolder(View view) {
            super(view);

            checkBox = view.findViewById(R.id.optionItem);
        }
    }
    private class CustomFilter extends Filter {
        private OptionsListAdapter<? extends DomainObject> mAdapter;
        private CustomFilter(OptionsListAdapter<? extends DomainObject> mAdapter) {
            super();
            this.mAdapter = mAdapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            List<DomainObject> filteredList = new ArrayList<DomainObject>();

            if (charSequence.length() == 0) {
                filteredList.addAll(items);
            } else {
                String filterPattern = charSequence.toString().toLowerCase().trim();
                for (int i = 0; i < items.size(); i++) {

                    String dataName="";

                    DomainObject item = items.get(i);
                    // dataName is the name only when that name is empty; otherwise toString() is
                    // matched. The test is a case-insensitive prefix match after trimming, so the
                    // query " nov" keeps an item whose string is "Novi Sad", and a query of only
                    // spaces trims to "" and keeps every item.
                    dataName = item.getName().equals("")?item.getName():item.toString();
                    if (dataName.toLowerCase().trim().startsWith(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // Clearing the old list leaves items untouched, because the constructor and every
            // filter pass each build a separate list.
            mAdapter.filteredItems.clear();
            mAdapter.setFilteredItems((List) results.values);
            OptionsListAdapter.this.notifyDataSetChanged();
        }
    }

    public List getItems() {
        return items;
    }

    public List getCurrentFilteredItems() {
        return filteredItems;
    }

    private void setFilteredItems(List<T> filteredItems) {
        this.filteredItems = filteredItems;
    }

}
