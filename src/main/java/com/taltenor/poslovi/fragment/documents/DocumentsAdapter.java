/*
 * Backs a list of documents where each row shows the document name on a checkbox and its upload
 * date underneath. Ticking a row flips that document's own selection flag, recolors its title and
 * passes the new selected count to the owning fragment, which switches between add and delete
 * modes. Rows are recycled through a ViewHolder stored in each view's tag, so child views are
 * looked up only once per inflated row.
 */
package com.taltenor.poslovi.fragment.documents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Document;
import com.taltenor.poslovi.domain.Documents;
import com.taltenor.poslovi.util.Util;

public class DocumentsAdapter extends BaseAdapter {

    public static final String TAG = "DocumentsAdapter";

    /**
     * Rows build from this list and write selection flags straight into its Document objects, so
     * it also holds the selection state that the fragment later reads back through getDocuments.
     */
    private Documents documents;
    private DocumentsFragment documentsFragment;

    public DocumentsAdapter(Documents documents, DocumentsFragment documentsFragment) {
        this.documents = documents;
        this.documentsFragment = documentsFragment;
    }

    @Override
    public int getCount() {
        return documents.getDocuments().size();
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId index the same list, so a position must lie in 0..getCount()-1.
        return documents.getDocuments().get(position);
    }

    @Override
    public long getItemId(int position) {
        return documents.getDocuments().get(position).getId();
    }

    public Documents getDocuments() {
        return documents;
    }

    public void setDocuments(Documents documents) {
        this.documents = documents;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        final Document document = (Document) getItem(position);

        // A recycled row already carries its ViewHolder, so the findViewById lookups below run
        // only for newly inflated rows.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) documentsFragment.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.document_list_item, viewGroup, false);
            holder = new ViewHolder();
            holder.date = view.findViewById(R.id.document_date);
            holder.checkBox = view.findViewById(R.id.document_checkbox);
            view.setTag(holder);
        }

        final CheckBox checkBox = holder.checkBox;
        checkBox.setText(document.getName());
        setDocumentTitleColor(documentsFragment.getContext(), document, checkBox);
        holder.date.setText(Util.getDateTime(document.getUploaded()));
        // The checked state comes from the model rather than the recycled view, so a reused row
        // never shows the previous document's tick.
        holder.checkBox.setChecked(document.getIsSelected());
        // The listener is set again on every bind because a recycled row may now show a different
        // document; the lambda captures the document of this call.
        holder.checkBox.setOnClickListener(v -> {
            // The model is toggled first so that the color and the count computed next both see
            // the new state.
            document.setIsSelected(!document.getIsSelected());
            setDocumentTitleColor(documentsFragment.getContext(), document, checkBox);
            documentsFragment.adjustLayout(documents.selectedDocumentsCount());
        });

        return view;
    }

    static class ViewHolder {
        TextView date;
        CheckBox checkBox;
    }

    /**
     * Chooses the selected or normal text color from the document's current flag; it is called on
     * each bind and after each toggle.
     */
    private void setDocumentTitleColor(Context context, Document document, CheckBox checkBox) {
        if (document.getIsSelected()) {
            checkBox.setTextColor(ContextCompat.getColor(context,R.color.document_list_text_color_selected));
        } else {
            checkBox.setTextColor(ContextCompat.getColor(context,R.color.document_list_text_color));
        }
    }
}
