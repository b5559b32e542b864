/*
 * Shows one contact's data items as a checkable list and records which ones the user selects.
 * getView binds each ContactDataItem's text and isSelected flag into a recycled row through a
 * ViewHolder kept in the view's tag. It disables the checkbox of phone items when the device can't
 * send SMS. onItemClick toggles the tapped row and writes the new state back into the item list.
 * It then asks the activity's current fragment, cast to ContactFragment, to enable the send button
 * only while at least one item is selected.
 */
package com.taltenor.poslovi.fragment.jobrecommendation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.ContactDataItem;

import java.util.List;

public class ContactDataAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	
	public static final String TAG = "ContactDataAdapter";
	
	/**
	 * Stored as given, not copied, so selection changes made in onItemClick land in the caller's
	 * own items.
	 */
	private List<ContactDataItem> contactData;
	private TaltenorMainActivity activity;
	/**
	 * Set once in the constructor; phone rows can only be selected when this is true.
	 */
	private boolean deviceHasSMSAbility = false;
	
	public ContactDataAdapter(final List<ContactDataItem> contactData, final TaltenorMainActivity activity, boolean deviceHasSMSAbility) {
		super();
		this.activity = activity;
		this.contactData = contactData;
		this.deviceHasSMSAbility = deviceHasSMSAbility;
	}
	
	public List<ContactDataItem> getContactData() {
		return contactData;
	}
	
	public void setContactData(List<ContactDataItem> contactData) {
		this.contactData = contactData;
	}
	
	@Override
	public int getCount() {
		return contactData.size();
	}

	@Override
	public Object getItem(int position) {
		return contactData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return contactData.get(position).getId().intValue();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactDataItem contactDataItem = (ContactDataItem) getItem(position);
		ViewHolder viewHolder;
		LayoutInflater inflater;
	    
		// A recycled row already carries its ViewHolder in the tag, so the child lookups run only
		// once, for freshly inflated rows.
		if(convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.contact_data_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.contactData = convertView.findViewById(R.id.contact_data);
			viewHolder.checkBox = convertView.findViewById(R.id.checkBox);
			convertView.setTag(viewHolder);
		} 
		
	    viewHolder.contactData.setText(contactDataItem.getData());
	    // Checked and enabled state are set on every bind, because a recycled row still shows the
	    // previous item's state.
	    viewHolder.checkBox.setChecked(contactDataItem.getIsSelected());
	   
	    // Only phone items depend on SMS ability; every other data type stays selectable.
	    if(contactDataItem.getDataType().equals(ContactDataItem.DataType.PHONE)) {
	    	viewHolder.checkBox.setEnabled(deviceHasSMSAbility);
	    } else {
	    	viewHolder.checkBox.setEnabled(true);
	    }
	    
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactDataItem contactDataItem = contactData.get(position);
		
		// Tapping a phone row without SMS ability only warns, leaving both the checkbox and the
		// item's selection unchanged.
		if(contactDataItem.getDataType().equals(ContactDataItem.DataType.PHONE) && !deviceHasSMSAbility) {
			Toast.makeText(
				activity, R.string.device_can_not_send_sms, Toast.LENGTH_LONG
			).show();
		} else {
			// The tag is the ViewHolder set in getView, so the tapped view must be a row built by
			// this adapter.
			ViewHolder viewHolder = (ViewHolder) view.getTag();
		
			CheckBox checkBox = viewHolder.checkBox;
			checkBox.setChecked(!checkBox.isChecked());
			// The item mirrors the checkbox, so later scans and recycled rows see the same state.
			contactDataItem.setIsSelected(checkBox.isChecked());
			
			((ContactFragment) activity.getCurrentFragment()).setEnabledSendButton(hasSelectedCheckBox());
		}
    }
	
	/**
	 * Returns true at the first selected item, and false for an empty list.
	 */
	private boolean hasSelectedCheckBox() {
		for(ContactDataItem contactDataItem: contactData) {
			if(contactDataItem.getIsSelected()) {
				return true;
			}
		}
		
		return false;
	}
	
	static class ViewHolder {
		TextView contactData;
		CheckBox checkBox;
	}
}
