/*
 * Serves as the ListView adapter over an Employers object and as the row click handler, which
 * opens CompaniesPagerFragment at the tapped position. The Employers instance is shared with the
 * pager, so addMoreCompanies stores the merged list into it and then notifies both this list and
 * the pager fragment, if one was given. shouldAddMoreCompanies compares a position with the
 * server's total row count to decide whether another page is worth requesting. Rows bind the name,
 * the intro text and an image loaded with Glide.
 */
package com.taltenor.poslovi.fragment.company;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Employer;
import com.taltenor.poslovi.domain.Employers;
import com.taltenor.poslovi.services.filters.EmployersFilter;

import java.util.ArrayList;
import java.util.List;

public class CompanyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    public final static String TAG = "CompanyAdapter";

    private EmployersFilter filter;
    private Employers employers;
    private TaltenorMainActivity activity;
    private CompaniesPagerFragment companiesPagerFragment;

    public CompanyAdapter(Employers employers, EmployersFilter filter,
                          TaltenorMainActivity activity) {

        this.employers = employers;
        this.activity = activity;

        setFilter(filter);
    }

    public CompanyAdapter(Employers employers, EmployersFilter filter, TaltenorMainActivity activity,
                          CompaniesPagerFragment companiesPagerFragment) {

        this.employers = employers;
        this.activity = activity;
        this.companiesPagerFragment = companiesPagerFragment;

        setFilter(filter);
    }

    @Override
    public int getCount() {
        return employers.getEmployers().size();
    }

    @Override
    public Object getItem(int position) {
        return employers.getEmployers().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the employer ids, not the list positions.
        return employers.getEmployers().get(position).getId();
    }

    public EmployersFilter getFilter() {
        return filter;
    }

    public void setFilter(EmployersFilter filter) {
        this.filter = filter;
    }

    public Employers getEmployers() {
        return employers;
    }

    public void setEmployers(Employers employers) {
        this.employers = employers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        Employer employer = (Employer) getItem(position);

        // Recycled rows carry their ViewHolder as the view tag, so the two text views are looked
        // up only once per inflated row.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.company_list_item, parent, false);

            holder = new ViewHolder();

            holder.employerName = (TextView) convertView
                    .findViewById(R.id.company_name);

            holder.introText = (TextView) convertView
                    .findViewById(R.id.company_intro_text);

            convertView.setTag(holder);
        }
        holder.employerName.setText(employer.getName());
        holder.introText.setText(employer.getIntroText());
        // The image view is looked up on every bind rather than when the holder is created.
        holder.image = convertView.findViewById(R.id.company_image);
        holder.isHR = employer.isHr();

        // Loading into a recycled ImageView makes Glide replace the request for the row's previous
        // employer.
        Glide.with(activity).load(employer.getImageURL()).into(holder.image);

        return convertView;
    }

    public void addMoreCompanies(List<Employer> employersNew) {

        // A null or empty batch returns before notifying, so neither the list nor the pager
        // refreshes.
        if (employersNew == null || employersNew.size() == 0) {
            return;
        }

        // Example: existing [A, B] with new [B, C] gives [A, B, C]; duplicates are detected with
        // Employer.equals, and existing order is kept with new items appended.
        List<Employer> allEmployers = new ArrayList<Employer>();
        allEmployers.addAll(this.employers.getEmployers());
        Employer currentEmployer;
        for (int i = 0; i < employersNew.size(); i++) {
            currentEmployer = employersNew.get(i);
            if (!allEmployers.contains(currentEmployer)) {
                allEmployers.add(currentEmployer);
            }
        }

        // The new list is set on the existing Employers object rather than a new instance, so the
        // pager and its page fragments that hold the same object see the growth.
        employers.setEmployers(allEmployers);
        this.notifyDataSetChanged();

        if (companiesPagerFragment != null) {
            companiesPagerFragment.onDataSetChanged();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The pager receives this adapter's current employers and filter, which newInstance stores
        // as Serializable arguments.
        CompaniesPagerFragment companiesPagerFragment = CompaniesPagerFragment.newInstance(position, employers, filter);
        activity.showFragment(companiesPagerFragment, false, true);
    }

    public boolean shouldAddMoreCompanies(int position) {
        // Example: with foundRows 45, positions 0 to 43 return true and 44 returns false; with
        // foundRows 0, every non-negative position returns false.
        return position < employers.getFoundRows() - 1;
    }

    static class ViewHolder {
        TextView employerName;
        TextView introText;
        ImageView image;
        Boolean isHR;
    }

    /**
     * Lets CompanyAdapter report appended employers to a host that must refresh its own views,
     * which CompaniesPagerFragment implements.
     */
    public interface CompanyAdapterI {
        void onDataSetChanged();
    }
}
