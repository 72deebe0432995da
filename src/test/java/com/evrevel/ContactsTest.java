/*
 * Checks that Helper.getEmailContacts and getPhoneContacts read the phone's contacts and give the
 * engine one call per request. Each call carries the request id, the display names, and the
 * addresses or numbers as parallel arrays. A test ContentProvider registered under the contacts
 * authority answers every query from the static rows map, keyed by content URI, so each test fills
 * rows before calling Helper.
 */
package com.evrevel;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Shared by the provider and the tests; it is cleared before each test so rows from one test
     * do not reach the next.
     */
    static final Map<Uri, List<Map<String, String>>> rows = new HashMap<>();

    // The phone's contacts: each row maps column names to values.
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the requested columns; a column that a row lacks comes back
            // as null.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A URI with no rows gives an empty cursor rather than null, which
            // noContactsGiveEmptyArrays relies on.
            for (Map<String, String> row : rows.getOrDefault(uri, List.of())) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static void add(Uri uri, String name, String column, String value) {
        // Each added row has just two columns, the display name and the given data column, and
        // rows under one URI keep the order they were added in.
        rows.computeIfAbsent(uri, u -> new ArrayList<>()).add(Map.of(ContactsContract.Contacts.DISPLAY_NAME, name, column, value));
    }

    @Before
    public void setUp() {
        Engine.reset();
        rows.clear();
        // Registering under ContactsContract.AUTHORITY routes the Email and Phone content URIs to
        // this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void contactsReachTheEngineInRowOrder() {
        add(Email.CONTENT_URI, "Zoe", Email.ADDRESS, "zoe@mail.test");
        add(Email.CONTENT_URI, "Adam", Email.ADDRESS, "adam@mail.test");
        add(Phone.CONTENT_URI, "Bob", Phone.NUMBER, "555 0101");
        add(Phone.CONTENT_URI, "Ann", Phone.NUMBER, "555 0102");
        Helper.getEmailContacts(7);
        Helper.getPhoneContacts(8);
        // Names and values come out in row order, not sorted: Zoe before Adam, Bob before Ann,
        // each value paired with its name.
        assertEquals(List.of("Helper.onGetEmailContacts(7, [Zoe, Adam], [zoe@mail.test, adam@mail.test])",
                "Helper.onGetPhoneContacts(8, [Bob, Ann], [555 0101, 555 0102])"), Engine.entries);
    }

    @Test
    public void noContactsGiveEmptyArrays() {
        Helper.getEmailContacts(7);
        Helper.getPhoneContacts(8);
        // With no rows, each call still reaches the engine, with two empty arrays.
        assertEquals(List.of("Helper.onGetEmailContacts(7, [], [])", "Helper.onGetPhoneContacts(8, [], [])"), Engine.entries);
    }
}
