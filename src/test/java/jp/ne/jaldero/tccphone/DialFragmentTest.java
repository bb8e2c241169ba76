/*
 * Drives the dial tab through the running activity: typing on the pad, the grouped number it
 * shows, and the dialogs that the call and contact buttons open before a call intent is started.
 * Pad keys are pressed with click, dialogs are answered with choose and press, and called reads
 * placed calls in the order they were started. Contacts come from addContact, and the last two
 * tests start the activity from a DIAL_NO extra or a tel: URI instead of a plain launch.
 */
package jp.ne.jaldero.tccphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;

public class DialFragmentTest extends AppTest {
    /**
     * Indexed by digit value, so DIGITS[7] is the button for 7.
     */
    private static final int[] DIGITS = { R.id.ButtonCallDial0, R.id.ButtonCallDial1,
            R.id.ButtonCallDial2, R.id.ButtonCallDial3, R.id.ButtonCallDial4, R.id.ButtonCallDial5,
            R.id.ButtonCallDial6, R.id.ButtonCallDial7, R.id.ButtonCallDial8, R.id.ButtonCallDial9 };

    private void dial(String keys) {
        for (char key : keys.toCharArray()) {
            // '*' and '#' have their own buttons; any other character is taken as a digit, so key
            // - '0' turns '5' into index 5.
            click(key == '*' ? R.id.ButtonCallDialA : key == '#' ? R.id.ButtonCallDialS : DIGITS[key - '0']);
        }
    }

    @Test
    public void padTypesLongPressAddsPlusAndClearRemovesLast() {
        start(null);
        View clear = activity.findViewById(R.id.ButtonCallDialClear);
        // Clear is hidden while the pad is empty and shown once a key is typed.
        assertEquals(View.INVISIBLE, clear.getVisibility());
        dial("0312345678");
        // The display groups the ten digits as 03-1234-5678, while the number that is called stays
        // digits only, as the tel: URIs below show.
        assertEquals("03-1234-5678", text(R.id.TextViewCallDial));
        assertEquals(View.VISIBLE, clear.getVisibility());
        click(R.id.ButtonCallDialClear);
        assertEquals("03-1234-567", text(R.id.TextViewCallDial));

        // One clear above and nine here remove all ten digits, which hides clear again.
        for (int i = 0; i < 9; i++) click(R.id.ButtonCallDialClear);
        assertEquals(View.INVISIBLE, clear.getVisibility());
        // A long press on 0 enters + instead of 0.
        activity.findViewById(R.id.ButtonCallDial0).performLongClick();
        dial("*#");
        assertEquals("+*#", text(R.id.TextViewCallDial));
    }

    @Test
    public void callFromPadOffersCallTypesAndCallsWithPrefix() {
        start(null);
        click(R.id.ButtonCallCall);
        // With an empty pad, the call button only asks for a number.
        assertEquals(activity.getString(R.string.msg_call_input_telno), shadowOf(dialog()).getMessage());

        dial("0312345678");
        click(R.id.ButtonCallCall);
        assertEquals("03-1234-5678", shadowOf(dialog()).getTitle());
        // Three call types: item 0 calls with the prefix added, and item 1, used in other tests,
        // calls the number as typed.
        assertEquals(3, shadowOf(dialog()).getItems().length);
        choose(0);
        assertEquals("tel:00376920312345678", called());
        // Placing the call empties the pad.
        assertEquals("", text(R.id.TextViewCallDial));
    }

    @Test
    public void padRefuses184And186AndConfirmsNumbersWithoutPrefix() {
        start(null);
        dial("1840312345678");
        click(R.id.ButtonCallCall);
        assertEquals(activity.getString(R.string.msg_err_cant_184or186), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the refusal places no call.
        assertNull(called());

        // Thirteen clears remove the thirteen digits of 1840312345678.
        for (int i = 0; i < 13; i++) click(R.id.ButtonCallDialClear);
        dial("110");
        click(R.id.ButtonCallCall);
        // A number that cannot take the prefix skips the call-type dialog and gets a confirmation
        // whose positive button calls it unchanged.
        assertEquals(activity.getString(R.string.dialog_msg_cant_prefix), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:110", called());

        // The pad is empty again after the call to 110, so #7119 is typed fresh.
        dial("#7119");
        click(R.id.ButtonCallCall);
        press(DialogInterface.BUTTON_POSITIVE);
        // The number is compared after Uri decoding, since # may appear escaped in the URI text.
        assertEquals("#7119", Uri.parse(called()).getSchemeSpecificPart());
    }

    @Test
    public void callFromContactOfferingCallTypesTitledWithName() {
        Uri taro = addContact("Taro", "09011112222");
        start(null);
        click(R.id.ButtonAddressBookPick);
        pick(taro);
        // A picked contact titles the call-type dialog as name:number.
        assertEquals("Taro:09011112222", shadowOf(dialog()).getTitle());
        choose(1);
        assertEquals("tel:09011112222", called());
    }

    @Test
    public void contactWithSeveralNumbersNoneOrRefusedReopensPicker() {
        Uri none = addContact("None");
        Uri hanako = addContact("Hanako", "0312345678", "1860312345678", "0120123456");
        start(null);
        click(R.id.ButtonAddressBookPick);
        pick(none);
        // A contact without numbers gets an error instead of a chooser.
        assertEquals(activity.getString(R.string.msg_err_no_telno), shadowOf(dialog()).getMessage());

        click(R.id.ButtonAddressBookPick);
        pick(hanako);
        // With several numbers the chooser lists all three, the refused one included.
        assertEquals(3, shadowOf(dialog()).getItems().length);
        choose(0);
        assertEquals("Hanako:0312345678", shadowOf(dialog()).getTitle());
        // Item 2 of the call-type dialog reopens the picker, which the next pick answers.
        choose(2);
        pick(hanako);
        choose(1);
        // The 186 number is refused, and confirming the refusal reopens the picker too.
        press(DialogInterface.BUTTON_POSITIVE);
        pick(hanako);
        choose(2);
        // The 0120 number gets the no-prefix confirmation, and its negative button also reopens
        // the picker.
        press(DialogInterface.BUTTON_NEGATIVE);
        pick(hanako);
        choose(2);
        press(DialogInterface.BUTTON_POSITIVE);
        // called skips the picker intents left in the queue and finds the one call placed.
        assertEquals("tel:0120123456", called());
    }

    @Test
    public void dialNoExtraShowsNumberAndOffersCallTypes() {
        // A DIAL_NO extra fills the pad and opens the call-type dialog at once.
        start(new Intent(Intent.ACTION_MAIN).putExtra("DIAL_NO", "0312345678"));
        assertEquals("03-1234-5678", text(R.id.TextViewCallDial));
        assertEquals("03-1234-5678", shadowOf(dialog()).getTitle());
        choose(1);
        assertEquals("tel:0312345678", called());
    }

    @Test
    public void telUriShowsNumberOnPad() {
        start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0312345678")));
        assertEquals("03-1234-5678", text(R.id.TextViewCallDial));
        // A tel: URI with ACTION_DIAL only fills the pad; no dialog opens.
        assertNull(dialog());
    }
}
