/*
 * Tests MainActivity itself: the title built from the phone's own number, the two tabs kept in
 * step with the pager, the permission request and what follows when it is refused or cut short,
 * the back key, and the options menu. Most tests go through start, which grants every permission
 * first; those that check the request build the activity directly so nothing is granted. Menu
 * actions that need a contact answer the picker with pick, and pinned shortcuts are read back from
 * ShortcutManager.
 */
package jp.ne.jaldero.tccphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTabsWithIconsFollowingPagerAndOwnNumberAsTitle() {
        // The telephony shadow reports this line number, which the title shows grouped with
        // dashes.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setLine1Number("0312345678");
        start(null);
        assertEquals("03-1234-5678", activity.getTitle().toString());
        // No request is made, because start granted every permission beforehand.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        int[] titles = { R.string.dial, R.string.call_history };
        int[] icons = { R.mipmap.ic_dial, R.mipmap.ic_dial_history };
        for (int i = 0; i < 2; i++) {
            // Tab specs are looked up by tag, which is the tab's index as text.
            View tab = shadowOf(shadowOf(tabs).getSpecByTag(String.valueOf(i))).getIndicatorAsView();
            assertEquals(activity.getString(titles[i]),
                    ((TextView) tab.findViewById(R.id.TextViewTabWidget)).getText().toString());
            ImageView icon = tab.findViewById(R.id.ImageViewTabWidget);
            // getCreatedFromResId gives the resource the icon drawable was loaded from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        ViewPager pager = activity.findViewById(R.id.ViewPagerPhone);
        // Selecting a tab moves the pager, and moving the pager selects the tab.
        tabs.setCurrentTab(1);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getCurrentTab());
    }

    @Test
    public void titleIsAppNameWithoutOwnNumber() {
        // With no line number set on the telephony shadow, the title falls back to the app name.
        start(null);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void refusedPermissionShowsToastOpensSettingsAndCloses() {
        // Built without start, so no permission is held and the app asks for seven at once.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestedPermissions.length);
        // Every entry but index 3 stays 0, which is PERMISSION_GRANTED; that one denial is enough
        // for the toast, the settings screen and finishing.
        int[] results = new int[7];
        results[3] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals(activity.getString(R.string.msg_info_allow_permission), ShadowToast.getTextOfLatestToast());
        Intent settings = nextStarted();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings page is opened for the app's own package.
        assertEquals(Uri.parse("package:jp.ne.jaldero.tccphone"), settings.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interruptedPermissionRequestReadsNoOwnNumber() {
        // Also withholds the phone-state permission from the telephony shadow.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setReadPhoneStatePermission(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Empty arrays are what an interrupted request hands back; the app must then neither
        // finish nor show a number in its title.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void phoneNumbersPermissionIsNotNeededBeforeO() {
        start(null);
        // Only READ_PHONE_NUMBERS is taken away, so the full check fails on the SDK the test runs
        // under.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        PermissionManager permissionManager = new PermissionManager(activity);
        assertFalse(permissionManager.isGrantAllPermission());
        int sdk = Build.VERSION.SDK_INT;
        // N_MR1 is API 25, below O, where READ_PHONE_NUMBERS first appears; the finally block
        // restores SDK_INT so later tests in the same runtime see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            assertTrue(permissionManager.isGrantAllPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void backKeyClosesAppAndOtherKeysGoOnToDefaultHandling() {
        start(null);
        // Volume and menu keys return false, leaving them to default handling, and do not finish
        // the activity; back returns true and finishes it.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteAllHistoryIsOfferedOnHistoryTabAndEmptiesList() {
        addCall("0312345678", 1000L, CallLog.Calls.INCOMING_TYPE);
        start(null);
        // The delete-all item is hidden on the dial tab and shown on the history tab, so
        // onPrepareOptionsMenu is called again after the tab changes.
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_dialhistory_delete).isVisible());
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_dialhistory_delete).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_dialhistory_delete);
        assertEquals(activity.getString(R.string.dialog_msg_delete_dial_history), shadowOf(dialog()).getMessage());
        // Confirming empties both the list adapter and the call-log provider.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ((ListView) activity.findViewById(R.id.ListViewCallLog)).getAdapter().getCount());
        assertEquals(0, resolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
    }

    /**
     * The shortcut menu item starts the contact picker, which pick then answers.
     */
    private void pickForShortcut(Uri contact) {
        shadowOf(activity).clickMenuItem(R.id.menu_shortcut_create);
        pick(contact);
    }

    /**
     * Shortcut ids are phone numbers; returns null when no pinned shortcut has this id.
     */
    private ShortcutInfo pinned(String id) {
        for (ShortcutInfo info : activity.getSystemService(ShortcutManager.class).getPinnedShortcuts()) if (info.getId().equals(id)) return info;
        return null;
    }

    @Test
    public void createShortcutPinsPickedContactsNumber() {
        Uri taro = addContact("Taro", "0312345678");
        start(null);
        pickForShortcut(taro);
        // The id is the picked number and the label the contact's name, and the intent reopens
        // MainActivity with DIAL_NO, which opens the call-type dialog on start.
        ShortcutInfo shortcut = pinned("0312345678");
        assertEquals("Taro", shortcut.getShortLabel().toString());
        assertEquals("0312345678", shortcut.getIntent().getStringExtra("DIAL_NO"));
        assertEquals(MainActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
    }

    @Test
    public void createShortcutAsksWhichOfSeveralNumbersAndRefusesNone() {
        Uri none = addContact("None");
        Uri hanako = addContact("Hanako", "0312345678", "09011112222");
        start(null);
        pickForShortcut(none);
        // A contact without numbers gets an error and pins nothing.
        assertEquals(activity.getString(R.string.msg_err_no_telno), shadowOf(dialog()).getMessage());
        pickForShortcut(hanako);
        // With two numbers a chooser asks which one; item 1 pins only the second number.
        assertEquals(activity.getString(R.string.msg_call_select_telno), shadowOf(dialog()).getTitle());
        choose(1);
        assertEquals("Hanako", pinned("09011112222").getShortLabel().toString());
        assertNull(pinned("0312345678"));
    }

    @Test
    public void editAddressBookOpensContactEditor() {
        start(null);
        shadowOf(activity).clickMenuItem(R.id.menu_addressbook_edit);
        Intent edit = nextStarted();
        // The editor opens as insert-or-edit on the contact item type, with no contact chosen.
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, edit.getType());
    }

    @Test
    public void privacyPolicyOpensItsPage() {
        start(null);
        shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The page address comes from the url_privacy_policy string resource.
        assertEquals(Uri.parse(activity.getString(R.string.url_privacy_policy)), view.getData());
    }
}
