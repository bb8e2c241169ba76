/*
 * Runs a phone dialer screen. A keypad builds a number string, and numbers also arrive from an
 * intent extra, an intent data URI or a contact picked in the contacts app. Before dialling,
 * confirmCall checks the number and shows one of three dialogs: a blocking notice, a call-type
 * list or an OK/Cancel confirmation. This fragment receives each answer through the three listener
 * interfaces, and the mode constant tells the dialogs apart. mPhase records whether the number in
 * hand came from the keypad (mDialTextNo) or from contacts (mDialNo, mDialName, TelNoList); the
 * clear methods reset it after a call. onViewCreated runs before onActivityCreated, and the latter
 * depends on the mDialTextNo value the former leaves.
 */
package jp.ne.jaldero.tccphone;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DialFragment
        extends Fragment
        implements ListDialogFragment.ListListener,
                    OKDialogFragment.OkListener,
                    AlertDialogFragment.OkCancelListener {

    //---------------------------------------------------------------------------------------
    // 定数定義
    //---------------------------------------------------------------------------------------
    private static final int PICK_CONTACT = 1;

    /**
     * Selects the number source that confirmCall and the dialog callbacks use. With PHASE_NONE,
     * confirmCall finds no source and its number stays empty.
     */
    private static final int PHASE_NONE = 0;
    private static final int PHASE_CALL_FROM_MAIN = 1;
    private static final int PHASE_CALL_FROM_CONTACTS = 2;

    /**
     * Mode numbers handed to the dialogs and returned in their callbacks. The tens digit matches
     * the dialog kind: 1x for OK notices, 2x for OK/Cancel, 3x for lists.
     */
    private static final int DIALOG_OK_NO_TELNO = 11;
    private static final int DIALOG_OK_CANT_184or186 = 12;
    private static final int DIALOG_ALERT_CANT_PREFIX = 21;
    private static final int DIALOG_LIST_TELNO = 31;
    private static final int DIALOG_LIST_CALL_TYPE_FROM_MAIN = 32;
    private static final int DIALOG_LIST_CALL_TYPE_FROM_CONTACTS = 33;

    //---------------------------------------------------------------------------------------
    // 変数定義
    //---------------------------------------------------------------------------------------
    private Activity mActivity;
    private CallManager callManager;

    private int mPhase;
    /**
     * The raw keypad number. It is null only between onViewCreated and onActivityCreated when no
     * DIAL_NO extra was passed, and clearMainDial then makes it empty.
     */
    private String mDialTextNo = "";

    /**
     * The number chosen from the picked contact. With mDialName it forms the call-type list title,
     * and it is dialled once a list item is chosen.
     */
    private String mDialNo = "";
    private String mDialName = "";
    /**
     * Every phone number of the picked contact, in cursor order. The position from the number list
     * dialog indexes into it.
     */
    private String[] TelNoList = new String[0];

    TextView textDial;

    private LinearLayout buttonCall;
    private LinearLayout buttonAddressBook;
    private ImageView buttonDialClear;
    private LinearLayout buttonDial0;
    private LinearLayout buttonDial1;
    private LinearLayout buttonDial2;
    private LinearLayout buttonDial3;
    private LinearLayout buttonDial4;
    private LinearLayout buttonDial5;
    private LinearLayout buttonDial6;
    private LinearLayout buttonDial7;
    private LinearLayout buttonDial8;
    private LinearLayout buttonDial9;
    private LinearLayout buttonDialA;
    private LinearLayout buttonDialS;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_dial, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mActivity = getActivity();

        // Created here as well as in onActivityCreated, because confirmCall below can run before
        // onActivityCreated.
        callManager = new CallManager(mActivity);

        // Only the two views used by the extra path are looked up here. onActivityCreated looks
        // them up again with the rest.
        buttonDialClear = (ImageView) mActivity.findViewById(R.id.ButtonCallDialClear);
        textDial = (TextView) mActivity.findViewById(R.id.TextViewCallDial);

        //---------------------------------------------------------------------------------------
        //インテントで渡された番号からの呼び出し
        //---------------------------------------------------------------------------------------
        // The extra may be absent, and null here is what makes onActivityCreated reset both dials.
        // A number passed in the extra is shown formatted and offered for calling at once, as if
        // it had been typed.
        mDialTextNo = mActivity.getIntent().getStringExtra("DIAL_NO");
        if (mDialTextNo != null) {
            int vis = mDialTextNo.isEmpty() ? View.INVISIBLE : View.VISIBLE;
            buttonDialClear.setVisibility(vis);
            textDial.setText(callManager.getDialFormat(mDialTextNo));
            mPhase = PHASE_CALL_FROM_MAIN;
            // Because mPhase was set just above, confirmCall reads mDialTextNo and shows the
            // matching dialog right away.
            confirmCall();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Set again so both fields exist whether or not the extra path in onViewCreated ran. The
        // new CallManager wraps the same activity.
        mActivity = getActivity();
        callManager = new CallManager(mActivity);

        // 画面を要素を取得
        textDial = (TextView) mActivity.findViewById(R.id.TextViewCallDial);
        buttonDialClear = (ImageView) mActivity.findViewById(R.id.ButtonCallDialClear);
        buttonDial1 = (LinearLayout) mActivity.findViewById(R.id.ButtonCallDial1);
        buttonDial2 = (LinearLayout) mActivity.findViewById(R.id.ButtonCallDial2);
        buttonDial3 = (LinearLayout) mActivity.findViewById(R.id.ButtonCallDial3);
        buttonDial4 = (LinearLayout) mActivity.findViewById(R.id.ButtonCallDial4);
        buttonDial5 = (LinearLayout) mActivity.findViewById(R.id.ButtonCallDial5);
        buttonDial6 = (LinearLayout) mActivity.findViewById(R.id.ButtonCallDial6);
        buttonDial7 = (LinearLayout) mActivity.findViewById(R.id.ButtonCallDial7);
        buttonDial8 = (LinearLayout) mActivity.findViewById(R.id.ButtonCallDial8);
        buttonDial9 = (LinearLayout) mActivity.findViewById(R.id.ButtonCallDial9);
        buttonDialA = (LinearLayout) mActivity.findViewById(R.id.ButtonCallDialA);
        buttonDial0 = (LinearLayout) mActivity.findViewById(R.id.ButtonCallDial0);
        buttonDialS = (LinearLayout) mActivity.findViewById(R.id.ButtonCallDialS);
        buttonCall = (LinearLayout) mActivity.findViewById(R.id.ButtonCallCall);
        buttonAddressBook = (LinearLayout) mActivity.findViewById(R.id.ButtonAddressBookPick);

        // フォント設定
        final String fontPath = "fonts/RobotoCondensed-Light.ttf";
        Typeface font = Typeface.createFromAsset(mActivity.getAssets(), fontPath);
        textDial.setTypeface(font);

        // Order does not matter here, since every label in the array gets the same font.
        TextView[] textdial = {
                (TextView) mActivity.findViewById(R.id.TextViewCallDial1),
                (TextView) mActivity.findViewById(R.id.TextViewCallDial2),
                (TextView) mActivity.findViewById(R.id.TextViewCallDial3),
                (TextView) mActivity.findViewById(R.id.TextViewCallDial4),
                (TextView) mActivity.findViewById(R.id.TextViewCallDial5),
                (TextView) mActivity.findViewById(R.id.TextViewCallDial6),
                (TextView) mActivity.findViewById(R.id.TextViewCallDial7),
                (TextView) mActivity.findViewById(R.id.TextViewCallDial8),
                (TextView) mActivity.findViewById(R.id.TextViewCallDial9),
                (TextView) mActivity.findViewById(R.id.TextViewCallDialA),
                (TextView) mActivity.findViewById(R.id.TextViewCallDial0),
                (TextView) mActivity.findViewById(R.id.TextViewCallDialS)
        };
        final String poppinsFontPath = "fonts/Poppins-Medium.ttf";
        Typeface poppinsFont = Typeface.createFromAsset(mActivity.getAssets(), poppinsFontPath);
        int lendialtext = textdial.length;
        for (int i = 0; i < lendialtext; i++) {
            textdial[i].setTypeface(poppinsFont);
        }

        //---------------------------------------------------------------------------------------
        //番号の指定がない場合は初期化
        //---------------------------------------------------------------------------------------
        if (mDialTextNo == null) {
            // Runs when no DIAL_NO extra was given. It turns the null from getStringExtra into an
            // empty keypad number, so the key handlers can append to it, and drops any contact
            // selection.
            clearMainDial();
            clearContactsDial();
        }

        //---------------------------------------------------------------------------------------
        //電話アプリに登録されたインテントからの呼び出し
        //---------------------------------------------------------------------------------------
        Intent callintent = mActivity.getIntent();
        Uri callUri = callintent.getData();
        if (callUri != null) {
            // A data URI such as tel:0312345678 replaces the keypad number with its
            // scheme-specific part, '0312345678'. Unlike the extra, it is only displayed and does
            // not start confirmCall.
            mDialTextNo = callUri.getSchemeSpecificPart();
            setDial();
        }

        //---------------------------------------------------------------------------------------
        //DEL（クリア）
        //---------------------------------------------------------------------------------------
        buttonDialClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the last character. setDial and clearMainDial hide this button whenever
                // the number is empty, so it is pressed only when there is a character to remove.
                mDialTextNo = mDialTextNo.substring(0, mDialTextNo.length() - 1);
                setDial();
            }
        });

        //---------------------------------------------------------------------------------------
        //1
        //---------------------------------------------------------------------------------------
        buttonDial1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each key appends its character and calls setDial, which reformats the whole
                // string for display. mDialTextNo keeps the raw characters.
                mDialTextNo += "1";
                setDial();
            }
        });

        //---------------------------------------------------------------------------------------
        //2
        //---------------------------------------------------------------------------------------
        buttonDial2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialTextNo += "2";
                setDial();
            }
        });

        //---------------------------------------------------------------------------------------
        //3
        //---------------------------------------------------------------------------------------
        buttonDial3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialTextNo += "3";
                setDial();
            }
        });

        //---------------------------------------------------------------------------------------
        //4
        //---------------------------------------------------------------------------------------
        buttonDial4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialTextNo += "4";
                setDial();
            }
        });

        //---------------------------------------------------------------------------------------
        //5
        //---------------------------------------------------------------------------------------
        buttonDial5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialTextNo += "5";
                setDial();
            }
        });

        //---------------------------------------------------------------------------------------
        //6
        //---------------------------------------------------------------------------------------
        buttonDial6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialTextNo += "6";
                setDial();
            }
        });

        //---------------------------------------------------------------------------------------
        //7
        //---------------------------------------------------------------------------------------
        buttonDial7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialTextNo += "7";
                setDial();
            }
        });

        //---------------------------------------------------------------------------------------
        //8
        //---------------------------------------------------------------------------------------
        buttonDial8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialTextNo += "8";
                setDial();
            }
        });

        //---------------------------------------------------------------------------------------
        //9
        //---------------------------------------------------------------------------------------
        buttonDial9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialTextNo += "9";
                setDial();
            }
        });

        //---------------------------------------------------------------------------------------
        //*
        //---------------------------------------------------------------------------------------
        buttonDialA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialTextNo += "*";
                setDial();
            }
        });

        //---------------------------------------------------------------------------------------
        //0
        //---------------------------------------------------------------------------------------
        buttonDial0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialTextNo += "0";
                setDial();
            }
        });

        //---------------------------------------------------------------------------------------
        //0（長押し）
        //---------------------------------------------------------------------------------------
        buttonDial0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the normal click handler does not
                // also append '0'.
                mDialTextNo += "+";
                setDial();
                return true;
            }
        });

        //---------------------------------------------------------------------------------------
        //#
        //---------------------------------------------------------------------------------------
        buttonDialS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialTextNo += "#";
                setDial();
            }
        });

        //---------------------------------------------------------------------------------------
        //CALL
        //---------------------------------------------------------------------------------------
        buttonCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty keypad number gets only a notice and no call attempt.
                if (mDialTextNo.isEmpty()) {
                    // 番号未入力の場合、OKダイアログを表示
                    FragmentManager fm = mActivity.getFragmentManager();
                    OKDialogFragment ExtDialog = new OKDialogFragment();
                    String message = getString(R.string.msg_call_input_telno);
                    ExtDialog = ExtDialog.newInstance(DIALOG_OK_NO_TELNO, message);
                    // The listener for this notice is the parent fragment cast to OkListener, not
                    // this fragment.
                    ExtDialog.setOklistener((OKDialogFragment.OkListener) getParentFragment());
                    ExtDialog.show(fm, null);
                } else {
                    // Marks the keypad as the number source before confirmCall reads it.
                    mPhase = PHASE_CALL_FROM_MAIN;
                    confirmCall();
                }
            }
        });

        //---------------------------------------------------------------------------------------
        //ADDRESS BOOK
        //---------------------------------------------------------------------------------------
        buttonAddressBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startContactsAppliPick();
            }
        });
    }

    //---------------------------------------------------------------------------------------
    //アドレス帳から電話番号を選択して戻ってきたとき
    //---------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // Only a successful PICK_CONTACT result is handled. A cancelled pick leaves mPhase at
        // PHASE_CALL_FROM_CONTACTS, as set when the picker was launched.
        if (reqCode == PICK_CONTACT) {
            if (resCode == Activity.RESULT_OK) {
                // 選択したデータのcontent uriを取得
                Uri uri = data.getData();
                // getTelNoList fills TelNoList and mDialName. selectTelNoFromTelNoList then goes
                // on to confirm, offer a choice or report that there is no number.
                getTelNoList(uri);
                selectTelNoFromTelNoList();
            }
        }
    }

    //---------------------------------------------------------------------------------------
    //OK（１択）ダイアログのコールバック
    //---------------------------------------------------------------------------------------
    @Override
    public void onDialogOkClick(int mode) {
        // Only the 184/186 notice reacts. If the number came from contacts the picker reopens so
        // another number can be chosen; a keypad number stays as typed.
        switch (mode) {
            case DIALOG_OK_CANT_184or186:
                if (mPhase == PHASE_CALL_FROM_CONTACTS) {
                    startContactsAppliPick();
                }
                break;
        }
    }

    //---------------------------------------------------------------------------------------
    //CANCEL OKダイアログのコールバック
    //---------------------------------------------------------------------------------------
    // YES（positive）
    @Override
    public void onDialogPositiveClick(int mode) {
        // This is the OK/Cancel dialog that confirmCall shows when canPrefix rejects the number.
        // Confirming dials the number without any prefix change. telno is copied before the clear
        // method empties the source field and resets mPhase.
        switch (mode) {
            case DIALOG_ALERT_CANT_PREFIX:
                String telno = "";
                switch (mPhase) {
                    case PHASE_CALL_FROM_MAIN:
                        telno = mDialTextNo;
                        clearMainDial();
                        break;
                    case PHASE_CALL_FROM_CONTACTS:
                        telno = mDialNo;
                        clearContactsDial();
                        break;
                }
                callManager.call(telno);
                break;
        }
    }

    //---------------------------------------------------------------------------------------
    // NO（negative）
    @Override
    public void onDialogNegativeClick(int mode) {
        switch (mode) {
            case DIALOG_ALERT_CANT_PREFIX:
                // Declining after a contacts pick reopens the picker. A keypad number is kept so
                // it can be edited.
                if (mPhase == PHASE_CALL_FROM_CONTACTS) startContactsAppliPick();
                break;
        }
    }

    //---------------------------------------------------------------------------------------
    //リストボックスのコールバック
    //---------------------------------------------------------------------------------------
    @Override
    public void onDialogListClick(DialogInterface dialog, int which, int mode) {
        switch (mode) {
            //-----------------------------------------------------------------------------------
            //ダイヤル
            //-----------------------------------------------------------------------------------
            case DIALOG_LIST_CALL_TYPE_FROM_MAIN:
            case DIALOG_LIST_CALL_TYPE_FROM_CONTACTS:
                String telno = "";
                // The mode, not mPhase, picks the source here, because each call-type list carries
                // its own mode.
                if (mode == DIALOG_LIST_CALL_TYPE_FROM_MAIN) {
                    telno = mDialTextNo;
                } else if (mode == DIALOG_LIST_CALL_TYPE_FROM_CONTACTS) {
                    telno = mDialNo;
                }
                // which is the position in the call_type items that confirmCall showed. Position 0
                // adds PREFIX, 1 removes any leading PREFIX, 2 abandons the call (reopening the
                // picker for contacts), and any other position dials the number unchanged.
                switch (which) {
                    case 0:
                        // For example, '0312345678' is dialled as PREFIX + '0312345678'. A number
                        // that already starts with PREFIX keeps a single copy.
                        telno = callManager.addPrefixToNumber(telno);
                        break;
                    case 1:
                        telno = callManager.delPrefixToNumber(telno);
                        break;
                    case 2:
                        if (mode == DIALOG_LIST_CALL_TYPE_FROM_CONTACTS) startContactsAppliPick();
                        // The return skips both the call and the clearing, so the source keeps its
                        // number.
                        return;
                    default:
                        break;
                }

                // 電話をかける
                callManager.call(telno);

                // The source is cleared only after the call intent has started. This also returns
                // mPhase to PHASE_NONE.
                switch (mode) {
                case DIALOG_LIST_CALL_TYPE_FROM_MAIN:
                    clearMainDial();
                    break;
                case DIALOG_LIST_CALL_TYPE_FROM_CONTACTS:
                    clearContactsDial();
                    break;
                }
                break;

            //-----------------------------------------------------------------------------------
            // アドレス帳からの選択
            //-----------------------------------------------------------------------------------
            case DIALOG_LIST_TELNO:
                // which indexes TelNoList directly, so the list items must be TelNoList in the
                // same order, as selectTelNoFromTelNoList builds them.
                mDialNo = TelNoList[which];
                confirmCall();
                break;
            default:
                break;
        }
    }

    //---------------------------------------------------------------------------------------
    //ダイヤルの表示
    //---------------------------------------------------------------------------------------
    private void setDial() {
        // Hides the clear button whenever the number is empty; the delete handler relies on this
        // because it removes one character.
        buttonDialClear.setVisibility(mDialTextNo.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        // The view shows a formatted copy, while mDialTextNo keeps the raw characters that are
        // later dialled.
        textDial.setText(callManager.getDialFormat(mDialTextNo));
    }

    //---------------------------------------------------------------------------------------
    //メインダイヤルの初期化
    //---------------------------------------------------------------------------------------
    private void clearMainDial() {
        // Also resets mPhase, so a pending contacts phase is dropped. This runs after a keypad
        // call and at start-up when no extra was given.
        mPhase = PHASE_NONE;
        mDialTextNo = "";
        textDial.setText("");
        buttonDialClear.setVisibility(mDialTextNo.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    //---------------------------------------------------------------------------------------
    //アドレス帳アプリの呼び出し
    //---------------------------------------------------------------------------------------
    private void startContactsAppliPick() {
        // Opens the contacts picker. The chosen contact URI comes back in onActivityResult under
        // PICK_CONTACT.
        Intent addressbook = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(addressbook, PICK_CONTACT);
        // mPhase is set right after the launch, before any result arrives, so the dialogs that
        // follow treat the number as coming from contacts.
        mPhase = PHASE_CALL_FROM_CONTACTS;
    }

    //---------------------------------------------------------------------------------------
    //電話番号リストの取得
    //---------------------------------------------------------------------------------------
    private void getTelNoList(Uri uri) {
        // Reads the picked contact's _ID and display name, then queries all phone rows whose
        // contact_id matches and copies their NUMBER column into TelNoList.
        ContentResolver cr = mActivity.getContentResolver();

        // クエリーの発行

        // 選択した連絡先を取得
        Cursor contactCursor = cr.query(uri, null, null, null, null);

        // ContactsApplication からデータを取得
        if (contactCursor.moveToFirst()) {
            // _ID is read as a string and parsed to an int, which is then written into the
            // selection text of the phone query.
            int id = Integer.parseInt(contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID)));
            mDialName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            Cursor phoneCursor = cr.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    "contact_id = " + id,
                    null,
                    null);

            // Reset first so a contact with no phone rows gives an empty list rather than the
            // previous contact's numbers.
            TelNoList = new String[0];
            if (phoneCursor.moveToFirst()) {
                // Sized from getCount so each row fills one slot; for example, three phone rows
                // fill indexes 0 to 2.
                TelNoList = new String[phoneCursor.getCount()];
                int i = 0;
                do {
                    String phoneNumber = phoneCursor.getString(
                            phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    TelNoList[i++] = phoneNumber;
                } while (phoneCursor.moveToNext());
            }
            phoneCursor.close();
        }
        contactCursor.close();
    }

    //---------------------------------------------------------------------------------------
    //電話をかける
    //---------------------------------------------------------------------------------------
    private void confirmCall() {

        //-----------------------------------------------------------------------------------
        //フェーズによる番号取得
        //-----------------------------------------------------------------------------------
        String telno = "";
        // Same source rule as the callbacks: with PHASE_NONE, telno stays empty.
        switch (mPhase) {
            case PHASE_CALL_FROM_MAIN:
                telno = mDialTextNo;
                break;
            case PHASE_CALL_FROM_CONTACTS:
                telno = mDialNo;
                break;
        }

        // The activity's fragment manager is used because the dialogs are android.app fragments,
        // while this fragment comes from the support library.
        FragmentManager fm = mActivity.getFragmentManager();

        //-----------------------------------------------------------------------------------
        // 184または186を使っている場合
        //-----------------------------------------------------------------------------------
        if (callManager.is184or186(telno)) {
            String message = getString(R.string.msg_err_cant_184or186);
            OKDialogFragment ExtDialog = new OKDialogFragment();
            ExtDialog = ExtDialog.newInstance(DIALOG_OK_CANT_184or186, message);
            ExtDialog.setOklistener(this);
            ExtDialog.show(fm, null);
            return;
        }

        //-----------------------------------------------------------------------------------
        // プレフィックスを付けられる番号の場合（リストボックス選択）
        //-----------------------------------------------------------------------------------
        if (callManager.canPrefix(telno)) {
            // Both sources use the same item array, so each position means the same thing in
            // onDialogListClick.
            String[] items = mActivity.getResources().getStringArray(R.array.call_type);
            switch (mPhase) {
                case PHASE_CALL_FROM_MAIN:
                    // The title shows the formatted keypad number, and mDialTextNo is read again
                    // when a list item is chosen.
                    telno = callManager.getDialFormat(mDialTextNo);
                    ListDialogFragment ExtListDialog_call_type_main =
                            new ListDialogFragment();
                    ExtListDialog_call_type_main =
                            ExtListDialog_call_type_main.newInstance(
                                    DIALOG_LIST_CALL_TYPE_FROM_MAIN,
                                    telno,
                                    items);
                    ExtListDialog_call_type_main.setListlistener(this);
                    ExtListDialog_call_type_main.show(fm, null);
                    break;
                case PHASE_CALL_FROM_CONTACTS:
                    if (mDialName.isEmpty()) {
                        // 名前がない場合は番号のみ
                        telno = mDialNo;
                    } else {
                        // For example, a contact named 'Home' with 0312345678 gives the title
                        // 'Home:0312345678'.
                        telno = mDialName + ":" + mDialNo;
                    }
                    ListDialogFragment ExtListDialog_call_type_contacts =
                            new ListDialogFragment();
                    ExtListDialog_call_type_contacts =
                            ExtListDialog_call_type_contacts.newInstance(
                                    DIALOG_LIST_CALL_TYPE_FROM_CONTACTS,
                                    telno,
                                    items);
                    ExtListDialog_call_type_contacts.setListlistener(this);
                    ExtListDialog_call_type_contacts.show(fm, null);
                    break;
            }
        } else {
            // The user's answer comes back through onDialogPositiveClick or onDialogNegativeClick
            // with DIALOG_ALERT_CANT_PREFIX.
            String message = getString(R.string.dialog_msg_cant_prefix);
            AlertDialogFragment ExtDialog = new AlertDialogFragment();
            ExtDialog = ExtDialog.newInstance(DIALOG_ALERT_CANT_PREFIX, message);
            ExtDialog.setOkcancellistener(this);
            ExtDialog.show(fm, null);
        }
    }

    //-------------------------------------------------------------------
    // フィールド初期化
    //-------------------------------------------------------------------
    private void clearContactsDial() {
        // Resets the contacts source, including mPhase, so later callbacks find no active source
        // until one is set again.
        mPhase = PHASE_NONE;
        mDialNo = "";
        mDialName = "";
        TelNoList = new String[0];
    }

    //-------------------------------------------------------------------------------------
    //電話番号リストから選択する
    //-------------------------------------------------------------------------------------
    private void selectTelNoFromTelNoList() {
        String[] items = {};
        if (TelNoList.length > 0) {
            if (TelNoList.length == 1) {
                // 1件だけの場合は選択
                mDialNo = TelNoList[0];
                // mPhase is still PHASE_CALL_FROM_CONTACTS from the picker launch, so confirmCall
                // reads mDialNo.
                confirmCall();
            } else {
                // 複数の場合
                ArrayList<String> telnoArray = new ArrayList<>();
                for (String no : TelNoList) {
                    telnoArray.add(no);
                }
                // Copied in the same order as TelNoList, which onDialogListClick relies on when it
                // indexes TelNoList by position.
                items = telnoArray.toArray(new String[0]);
                FragmentManager fm = mActivity.getFragmentManager();
                ListDialogFragment ExtListDialog_telno = new ListDialogFragment();
                ExtListDialog_telno = ExtListDialog_telno.newInstance(
                        DIALOG_LIST_TELNO,
                        getString(R.string.msg_call_select_telno),
                        items);
                ExtListDialog_telno.setListlistener(this);
                ExtListDialog_telno.show(fm, null);
            }
        } else {
            // The contact data is dropped before the notice. The notice's mode,
            // DIALOG_OK_NO_TELNO, has no case in onDialogOkClick, so acknowledging it does nothing
            // further.
            clearContactsDial();
            // 電話番号を持っていない相手の場合
            FragmentManager fm = mActivity.getFragmentManager();
            OKDialogFragment ExtDialog = new OKDialogFragment();
            ExtDialog = ExtDialog.newInstance(
                    DIALOG_OK_NO_TELNO,
                    getString(R.string.msg_err_no_telno));
            ExtDialog.setOklistener(this);
            ExtDialog.show(fm, null);
        }
    }

}
