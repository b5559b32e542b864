/*
 * Shared base for the navigation drawer menus. Subclasses decide how many rows there are, which
 * title each row shows and what a tap does, while this class builds the row views, tracks the
 * highlighted row and holds the saved-jobs count shown as a badge. Changing the highlight calls
 * notifyDataSetChanged, so the list redraws and createMenuItemView recolors every row.
 * MenuPosition maps each menu entry to its row index in the logged-in and logged-out lists, chosen
 * by the current session.
 */
package com.taltenor.poslovi.fragment.menu;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlerex.session.SessionManager;
import com.taltenor.poslovi.TaltenorApplication;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;

public abstract class BaseMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Set on the saved-jobs badge view so the badge can be found by tag.
     */
    protected static final String SAVED_JOBS_BADGE_TAG = "SAVED_JOBS_BADGE_TAG";

    protected NavigationDrawerFragment navigationDrawerFragment;

    /**
     * Row index drawn highlighted; a value no row has, such as -1, highlights nothing.
     */
    protected int highlightedMenuItem = 0;

    /**
     * Changing this does not notify the list, so the badge shows the new value only on the next
     * redraw.
     */
    protected int savedJobsCount = 0;

    public BaseMenuAdapter(NavigationDrawerFragment navigationDrawerFragment) {
        this.navigationDrawerFragment = navigationDrawerFragment;
    }

    public void setHighlightedMenuItem(int highlightedMenuItem) {
        this.highlightedMenuItem = highlightedMenuItem;
        this.notifyDataSetChanged();
    }

    public synchronized void incrementSavedJobsCount() {
        savedJobsCount++;
    }

    public synchronized void decrementSavedJobsCount() {
        // The count never drops below zero.
        if (savedJobsCount > 0) {
            savedJobsCount--;
        }
    }

    public int getSavedJobsCount() {
        return savedJobsCount;
    }

    public void setSavedJobsCount(int savedJobsCount) {
        this.savedJobsCount = savedJobsCount;
    }

    @Override
    public abstract int getCount();

    /**
     * Rows carry no data objects; views and taps are resolved by position alone.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    @Override
    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);

    protected TaltenorApplication getTaltenorApplication() {
        return (TaltenorApplication) navigationDrawerFragment.getActivity().getApplication();
    }

    protected TaltenorMainActivity getTaltenorMainActivity() {
        return (TaltenorMainActivity) navigationDrawerFragment.getActivity();
    }

    /**
     * Inflates a fresh row on every call without reusing convertView, so colors, border and badge
     * always start from the layout's defaults.
     */
    protected View createMenuItemView(int titleResId, int position) {

        LayoutInflater inflater = (LayoutInflater) navigationDrawerFragment.
                getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.menu_item, null);

        ((TextView) view.findViewById(R.id.title)).setText(titleResId);

        // The highlighted row gets the highlight text color and a visible left border; the others
        // keep the border's space but hide it.
        if (position == highlightedMenuItem) {
            ((TextView) view.findViewById(R.id.title)).
                    setTextColor(navigationDrawerFragment.getResources().
                            getColor(R.color.menu_item_title_text_highlight_color));

            view.findViewById(R.id.left_border).setVisibility(View.VISIBLE);

        } else {
            ((TextView) view.findViewById(R.id.title)).
                    setTextColor(navigationDrawerFragment.getResources().
                            getColor(R.color.menu_item_title_text_color));

            view.findViewById(R.id.left_border).setVisibility(View.INVISIBLE);
        }

        if (titleResId == R.string.saved) {
            TextView badgeTextView = view.findViewById(R.id.item_counter);
            badgeTextView.setTag(SAVED_JOBS_BADGE_TAG);
            // The badge is made visible only for a nonzero count; at zero it stays as the layout
            // inflates it.
            if (savedJobsCount != 0) {
                badgeTextView.setText(String.valueOf(savedJobsCount));
                badgeTextView.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * Each entry holds its row in both menus, and -1 marks entries the logged-out menu lacks. For
     * example, COMPANIES is row 4 when logged in and row 1 when logged out.
     */
    public enum MenuPosition {

        JOBS(0, 0),
        SAVED_JOBS(1, -1),
        DOCUMENTS(2, -1),
        APPLICATIONS(3, -1),
        COMPANIES(4, 1),
        SETTINGS(5, -1),
        INFORMATION(6, 2),
        SIGN_OUT(7, -1);

        public int loggedInPosition;
        public int loggedOutPosition;

        MenuPosition(int loggedInPosition, int loggedOutPosition) {
            this.loggedInPosition = loggedInPosition;
            this.loggedOutPosition = loggedOutPosition;
        }

        public int getPosition(Application application) {

            SessionManager sessionManager = SessionManager.Companion.getInstance(application);

            if (sessionManager.isLoggedIn()) {
                return loggedInPosition;
            } else {
                return loggedOutPosition;
            }
        }
    }
}
