/*
 * Starts phone calls and sorts dialled strings for the dialer screen. A number can have the fixed
 * PREFIX added or removed, and can be reformatted with the platform's Japanese number formatter.
 * It is tested against a list of short codes, numbers starting with 00 plus two digits, listed
 * 0-prefixed ranges and a leading '#' to decide whether the prefix may be applied. call fires an
 * ACTION_CALL intent on the stored context, which places the call directly and needs the
 * CALL_PHONE permission.
 */
package jp.ne.jaldero.tccphone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallManager {
    private static final String PREFIX = "0037692";

    private Context mContext;

    public CallManager(Context context) {
        mContext = context;
    }

    public void call(String telno) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", telno, null));
        mContext.startActivity(intent);
    }

    public String addPrefixToNumber(String telno) {
        // Removing the prefix first keeps it from doubling: for '0037692312' the result is PREFIX
        // + '312', not PREFIX twice.
        telno = delPrefixToNumber(telno);
        return PREFIX + telno;
    }

    public String delPrefixToNumber(String telno) {
        if (telno.startsWith(PREFIX)) {
            // startsWith has already confirmed the prefix is at the front, so replaceFirst removes
            // exactly that leading copy.
            return telno.replaceFirst(PREFIX, "");
        }
        return telno;
    }

    public String getDialFormat(String telno) {
        Editable ed = Editable.Factory.getInstance().newEditable(telno);
        // formatJapaneseNumber edits the Editable in place and returns nothing, which is why the
        // text is read back from ed.
        PhoneNumberUtils.formatJapaneseNumber(ed);
        return ed.toString();
    }

    public boolean is184or186(String telno) {
        if (telno.startsWith("184") ||
                (telno.startsWith("186"))) {
            return true;
        }
        return false;
    }

    public boolean canPrefix(String telno) {
        // Any one match rules the prefix out. The checks are independent, so their order does not
        // change the result.
        if (is1AB(telno)) return false;
        if (is00AB(telno)) return false;
        if (is0AB0(telno)) return false;
        if (isSharp(telno)) return false;
        return true;
    }

    private boolean is1AB(String telno) {
        String[] telnolist = {"104", "110", "115", "117", "118", "119",
                                "142", "144", "148", "171", "177", "113", "116", "151", "157"};
        int lenlist = telnolist.length;
        for (int i = 0; i < lenlist; i++) {
            if (telno.equals(telnolist[i])) {
                return true;
            }
        }
        return false;
    }

    private boolean is00AB(String telno) {
        String telnoketa = "00";
        // Anchored at the start and needs two digits after '00', so '0012' matches while '001'
        // does not.
        Pattern p = Pattern.compile("^" + telnoketa + "\\d\\d");
        Matcher m = p.matcher(telno);
        return m.find();
    }

    private boolean is0AB0(String telno) {
        String[] telnolist = {"0120", "0800", "0180", "0190", "0570"};
        int lenlist = telnolist.length;
        for (int i = 0; i < lenlist; i++) {
            // A prefix match, so '0120123456' is caught by the first entry.
            if (telno.startsWith(telnolist[i])) {
                return true;
            }
        }
        return false;
    }

    private boolean isSharp(String telno) {
        return telno.startsWith("#");
    }

}
