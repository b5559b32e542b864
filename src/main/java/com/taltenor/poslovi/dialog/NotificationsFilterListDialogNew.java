package com.taltenor.poslovi.dialog;

import android.content.Context;

import com.taltenor.poslovi.domain.DomainObject;

/**
 * The filter list dialog of the notification settings: the search filter dialog, where deselect-all
 * clears the items' own selection.
 */
public class NotificationsFilterListDialogNew<T extends DomainObject> extends SearchFilterListDialog<T> {

    public NotificationsFilterListDialogNew(Context context, OptionsListAdapter<T> adapter) {
        super(context, adapter, new boolean[adapter.getItems().size()]);
    }
}
