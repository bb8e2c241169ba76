/*
 * Drives the call-history tab: the rows read from the call log, with their names, types, colours
 * and dates, the missed filter, the row buttons that edit a contact or place a call, and deleting
 * from the long-press menu. Calls are inserted with addCall before start, so the first load of the
 * list already includes them. history switches to the second tab and idles each time it is called,
 * so rows read through it reflect any reload. Positions count from the top of the list, where the
 * newest call is shown.
 */
package jp.ne.jaldero.tccphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The screen is tall enough for every row the tests add to be laid out in the list. */
@Config(qualifiers = "h1200dp")
public class DialHistoryFragmentTest extends AppTest {
    /**
     * GregorianCalendar counts months from zero, so month 0 appears as 01 in the row's date text.
     */
    private static final long JAN_2 = new GregorianCalendar(2026, 0, 2, 9, 30, 5).getTimeInMillis();
    /**
     * One hour in milliseconds; calls spaced by HOUR get distinct times and a fixed newest-first
     * order.
     */
    private static final long HOUR = 3600000L;

    /**
     * Tab 1 is the history tab; idling lets the list lay out its rows before getChildAt reads
     * them.
     */
    private ListView history() {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        idle();
        return activity.findViewById(R.id.ListViewCallLog);
    }

    /**
     * getChildAt sees only rows that have been laid out, which is why the class asks for a tall
     * screen.
     */
    private View row(int position, int id) {
        return history().getChildAt(position).findViewById(id);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position, id)).getText().toString();
    }

    @Test
    public void historyShowsNamesTypesAndDatesNewestFirstAndMarksMissedRead() {
        // The contact's number has dashes, while the calls hold plain digits, one of them with the
        // prefix; rows 2 and 3 both show Taro, so the name lookup matches across both differences.
        addContact("Taro", "03-1234-5678");
        addCall("0312345678", JAN_2, CallLog.Calls.INCOMING_TYPE);
        addCall("00376920312345678", JAN_2 + HOUR, CallLog.Calls.OUTGOING_TYPE);
        addCall("09011112222", JAN_2 + 2 * HOUR, CallLog.Calls.MISSED_TYPE);
        // A call with an empty number is shown as withheld.
        addCall("", JAN_2 + 3 * HOUR, CallLog.Calls.INCOMING_TYPE);
        start(null);
        assertEquals(4, history().getChildCount());
        // Newest first: withheld (+3h), then the missed call with no contact, which shows its
        // number (+2h), then the outgoing (+1h) and incoming calls from Taro.
        assertEquals(activity.getString(R.string.withheld_call), rowText(0, R.id.TextViewCallLogRowDialName));
        assertEquals("09011112222", rowText(1, R.id.TextViewCallLogRowDialName));
        assertEquals("Taro", rowText(2, R.id.TextViewCallLogRowDialName));
        assertEquals("Taro", rowText(3, R.id.TextViewCallLogRowDialName));
        assertEquals("01月02日\n09:30:05", rowText(3, R.id.TextViewCallLogRowDate));
        // By row: incoming blue, missed red, outgoing green, incoming blue.
        int[] types = { R.string.incoming, R.string.missed, R.string.outgoing, R.string.incoming };
        int[] colors = { R.color.blue, R.color.red, R.color.green, R.color.blue };
        for (int i = 0; i < 4; i++) {
            TextView type = (TextView) row(i, R.id.TextViewCallLogRowType);
            assertEquals(activity.getString(types[i]), type.getText().toString());
            assertEquals(activity.getColor(colors[i]), type.getCurrentTextColor());
        }
        // Type 3 is CallLog.Calls.MISSED_TYPE; after the list loads, no missed call is still
        // flagged new, though addCall inserted it with NEW set to 1.
        Cursor missed = resolver().query(CallLog.Calls.CONTENT_URI, null,
                CallLog.Calls.TYPE + " = 3 AND " + CallLog.Calls.NEW + " = 1", null, null);
        assertEquals(0, missed.getCount());
        missed.close();

        // The missed filter leaves only the missed call, and the all button brings back the four
        // rows.
        activity.findViewById(R.id.ButtonCallLogMiss).performClick();
        assertEquals(1, history().getChildCount());
        assertEquals("09011112222", rowText(0, R.id.TextViewCallLogRowDialNo));
        activity.findViewById(R.id.ButtonCallLogAll).performClick();
        assertEquals(4, history().getChildCount());
    }

    @Test
    public void filterButtonsReadNoHistoryWithoutPermissions() {
        addCall("09011112222", JAN_2, CallLog.Calls.MISSED_TYPE);
        // Built without start, so no permission is granted and the missed call must not appear
        // under either filter.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView history = history();
        for (int button : new int[] { R.id.ButtonCallLogAll, R.id.ButtonCallLogMiss }) {
            activity.findViewById(button).performClick();
            // The adapter count is checked because an empty list has no child rows to inspect.
            assertEquals(0, history.getAdapter().getCount());
        }
    }

    @Test
    public void historyListsOnlyTheHundredNewestCalls() {
        // 105 calls one hour apart; only the newest 100 are listed, so item 0 is the call at JAN_2
        // + 104 hours.
        for (int i = 0; i < 105; i++) addCall("0312345678", JAN_2 + i * HOUR, CallLog.Calls.INCOMING_TYPE);
        start(null);
        ListView history = history();
        assertEquals(100, history.getAdapter().getCount());
        assertEquals(JAN_2 + 104 * HOUR, ((DialHistoryFragment.RowDialItem) history.getAdapter().getItem(0)).getDate().getTime());
    }

    @Test
    public void rowOpensEditorForKnownNumberOrNewContact() {
        // Row 1 is the older prefixed call, matched to Taro, so its data button edits that
        // contact's URI.
        Uri taro = addContact("Taro", "03-1234-5678");
        addCall("00376920312345678", JAN_2, CallLog.Calls.INCOMING_TYPE);
        addCall("09011112222", JAN_2 + HOUR, CallLog.Calls.INCOMING_TYPE);
        start(null);
        row(1, R.id.ButtonCallLogRowData).performClick();
        Intent edit = nextStarted();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(taro, edit.getData());
        // Row 0 has no matching contact, so its data button opens an insert with the number filled
        // in.
        row(0, R.id.ButtonCallLogRowData).performClick();
        Intent insert = nextStarted();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("09011112222", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void longPressOffersDeleteOnlyAndDeletesRowsOfThatDate() {
        // Two calls share JAN_2 and one comes an hour later, so row 1 is one of the two older
        // calls.
        addCall("0312345678", JAN_2, CallLog.Calls.INCOMING_TYPE);
        addCall("09011112222", JAN_2, CallLog.Calls.MISSED_TYPE);
        addCall("0612345678", JAN_2 + HOUR, CallLog.Calls.OUTGOING_TYPE);
        start(null);
        View row = row(1, R.id.ButtonCallLogRowData);
        String name = rowText(1, R.id.TextViewCallLogRowDialName);
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advances the clock past the long-press timeout before the up event, so the view fires a
        // long click instead of a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        // The long press must not also start the editor that a plain click opens.
        assertNull(nextStarted());
        assertEquals(name, shadowOf(dialog()).getTitle());
        assertArrayEquals(activity.getResources().getStringArray(R.array.history_contextmenu), shadowOf(dialog()).getItems());

        // Item 0 of the long-press menu asks to confirm the delete.
        choose(0);
        assertEquals(activity.getString(R.string.dialog_msg_history_delete), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // Both calls at JAN_2 are deleted, not only the row pressed, so just the later call
        // remains.
        assertEquals(1, history().getChildCount());
        assertEquals("0612345678", rowText(0, R.id.TextViewCallLogRowDialNo));
    }

    @Test
    public void rowCallButtonOffersCallTypesTitledWithName() {
        // The contact's number has dashes and the call has the prefix; the title still shows Taro
        // with the contact's own number text.
        addContact("Taro", "03-1234-5678");
        addCall("00376920312345678", JAN_2, CallLog.Calls.INCOMING_TYPE);
        start(null);
        row(0, R.id.ButtonCallLogRowCall).performClick();
        assertEquals("Taro:03-1234-5678", shadowOf(dialog()).getTitle());
        choose(0);
        // Item 0 calls the stored number unchanged, because it already begins with the prefix.
        assertEquals("tel:00376920312345678", called());
    }

    @Test
    public void rowCallButtonRefuses184ConfirmsNoPrefixAndIsOffWithoutNumber() {
        addCall("1840312345678", JAN_2, CallLog.Calls.INCOMING_TYPE);
        addCall("0120123456", JAN_2 + HOUR, CallLog.Calls.INCOMING_TYPE);
        addCall("", JAN_2 + 2 * HOUR, CallLog.Calls.INCOMING_TYPE);
        start(null);
        // Row 0 is the newest call, the one with no number, and its call button is disabled.
        assertFalse(row(0, R.id.ButtonCallLogRowCall).isEnabled());
        // Row 1 is the 0120 number, which gets the no-prefix confirmation and is then called
        // unchanged.
        row(1, R.id.ButtonCallLogRowCall).performClick();
        assertEquals(activity.getString(R.string.dialog_msg_cant_prefix), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:0120123456", called());
        // Row 2 is the 184 number, which is refused with no call placed.
        row(2, R.id.ButtonCallLogRowCall).performClick();
        assertEquals(activity.getString(R.string.msg_err_cant_184or186), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(called());
    }
}
