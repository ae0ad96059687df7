/*
 * Reads every display name and number from the contacts phone table, sorted by name, and returns
 * them as a list with duplicates removed and first-seen order kept.
 */
package com.obretor.zhwy.task.phone;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.obretor.zhwy.http.model.ContactPerson;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ContactTask {

    /**
     * Every name and phone number of the address book (needs READ_CONTACTS), each pair once.
     */
    public static List<ContactPerson> getAllPhoneContacts(Context context) {
        // A LinkedHashSet drops repeated pairs and keeps the query's order; duplicate removal
        // depends on the equals and hashCode of ContactPerson.
        Set<ContactPerson> contacts = new LinkedHashSet<>();
        // ContentResolver.query can return null, and in that case an empty list is returned.
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContactPerson person = new ContactPerson();
                // Columns 0 and 1 follow the projection order: display name, then number.
                person.setUserName(cursor.getString(0));
                person.setPhoneNumber(cursor.getString(1));
                contacts.add(person);
            }
            cursor.close();
        }
        return new ArrayList<>(contacts);
    }
}
