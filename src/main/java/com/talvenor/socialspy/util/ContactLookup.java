/*
 * Finds a contact's lookup key by matching a post author's name against the contacts data table.
 * The name is split into its first and last space-separated words, each used as a substring
 * pattern. The key of the first matching row is returned, or null when nothing matches.
 */
package com.talvenor.socialspy.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

public final class ContactLookup
{
    /**
     * Searches for author of a post in contact list
     */
    public static String findLookupKey(Context context, String name)
    {
        String lookupKey = null;
        String firstName = null;
        String lastName = null;

        // For "A B C", firstName is "A" and lastName is "C", and middle words are ignored; a null
        // name throws here.
        if (name.contains(" "))
        {
            firstName = name.substring(0, name.indexOf(" "));
            lastName = name.substring(name.lastIndexOf(" ") + 1);
        }
        else
            firstName = name;

        // Both words must appear somewhere in DATA1 of the same row, in any order, as LIKE
        // substring matches.
        String where = ContactsContract.CommonDataKinds.Phone.DATA1 + " like ?";
        String[] whereArgs;
        if (lastName != null)
        {
            where += " and " + ContactsContract.CommonDataKinds.Phone.DATA1 + " like ?";
            whereArgs = new String[] { "%" + firstName + "%", "%" + lastName + "%" };
        }
        else
            whereArgs = new String[] { "%" + firstName + "%" };

        String[] columns = new String[] { ContactsContract.Contacts.LOOKUP_KEY };

        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, columns, where, whereArgs, null);

        // Only the first row is used when several rows match, and the cursor is closed before
        // returning.
        if (cursor.moveToFirst())
        {
            lookupKey = cursor.getString(0);
        }

        cursor.close();

        return lookupKey;
    }
}
