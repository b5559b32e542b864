/*
 * Hosts an OptionsListAdapter in a dialog with a filter box, a title, an OK button and a
 * deselect-all button. The title and hint are kept in fields and applied only when onCreate builds
 * the views, so they must be set before the dialog is first shown.
 */
package com.taltenor.poslovi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.DomainObject;

import java.util.List;

public class SearchFilterListDialog<T extends DomainObject> extends Dialog {

    private Context context;
    private List optionsList;
    private String title;
    private OptionsListAdapter<T> adapter;
    private RecyclerView mRecyclerView;
    /**
     * Indexed in parallel with adapter.getItems(). Deselect-all uses the same index for both, so
     * this array must not be longer than the item list.
     */
    private boolean[] itemsChecked;
    private Button okButton;
    private CharSequence filterHint;

    public SearchFilterListDialog(Context context, OptionsListAdapter<T> adapter, boolean[] itemsChecked) {
        super(context);
        this.context = context;
        this.adapter = adapter;
        this.itemsChecked = itemsChecked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeUI();
    }

    private void initializeUI() {
        setContentView(R.layout.dialog_filter_list);

        EditText listFilter = findViewById(R.id.list_filter);

        // If no hint was set beforehand, the layout's own hint is kept.
        if (getFilterHint() != null)
        {
            listFilter.setHint(getFilterHint());
        }

        listFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filter.filter runs in the background and refreshes the list when it publishes
                // its results; the notify right after only redraws the current list.
                adapter.getFilter().filter(s.toString());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView title = findViewById(R.id.dialog_title);
        title.setText(getTitle());

        // The button is only stored here. Callers get it through getOkButton after the dialog is
        // created and attach its action themselves; it is null before that.
        setOkButton(findViewById(R.id.dialog_ok_button));

        mRecyclerView = findViewById(R.id.filtered_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setAdapter(adapter);

        Button deselect = findViewById(R.id.options_deselect_all);
        deselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every item in the unfiltered list, not just the visible rows: with five
                // items and a filter showing two, all five lose their selection.
                for (int i = 0; i < itemsChecked.length; i++) {
                    itemsChecked[i] = false;
                    ((DomainObject) adapter.getItems().get(i)).setIsSelected(false);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores the resolved text for the layout's title view instead of setting the window title.
     */
    @Override
    public void setTitle(int id) {
        this.title = context.getResources().getString(id);
    }

    public Button getOkButton() {
        return okButton;
    }

    public void setOkButton(Button okButton) {
        this.okButton = okButton;
    }

    public CharSequence getFilterHint() {
        return filterHint;
    }

    public void setFilterHint(CharSequence filterHint) {
        this.filterHint = filterHint;
    }

    public void setFilterHint(int id) {
        this.filterHint = context.getResources().getString(id);
    }
}
