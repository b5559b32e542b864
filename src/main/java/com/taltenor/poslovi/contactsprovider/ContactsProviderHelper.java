/*
 * Reads device contacts through a ContentResolver into Contact objects. getAllContacts lists every
 * contact with its id, display name and a derived photo URI. getFullContactsByIDs fetches only the
 * given ids and then calls getContactById on each, which runs two more queries to attach phone
 * numbers and email addresses. Each cursor is closed once it has been read. A null cursor yields
 * an empty result rather than an error.
 */
package com.taltenor.poslovi.contactsprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.taltenor.poslovi.domain.Contact;
import com.taltenor.poslovi.domain.ContactDataItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ContactsProviderHelper {

    /**
     * Only id and display name are fetched; both list queries share this projection and read the
     * columns by index.
     */
    private static final String[] CONTACTS_LIST_PROJECTION = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
    };

    public LinkedList<Contact> getAllContacts(ContentResolver contentResolver) {
        LinkedList<Contact> contactList = new LinkedList<Contact>();

        // Ordered by display name with localized collation, so the list follows the device
        // locale's sorting rules.
        Cursor contacts = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, CONTACTS_LIST_PROJECTION,
                null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED");

        // A null cursor counts as zero rows, so the loop is skipped and an empty list is returned.
        int count = contacts != null ? contacts.getCount() : 0;

        if(count > 0){
            int ix_id = contacts.getColumnIndex(ContactsContract.Contacts._ID);
            int ix_name = contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

            while (contacts.moveToNext()) {
                Contact contact = new Contact();

                Integer id = contacts.getInt(ix_id);
                String name = contacts.getString(ix_name);

                // The photo URI is the contact URI plus the photo sub-directory, e.g. id 42 gives
                // ".../contacts/42/photo"; it is built without a query, so contacts with no photo
                // get one too.
                Uri contactURI = ContactsContract.Contacts.CONTENT_URI;
                contactURI = ContentUris.withAppendedId(contactURI, id);
                contactURI = Uri.withAppendedPath(contactURI, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                contact.setId(id);
                contact.setName(name);
                contact.setPhotoURI(contactURI);

                contactList.add(contact);
            }
        }

        if (contacts != null) {
            contacts.close();
        }

        return contactList;
    }

    public List<Contact> getFullContactsByIDs(ContentResolver contentResolver, String[] ids){
        List<Contact> contactList = new ArrayList<>();

        // One bound placeholder per id, so three ids give "_id in (?, ?, ?)" with the ids as
        // selection arguments; no sort order is set.
        Cursor contacts = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, CONTACTS_LIST_PROJECTION,
                ContactsContract.Contacts._ID + " in ("+ getQuestionMarks(ids.length) + ")", ids, null);

        int count = contacts != null ? contacts.getCount() : 0;

        if(count > 0){
            int ix_id = contacts.getColumnIndex(ContactsContract.Contacts._ID);
            int ix_name = contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

            while (contacts.moveToNext()) {
                Contact contact = new Contact();

                Integer id = contacts.getInt(ix_id);
                String name = contacts.getString(ix_name);

                Uri contactURI = ContactsContract.Contacts.CONTENT_URI;
                contactURI = ContentUris.withAppendedId(contactURI, id);
                contactURI = Uri.withAppendedPath(contactURI, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                contact.setId(id);
                contact.setName(name);
                contact.setPhotoURI(contactURI);
                // Each matched row triggers two more queries, so cost grows with the number of
                // ids; the same Contact is filled in and returned.
                contact = getContactById(contentResolver, contact);

                contactList.add(contact);
            }
        }

        if (contacts != null) {
            contacts.close();
        }

        return contactList;
    }

    //utility method for creating placeholders for query
    private String getQuestionMarks(int length){
        // A length of 3 yields "?, ?, ?", because the separator is skipped after the last mark; a
        // length of 0 yields an empty string.
        StringBuilder stringBuilder = new StringBuilder();
        for(int i = 0; i < length; i++){
            stringBuilder.append("?");
            if(i != length - 1){
                stringBuilder.append(", ");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Adds to the contact's existing data rather than replacing it, and returns the same object;
     * getId must be non-null because toString is called on it.
     */
    public Contact  getContactById(ContentResolver contentResolver, Contact contact){
        Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {contact.getId().toString()}, null);

        // One counter numbers phones first and then emails, so two phones and one email get item
        // ids 1, 2 and 3.
        int i = 0;
        while (phones != null && phones.moveToNext()) {
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            contact.getContactData().addPhone(new ContactDataItem(++i, phoneNumber, ContactDataItem.DataType.PHONE, false));
        }
        if (phones != null) {
            phones.close();
        }

        Cursor emails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] {contact.getId().toString()}, null);

        while (emails != null && emails.moveToNext()) {
            // Email.DATA is the column that holds the address itself.
            String emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            contact.getContactData().addEmail(new ContactDataItem(++i, emailAddress, ContactDataItem.DataType.EMAIL, false));
        }
        if (emails != null) {
            emails.close();
        }

        return contact;
    }
}
