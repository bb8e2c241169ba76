/*
 * Finds which of the app's runtime permissions are still missing and requests them through the
 * hosting activity. isGrantAllPermission rebuilds mCheckPermissions on each call, and
 * requestPermissions sends exactly that list, so the check must run first. Below Marshmallow, both
 * methods skip all checks and the check reports everything granted.
 */
package jp.ne.jaldero.tccphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    /**
     * Request code used by requestPermissions and matched by isMyPermission when the result comes
     * back.
     */
    private final static int MY_PERMISSIONS = 101;
    private Context mContext;

    private String[] mCheckPermissions;

    /**
     * The context must be an Activity, because requestPermissions casts it to one.
     */
    public PermissionManager(Context context) { mContext = context; }

    public boolean isGrantAllPermission() {
        // Cleared first so that a list from an earlier call never carries over; below M it stays
        // empty.
        mCheckPermissions = new String[]{};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<String>();
            if (mContext.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                    ) {
                permissions.add(Manifest.permission.READ_CONTACTS);
            }
            if (mContext.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
                    ) {
                permissions.add(Manifest.permission.WRITE_CONTACTS);
            }
            if (mContext.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED
                    ) {
                permissions.add(Manifest.permission.READ_CALL_LOG);
            }
            if (mContext.checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED
                    ) {
                permissions.add(Manifest.permission.WRITE_CALL_LOG);
            }
            if (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)  != PackageManager.PERMISSION_GRANTED
                    ) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            // READ_PHONE_NUMBERS exists from O on; below it the check would always read as denied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && mContext.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                    ) {
                permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
            }

            if (mContext.checkSelfPermission(Manifest.permission.CALL_PHONE)    != PackageManager.PERMISSION_GRANTED
                    ) {
                permissions.add(Manifest.permission.CALL_PHONE);
            }
            // The method returns true only when none of the checked permissions is missing.
            mCheckPermissions = permissions.toArray(new String[]{});
            if (mCheckPermissions.length > 0) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    public void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity) mContext).requestPermissions(mCheckPermissions, MY_PERMISSIONS);
        }
    }

    public static boolean isMyPermission(int requestCode) {
        if (requestCode == MY_PERMISSIONS) {
            return true;
        } else {
            return false;
        }
    }
}
