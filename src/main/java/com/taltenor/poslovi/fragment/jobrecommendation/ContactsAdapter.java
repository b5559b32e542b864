/*
 * Lists contacts for a job offer using two row layouts: contacts that already have a
 * recommendation show their first two selected data items, and the others show only name and
 * photo. getView reuses a recycled row only when its ViewHolder's hasJobRecommendation flag
 * matches the contact's; otherwise it inflates the matching layout. A tap logs which case it was
 * and hides the keyboard through the current fragment. It then opens a new ContactFragment given
 * the tapped contact, the offer and the owning ContactsFragment.
 */
package com.taltenor.poslovi.fragment.jobrecommendation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Contact;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.util.ImageUtil;

import java.util.List;

public class ContactsAdapter extends ArrayAdapter<Contact> implements AdapterView.OnItemClickListener {
	public static final String TAG = "ContactsAdapter";
	
	private JobOffer jobOffer;
	/**
	 * Receives the click analytics and is handed to each ContactFragment opened from this list.
	 */
	private ContactsFragment contactsFragment;
	
	public ContactsAdapter(final List<Contact> contacts, final TaltenorMainActivity activity,
			JobOffer jobOffer, ContactsFragment cf) {
		super(activity, R.layout.contact_list_item, contacts);
		
		setJobOffer(jobOffer);
		contactsFragment = cf;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact contact = getItem(position);
		ViewHolder viewHolder;
		LayoutInflater inflater;
		
		// A row is reused only if its stored flag equals the contact's, because the two layouts
		// hold different views. Comparing with the negation and inverting gives reuse for stored
		// true and contact true, and a fresh inflate for stored true and contact false.
		if(convertView != null && !((ViewHolder) convertView.getTag()).hasJobRecommendation.equals(!contact.getHasJobRecommendation())) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if(contact.getHasJobRecommendation())
				convertView = inflater.inflate(R.layout.contact_with_recommendation_list_item, parent, false);
			else 
				convertView = inflater.inflate(R.layout.contact_list_item, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.contactName = convertView.findViewById(R.id.contact_name);
			// contactData1 and contactData2 exist only in the recommendation layout, so they are
			// looked up only for it.
			if(contact.getHasJobRecommendation()) {
				viewHolder.contactData1 = convertView.findViewById(R.id.contact_data1);
				viewHolder.contactData2 = convertView.findViewById(R.id.contact_data2);
			}

			convertView.setTag(viewHolder);
		} 
		
		viewHolder.contactName.setText(contact.getName());
		// The image view is looked up on every bind, for fresh and recycled rows alike.
		viewHolder.image = convertView.findViewById(R.id.contact_image);
		viewHolder.image.setImageBitmap(ImageUtil.getContactBitmapFromURI(getContext(), contact.getPhotoURI()));
		
		if(contact.getHasJobRecommendation()) {
			viewHolder.contactData1.setText(getContactDataText(contact, 1));
			viewHolder.contactData2.setText(getContactDataText(contact, 2));
		}
		
		// Recorded last, so the next getView for this row can tell which layout it holds.
		viewHolder.hasJobRecommendation = contact.getHasJobRecommendation();
		
		return convertView;
	}
	
	/**
	 * num 1 or 2 picks the first or second selected item; with one selected item, num 2 gives an
	 * empty string, and any other num does as well.
	 */
	private CharSequence getContactDataText(Contact contact, int num) {
		if(num == 1 && contact.getContactData().getAllContactSelectedDataItems().size() > 0)
			return contact.getContactData().getAllContactSelectedDataItems().get(0).getData();
		else if(num == 2 && contact.getContactData().getAllContactSelectedDataItems().size() > 1)
			return contact.getContactData().getAllContactSelectedDataItems().get(1).getData();
		else
			return "";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(getItem(position).getHasJobRecommendation()) 
        	contactsFragment.sendEvent("custom_share_contacts", "item_click", "preporuci_ponovo");
        else
        	contactsFragment.sendEvent("custom_share_contacts", "item_click", "preporuci_prvi_put");
		
		((ContactsFragment)((TaltenorMainActivity) getContext()).getCurrentFragment()).hideSoftInputFromWindow();
		// A new fragment is created for each tap and needs contact, offer and list fragment set
		// before showFragment displays it.
		ContactFragment contactFragment = new ContactFragment();
		contactFragment.setContact(getItem(position));
		contactFragment.setJobOffer(jobOffer);
		contactFragment.setContactsFragment(contactsFragment);
		((TaltenorMainActivity) getContext()).showFragment(contactFragment, false, true);
	}
	
	public JobOffer getJobOffer() {
		return jobOffer;
	}

	public void setJobOffer(JobOffer jobOffer) {
		this.jobOffer = jobOffer;
	}

	static class ViewHolder {
		TextView contactName;
		ImageView image;
		TextView contactData1;
		TextView contactData2;
		Boolean hasJobRecommendation;
	}
}
