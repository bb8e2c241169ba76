package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Arrays;

import jp.ne.jaldero.tccphone.MainActivity;
import jp.ne.jaldero.tccphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the phone that hosts the app, here Robolectric: it registers PhoneProvider for the
 * contacts and call-log authorities, starts MainActivity as the launcher does, grants the
 * permissions the app asks for as a user tapping Allow would, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=PhoneHost
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

    /** Registers one PhoneProvider for both authorities the app reads and writes. */
    public static void registerProviders() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.contacts;call_log";
        Robolectric.buildContentProvider(PhoneProvider.class).create(info);
    }

    @Test
    public void start() {
        registerProviders();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // The permission screen pauses the app; Allow grants all and hands the result back.
            controller.pause();
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            controller.resume();
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getTitle());
        // Robolectric keeps a TabHost's tabs in its shadow, not in the TabWidget.
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        for (int i = 0; shadowOf(tabs).getSpecByTag(String.valueOf(i)) != null; i++) {
            View tab = shadowOf(shadowOf(tabs).getSpecByTag(String.valueOf(i))).getIndicatorAsView();
            System.out.println("Tab " + i + ": " + text(tab, R.id.TextViewTabWidget)
                    + (tabs.getCurrentTab() == i ? " (shown)" : ""));
        }
        TextView dial = activity.findViewById(R.id.TextViewCallDial);
        System.out.println("Dial: [" + dial.getText() + "]");
        ListView history = activity.findViewById(R.id.ListViewCallLog);
        ListAdapter rows = history.getAdapter();
        System.out.println("Call history: " + rows.getCount() + " rows");
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, history);
            System.out.println("  " + text(row, R.id.TextViewCallLogRowDialName) + " | "
                    + text(row, R.id.TextViewCallLogRowType) + " | "
                    + text(row, R.id.TextViewCallLogRowDate).replace('\n', ' '));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
