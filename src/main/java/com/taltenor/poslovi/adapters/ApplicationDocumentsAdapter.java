/*
 * Binds a list of Document models to RecyclerView rows, each showing a trimmed file name and an
 * icon chosen from the file's extension. Tapping a row asks the activity for storage permissions
 * when neither is granted; otherwise it passes the document's link and full name to the
 * presenter's downloadDocument. The activity supplies both the layout inflater and the context for
 * the permission checks. The list is stored by reference, so later changes to it show up after the
 * adapter is notified.
 */
package com.taltenor.poslovi.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Document;
import com.taltenor.poslovi.presenter.JobApplicationPresenter;

import java.util.ArrayList;

public class ApplicationDocumentsAdapter extends RecyclerView.Adapter<ApplicationDocumentsAdapter.DocumentHolder> {

    private Activity mActivity;
    private JobApplicationPresenter mPresenter;
    private ArrayList<Document> documents;

    /**
     * The models list is kept as given, not copied; getItemCount and onBindViewHolder read it
     * directly.
     */
    public ApplicationDocumentsAdapter(Activity activity, JobApplicationPresenter presenter,ArrayList<Document> models) {
        this.mActivity = activity;
        this.mPresenter = presenter;
        this.documents = models;
    }

    @NonNull
    @Override
    public DocumentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DocumentHolder(mActivity.getLayoutInflater().inflate(R.layout.item_application_document, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DocumentHolder holder, int position) {
        final Document model = documents.get(position);

        String fileName = model.getName();

        // Drops everything up to and including the first '-', twice, so "12-34-cv.pdf" becomes
        // "34-cv.pdf" and then "cv.pdf"; a name with no '-' gets index -1, and substring(0) keeps
        // it whole.
        int index = fileName.indexOf('-');
        String fName = fileName.substring(index + 1);

        int index1 = fName.indexOf('-');
        String fName1 = fName.substring(index1 + 1);

        // The extension is the text after the last '.', so "cv.pdf" gives "pdf"; with no '.',
        // index -1 makes the whole name the extension, which normally falls to the default icon.
        int index2 = fName1.lastIndexOf('.');
        String extension = fName1.substring(index2 + 1, fName1.length());

        // The row shows the trimmed name, but the download below uses the untrimmed name.
        holder.name.setText(fName1);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permissions are requested only when both storage permissions are missing; if
                // either one is held, the download starts at once.
                if (ContextCompat.checkSelfPermission(mActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(mActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    // The grant result goes to the activity's permission callback, so this
                    // listener starts no download on this path.
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            11);
                } else {
                    mPresenter.downloadDocument(model.getLink(), model.getName());
                }
            }
        });

        // Lower-casing lets "PDF" and "pdf" pick the same icon; doc/docx, jpg/jpeg and xls/xlsx
        // share icons, and any unlisted extension gets the generic file icon.
        switch (extension.toLowerCase()){
            case "doc":
                holder.icon.setImageResource(R.drawable.doc);
                break;
            case "docx":
                holder.icon.setImageResource(R.drawable.doc);
                break;
            case "pdf":
                holder.icon.setImageResource(R.drawable.pdf);
                break;
            case "bmp":
                holder.icon.setImageResource(R.drawable.bmp);
                break;
            case "jpg": case "jpeg":
                holder.icon.setImageResource(R.drawable.jpg);
                break;
            case "gif":
                holder.icon.setImageResource(R.drawable.gif);
                break;
            case "png":
                holder.icon.setImageResource(R.drawable.png);
                break;
            case "xls": case "xlsx":
                holder.icon.setImageResource(R.drawable.xls);
                break;
            case "odt":
                holder.icon.setImageResource(R.drawable.odt);
                break;
            case "rtf":
                holder.icon.setImageResource(R.drawable.rtf);
                break;
            case "txt":
                holder.icon.setImageResource(R.drawable.txt);
                break;
            case "pages":
                holder.icon.setImageResource(R.drawable.pages);
                break;
            default:
                holder.icon.setImageResource(R.drawable.file);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    /**
     * Caches the row's views once per holder; the item layout's root must be a ConstraintLayout,
     * or the cast in the constructor throws ClassCastException.
     */
    class DocumentHolder extends RecyclerView.ViewHolder {
        ConstraintLayout root;
        ImageView icon;
        TextView name;

        public DocumentHolder(View itemView) {
            super(itemView);
            root = (ConstraintLayout) itemView;
            icon = root.findViewById(R.id.icon);
            name = root.findViewById(R.id.name);
        }
    }
}
