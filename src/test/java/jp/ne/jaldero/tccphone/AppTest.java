/*
 * Base for the activity tests. Before each test it registers the providers behind the contacts and
 * call-log authorities, and start grants the permission list and then builds MainActivity through
 * setup. Test rows go into those providers through the application's ContentResolver. Each helper
 * that acts drains the main looper afterwards, so dialogs, list reloads and started intents exist
 * before the next assertion. The dialog helpers act on the latest AlertDialog, while pick and
 * called take intents off the activity's started queue in order.
 */
package jp.ne.jaldero.tccphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PhoneHost;

/**
 * Starts MainActivity as Robolectric hosts it, with the phone's providers from stubs/ registered
 * and the seven permissions granted; rows go in through the ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Granted in start before the activity is built, so the app finds them already held when it
     * starts up; tests that build the activity without start get no grants.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.CALL_PHONE };

    /**
     * Set by start, or directly by tests that build the activity themselves; click, text,
     * nextStarted, pick and called all read it, so one of those must come first.
     */
    MainActivity activity;

    @Before
    public void registerProviders() {
        // Runs before every test, so the rows tests insert and the rows the app reads go to the
        // provider registered here for both authorities.
        PhoneHost.registerProviders();
    }

    MainActivity start(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Granting first means the lifecycle that setup runs (create, start, resume) already sees
        // every permission held.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets work posted during startup run, such as the call-type dialog that a DIAL_NO extra
        // opens.
        idle();
        return activity;
    }

    static void idle() {
        // Runs only tasks that are due now; delayed ones stay queued, which is why the long-press
        // test advances time with idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Adds a contact with its phone numbers and returns its URI, as the picker hands it back. */
    static Uri addContact(String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        Uri uri = resolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, uri.getLastPathSegment());
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            resolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        }
        return uri;
    }

    static void addCall(String number, long date, int type) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.TYPE, type);
        // Each row starts out as new, so a missed call counts as unread until the app clears the
        // flag.
        call.put(CallLog.Calls.NEW, 1);
        resolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    static AlertDialog dialog() {
        // Idles first so a dialog posted by the last action has been shown; the result is null
        // when no dialog was shown, as telUriShowsNumberOnPad expects.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void choose(int item) {
        // The index is the item's position in the latest dialog's list; idling afterwards lets the
        // next dialog or call appear.
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    /**
     * button is a DialogInterface button constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    Intent nextStarted() {
        // Removes and returns the oldest started intent not yet read, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Answers the contact picker that the app opened last with the given contact. */
    void pick(Uri contact) {
        // Fails unless the next started intent is the contacts picker, so a different intent
        // started before it breaks the test.
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
        idle();
    }

    /** The tel: URI of the next call the app placed, or null when it placed none. */
    String called() {
        // Intents that are not calls, such as pickers, are discarded from the queue on the way,
        // and a later call sees only intents started after the match.
        for (Intent intent; (intent = nextStarted()) != null; ) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) return intent.getData().toString();
        }
        return null;
    }
}
