/*
 * Binds a mixed list of section headings and documents to checkbox rows and applies the selection
 * rules of the attachment step. Each bind first resets the recycled row. It then either draws a
 * heading bar and stops, or fills the checkbox and a detail line and attaches a click listener.
 * Clicks change the Document objects themselves, which the fragment's stored Documents share, so
 * the biography branch can ask the fragment how many biographies are selected. Ordinary documents
 * toggle freely, while a biography click deselects and greys out every other biography.
 */
package com.taltenor.poslovi.fragment.jobapplication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Document;
import com.taltenor.poslovi.util.Util;

import java.util.List;

public class ApplyDocumentsRecyclerViewAdapter extends RecyclerView.Adapter<ApplyDocumentsRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, not copied. The click handlers change these Document objects and rely on
     * them being the ones the fragment keeps.
     */
    private final List<Document> mValues;
    private final ApplyDocumentsFragment applyDocumentsFragment;

    public ApplyDocumentsRecyclerViewAdapter(ApplyDocumentsFragment applyDocumentsFragment, List<Document> items) {
        this.applyDocumentsFragment = applyDocumentsFragment;
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.document_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItem is replaced on every bind, so the click listener below reads it at click time and
        // acts on whatever item the holder shows at that moment.
        holder.mItem = mValues.get(position);
        // Rows are recycled between headings and documents, so visibility, detail text and
        // background must be reset before each bind.
        setDefaultItemProperties(holder);

        if (holder.mItem.getIsSectionSeparator()) {

            holder.mCheckBoxIndicator.setVisibility(View.GONE);
            holder.mDocumentDate.setVisibility(View.GONE);
            holder.mSectionHeading.setVisibility(View.VISIBLE);

            holder.mSectionHeading.setText(holder.mItem.getName());
            holder.mView.setBackgroundDrawable(applyDocumentsFragment.getResources().getDrawable(R.drawable.documents_subheading_bar));
            // Headings return before any listener is set, so they carry no selection logic.
            return;
        }

        holder.mCheckBoxIndicator.setChecked(holder.mItem.getIsSelected());
        holder.mCheckBoxIndicator.setText(holder.mItem.getName());

        // The upload date forms the start of the detail line. Biographies replace it with the CV
        // label, and the language and completeness are appended after it.
        if (holder.mItem.getUploaded() != null)
            holder.mDocumentDate.setText(Util.getDateTime(holder.mItem.getUploaded()));

        if (holder.mItem.getIsBiography() != null && holder.mItem.getIsBiography()) {
            holder.mDocumentDate.setText(
                    (holder.mItem.getIsDefault() ? applyDocumentsFragment.getResources().
                            getString(R.string.job_application_attachment_cv_default) + " " : "") +
                            applyDocumentsFragment.getResources().getString(R.string.job_application_attachment_cv_naming));
        }

        if (holder.mItem.getLang() != null) {
            holder.mDocumentDate.append(" - " + holder.mItem.getLangCode());
        }

        // Example: a completeness of 80 appends a dash followed by 80% to the detail line.
        if (holder.mItem.getCompleteness() != null) {
            holder.mDocumentDate.append(" - " + holder.mItem.getCompleteness().toString() + "%");
        }

        setDocumentTitleColor(applyDocumentsFragment.getContext(), holder.mItem, holder);

        // add clicklistner to text
        holder.mCheckBoxIndicator.setOnClickListener(v -> {
            // this is ordinary document
            if (!Boolean.TRUE.equals(holder.mItem.getIsBiography())) {
                // Anything whose biography flag is not TRUE, including null, counts as an ordinary
                // document. It toggles, and only this row is recoloured.
                holder.mItem.setIsSelected(!holder.mItem.getIsSelected());
                setDocumentTitleColor(applyDocumentsFragment.getContext(), holder.mItem, holder);
                // Document is Biography
            } else {
                // Example with biographies A and B and none selected: clicking A disables and
                // deselects B, then toggles A and enables it.
                if (applyDocumentsFragment.getDocuments().getSelectedBiographies().size() < 1) {
                    // no biographies are selected from beginning
                    for (int i = 0; i < mValues.size(); i++) {
                        // disable all other biographies
                        if (Boolean.TRUE.equals(mValues.get(i).getIsBiography()) && !mValues.get(i).equals(holder.mItem)) {
                            mValues.get(i).setDisabled(true);
                            mValues.get(i).setIsSelected(false);
                        }
                    }
                    holder.mItem.setIsSelected(!holder.mItem.getIsSelected());
                    holder.mItem.setDisabled(false);
                } else {
                    // some biographies are already selected
                    for (int i = 0; i < mValues.size(); i++) {
                        // toggle the clicked biography, disable the others
                        if (Boolean.TRUE.equals(mValues.get(i).getIsBiography()) && mValues.get(i).equals(holder.mItem)) {
                            // The clicked biography toggles, while every other biography is
                            // disabled and deselected, so only the clicked one can remain
                            // selected.
                            mValues.get(i).setDisabled(false);
                            holder.mItem.setIsSelected(!holder.mItem.getIsSelected());
                        } else if (Boolean.TRUE.equals(mValues.get(i).getIsBiography()) && !mValues.get(i).equals(holder.mItem)) {
                            mValues.get(i).setDisabled(true);
                            mValues.get(i).setIsSelected(false);
                        }
                    }
                    // When the toggle left no biography selected, every row is re-enabled,
                    // including ordinary documents and headings.
                    if (applyDocumentsFragment.getDocuments().getSelectedBiographies().size() == 0) {
                        for (int i = 0; i < mValues.size(); i++) {
                            mValues.get(i).setDisabled(false);
                        }
                    }
                }
                setDocumentTitleColor(applyDocumentsFragment.getContext(), holder.mItem, holder);
                // Other rows had their disabled and selected flags changed, so all rows are
                // rebound to redraw their colours.
                notifyDataSetChanged();
            }

        });
    }

    /**
     * Disabled takes priority over selected, and both texts then use the disabled colour.
     * Otherwise only the title colour depends on selection, and the detail line keeps the date
     * colour.
     */
    private void setDocumentTitleColor(Context context, Document document, ViewHolder viewHolder) {
        if (document.getDisabled()) {
            viewHolder.mCheckBoxIndicator.setTextColor(ContextCompat.getColor(context, R.color.document_list_text_disabled_color));
            viewHolder.mDocumentDate.setTextColor(ContextCompat.getColor(context, R.color.document_list_text_disabled_color));
        } else {
            if (document.getIsSelected()) {
                viewHolder.mCheckBoxIndicator.setTextColor(ContextCompat.getColor(context, R.color.document_list_text_color_selected));
                viewHolder.mDocumentDate.setTextColor(ContextCompat.getColor(context, R.color.document_list_date_text_color));
            } else {
                viewHolder.mCheckBoxIndicator.setTextColor(ContextCompat.getColor(context, R.color.document_list_text_color));
                viewHolder.mDocumentDate.setTextColor(ContextCompat.getColor(context, R.color.document_list_date_text_color));
            }
        }
    }

    private void setDefaultItemProperties(ViewHolder viewHolder) {
        viewHolder.mCheckBoxIndicator.setVisibility(View.VISIBLE);
        viewHolder.mDocumentDate.setVisibility(View.VISIBLE);
        viewHolder.mDocumentDate.setText(null);
        viewHolder.mView.setBackgroundDrawable(null);
        viewHolder.mSectionHeading.setVisibility(View.GONE);
    }

    /**
     * Heading rows are counted too, since they are entries of the same list.
     */
    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CheckBox mCheckBoxIndicator;
        public final TextView mDocumentDate;
        public final TextView mSectionHeading;
        public Document mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mCheckBoxIndicator = view.findViewById(R.id.document_checkbox);
            mDocumentDate = view.findViewById(R.id.document_date);
            mSectionHeading = view.findViewById(R.id.section_heading);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mCheckBoxIndicator.getText() + "'";
        }
    }
}
