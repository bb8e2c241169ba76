/*
 * Shows the device call log as a list, either every call or missed calls only, with each number
 * labelled by the matching contact name. showCallLogList builds a number-to-name map from the
 * contacts provider, then walks the call log newest first, fills the adapter with RowDialItem rows
 * and clears the new flag on missed calls. The tab buttons and onResume reload it, but only while
 * PermissionManager reports every permission granted. Each row's adapter view can open the contact
 * editor, offer deleting the entry through ListDialogFragment and AlertDialogFragment, or place a
 * call through CallManager. mTelNo carries the tapped number from the click to the dialog
 * callback.
 */
package jp.ne.jaldero.tccphone;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DialHistoryFragment extends Fragment
{
	/**
	 * Host activity cached in onActivityCreated; used for view lookups, content resolver queries
	 * and the fragment manager that shows the dialogs.
	 */
	private Activity mActivity;

	private TextView buttonCallLogAll;
	private TextView buttonCallLogMiss;
	private ListView listCallLog;
	private CallLogListAdapter adapterCallLog;
	private PermissionManager permissionManager;
    private CallManager callManager;
    /**
     * Number of the row whose call button was last tapped, with its prefix removed; the call
     * dialogs' callbacks read it later, and the list dialog clears it when an item is picked.
     */
    private String mTelNo = "";
    private Resources res;

	/**
	 * Current tab, PHASE_CALL_LOG_ALL or PHASE_CALL_LOG_MISS; showCallLogList reads it to decide
	 * whether non-missed entries are listed.
	 */
	private int mPhase;
	private static final int	PHASE_CALL_LOG_ALL			= 1;
	private static final int	PHASE_CALL_LOG_MISS			= 2;

	/**
	 * Request ids passed to the dialogs and echoed back to their listeners, so each callback can
	 * check which dialog answered.
	 */
	private static final int	DIALOG_LIST_CALL			= 1;
	private static final int	DIALOG_LIST_HISTORY_DELETE	= 2;
	private static final int	DIALOG_ALERT_HISTORY_DELETE	= 3;

	/**
	 * Cap on rows put into the list; older entries beyond it are not shown.
	 */
	private static final int	MAX_HISTORY					= 100;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.activity_dial_history, container, false);
	}

	/**
	 * Runs after the activity exists, so views are looked up through the activity. The list is not
	 * loaded here; onResume does that once permissions allow.
	 */
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

        res = getResources();
		mActivity = getActivity();
		callManager = new CallManager(mActivity);
        permissionManager = new PermissionManager(mActivity);

		// ---------------------------------------------------
		// 発着タブ
		// ---------------------------------------------------
		buttonCallLogAll = (TextView) mActivity.findViewById(R.id.ButtonCallLogAll);
		buttonCallLogMiss = (TextView) mActivity.findViewById(R.id.ButtonCallLogMiss);
		listCallLog = (ListView) mActivity.findViewById(R.id.ListViewCallLog);
		adapterCallLog = new CallLogListAdapter(mActivity, R.layout.row_call_log);
		mPhase = PHASE_CALL_LOG_ALL;

		// Sets the tab backgrounds for the initial all-calls view.
		switchCallLogPhase(mPhase);

		buttonCallLogAll.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				switchCallLogPhase(PHASE_CALL_LOG_ALL);
				// Switching tabs always changes mPhase, but the list is refilled only if
				// permissions are granted; otherwise it keeps its old contents.
				if (permissionManager.isGrantAllPermission()) showCallLogList();
			}
		});
		buttonCallLogMiss.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				switchCallLogPhase(PHASE_CALL_LOG_MISS);
				if (permissionManager.isGrantAllPermission()) showCallLogList();
			}
		});

		listCallLog.setAdapter(adapterCallLog);
	}

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so entries added or deleted elsewhere show up, and so newly seen
        // missed calls get their new flag cleared.
        if (permissionManager.isGrantAllPermission()) showCallLogList();
    }

	/**
	 * Rebuilds the adapter from scratch; called from onResume, both tab buttons and after a
	 * deletion. Contacts are read first because call log rows only carry a number, and names are
	 * found by matching numbers normalized the same way.
	 */
	private void showCallLogList()
	{
		Cursor cursor;
		String id;
		String telno;
		String name;
		int iRows = 0;
		adapterCallLog.clear();

		// 電話番号から氏名を取得するマップ
		Map<String, String> contacts = new HashMap<String, String>();

		// 住所録を読込
		final String[] columns = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor cursorContact = mActivity.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null, null);
		// moveToFirst on an empty cursor returns false, which is why the do-while below is guarded
		// by getCount.
		cursorContact.moveToFirst();

		// マップに設定
		if (cursorContact.getCount() > 0)
		{
			// Each key is a contact number with hyphens removed and then passed through
			// delPrefixToNumber, so "090-1234-5678" is stored under the result for "09012345678";
			// if two contacts share a key, HashMap.put keeps the one read last.
			do
			{
				telno = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

				// 電話番号のハイフンをすべて除去
				telno = telno.replace("-", "");
                // 電話番号のプレフィックス(多くの場合は国コード)を取り除く
                telno = callManager.delPrefixToNumber(telno);

				// 氏名
				name = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

				// マップにセット
				contacts.put(telno, name);

			} while (cursorContact.moveToNext());
		}

		cursorContact.close();

		// 発着信履歴を呼び出し新しいもの順に並び替え
		ContentResolver resolver = mActivity.getContentResolver();
		// Sorted by DATE descending so the first MAX_HISTORY rows kept are the newest.
		cursor = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++)
		{
			// Type "3" is CallLog.Calls.MISSED_TYPE; in the missed tab other types are skipped
			// here but still reach the read-mark step below.
			if (mPhase == PHASE_CALL_LOG_MISS
					&& cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)).equals("3") == false)
			{
				// 不在着信のみに絞り込む
			}
			else
			{
				// 最新100件までを履歴とする（上限以降の行は既読処理も行わない）
				if (iRows >= MAX_HISTORY)
				{
					continue;
				}
				// The shown number keeps any prefix; only the lookup key is stripped. With no
				// match the name is null and getPrintedName falls back to the number.
				telno = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));

				// 電話番号のハイフンをすべて除去
				telno = telno.replace("-", "");

				// 氏名
				name = contacts.get(callManager.delPrefixToNumber(telno));

				adapterCallLog.add(new RowDialItem(telno, name, new Date(cursor
						.getLong(cursor.getColumnIndex(CallLog.Calls.DATE))), cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.TYPE))));
				iRows++;
			}

			// 既読処理
			if ((cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)) != null)
					&& (cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)).equals("3") == true)
					&& (cursor.getString(cursor.getColumnIndex(CallLog.Calls.NEW)) != null)
					&& (cursor.getString(cursor.getColumnIndex(CallLog.Calls.NEW)).equals("1") == true))
			{
				id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
				ContentValues values = new ContentValues();
				values.put(CallLog.Calls.NEW, "0");
				resolver.update(CallLog.Calls.CONTENT_URI, values, CallLog.Calls._ID + "= ?", new String[] { id });
			}

			cursor.moveToNext();
		}
		cursor.close();

		// Scrolls back to the newest entry after each rebuild.
		listCallLog.setSelection(0);
	}

	/**
	 * Records the phase and swaps the selected and unselected backgrounds of the two tab buttons;
	 * an unknown value changes mPhase but no background.
	 */
	private void switchCallLogPhase(int iPhase)
	{
		mPhase = iPhase;

		switch (mPhase)
		{
		case PHASE_CALL_LOG_ALL:
			buttonCallLogAll.setBackgroundResource(R.drawable.button_call_log_select);
			buttonCallLogMiss.setBackgroundResource(R.drawable.button_call_log_not_select);
			break;
		case PHASE_CALL_LOG_MISS:
			buttonCallLogAll.setBackgroundResource(R.drawable.button_call_log_not_select);
			buttonCallLogMiss.setBackgroundResource(R.drawable.button_call_log_select);
			break;
		}
	}

	/**
	 * One call log entry as shown in a row; an inner class so it can use the fragment's getString
	 * and res.
	 */
	class RowDialItem
	{
		String telno = "";
		String name = "";
		Date date = new Date();
		String type = "";

		public RowDialItem(String telno, String name, Date date, String type)
		{
			this.telno = telno;
			this.name = name;
			this.date = date;
			this.type = type;
		}

		public String getTelno()
		{
			return this.telno;
		}

		public String getName()
		{
			return this.name;
		}

		public Date getDate()
		{
			return this.date;
		}

		public String getType()
		{
			return this.type;
		}

		/**
		 * Picks the label: contact name if present, else the number, else the withheld-call string
		 * for entries with an empty number. Because the number is the fallback, a row without a
		 * contact name has getPrintedName equal to getTelno, which the call button checks.
		 */
		public String getPrintedName()
		{
			String name = "";

			if (this.name != null && this.name.isEmpty() == false)
			{
				// 表示は所持連絡先の名前を使う
				name = this.name;
			}
			else if (this.telno != null && this.telno.isEmpty() == false)
			{
				// 連絡先データに無い場合は電話番号
				name = this.telno;
			}
			else
			{
				// 電話番号が無い場合（非通知など）
				name = getString(R.string.withheld_call);
			}

			return name;
		}

		public String getFormatDate()
		{
			// Month and day on the first line and 24-hour time on the second, where kk gives hours
			// 01 to 24; a null date gives an empty string.
			return (this.date != null ? DateFormat.format("MM月dd日\nkk:mm:ss", this.date).toString() : "");
		}

		/**
		 * Maps CallLog type codes "1" incoming, "2" outgoing and "3" missed to labels; any other
		 * code gives an empty label.
		 */
		public String getTypeName()
		{
			String name = "";
			switch (this.type)
			{
			case "1":
				name = getString(R.string.incoming);
				break;
			case "2":
				name = getString(R.string.outgoing);
				break;
			case "3":
				name = getString(R.string.missed);
				break;
			}
			return name;
		}

		/**
		 * Same codes mapped to blue, green and red; other codes give 0.
		 */
		public int getTypeColor()
		{
			int rgb = 0;
			switch (this.type)
			{
			case "1":
				rgb = res.getColor(R.color.blue);
				break;
			case "2":
				rgb = res.getColor(R.color.green);
				break;
			case "3":
				rgb = res.getColor(R.color.red);
				break;
			}
			return rgb;
		}
	}

	/**
	 * Scans all phone rows in the contacts provider and returns the CONTACT_ID of the first whose
	 * number, with hyphens removed, equals aTelNo exactly. -1 means no match and makes the caller
	 * open the insert screen.
	 */
	private long getContactId(String aTelNo)
	{
		final String[] columns = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor cursor = mActivity.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null, null);
		cursor.moveToFirst();
		long nReturn = -1;
		if (cursor.getCount() > 0)
		{
			do
			{
				if (cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
						.replace("-", "").equals(aTelNo))
				{
					nReturn = cursor.getLong(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					break;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return nReturn;
	}

	/**
	 * Binds RowDialItem rows to row_call_log views and wires three actions: tapping the data area
	 * edits or adds a contact, a long press offers deletion, and the call button dials.
	 */
	private class CallLogListAdapter extends ArrayAdapter<RowDialItem>
	{
		private LayoutInflater inflater;
		private int resid;

		private LinearLayout buttonRowData;
		private TextView textDialName;
		private TextView textDialNo;
		private TextView textDialType;
		private TextView textDialDate;
		private LinearLayout buttonDial;

		public CallLogListAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.resid = textViewResourceId;
		}

		/**
		 * Reuses convertView when given. Listeners are set again on each bind and read the item
		 * back from the view tag, so a recycled view acts on the row it now shows.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = this.inflater.inflate(this.resid, parent, false);
			}

			buttonRowData = (LinearLayout) convertView.findViewById(R.id.ButtonCallLogRowData);
			textDialName = (TextView) convertView.findViewById(R.id.TextViewCallLogRowDialName);
			textDialNo = (TextView) convertView.findViewById(R.id.TextViewCallLogRowDialNo);
			textDialType = (TextView) convertView.findViewById(R.id.TextViewCallLogRowType);
			textDialDate = (TextView) convertView.findViewById(R.id.TextViewCallLogRowDate);
			buttonDial = (LinearLayout) convertView.findViewById(R.id.ButtonCallLogRowCall);

			final RowDialItem rowItem = getItem(position);

			// 詳細は電話番号が登録されたもののみ機能する
			buttonRowData.setEnabled((rowItem.getTelno().isEmpty() ? false : true));
			buttonRowData.setTag(rowItem);
			buttonRowData.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					RowDialItem rowItem = (RowDialItem) v.getTag();

					// 電話番号を取得しハイフンを除去
					String formatedTelNo = rowItem.getTelno().replace("-", "");
                    // 電話番号のプレフィックス(多くの場合は国コード)を取り除く
                    formatedTelNo = callManager.delPrefixToNumber(formatedTelNo);

					// A negative id is getContactId's no-match result.
					long id = getContactId(formatedTelNo);
					if (id < 0)
					{
						// 連絡先に存在しない電話番号の場合は新規登録
						Intent i = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
						i.putExtra(ContactsContract.Intents.Insert.PHONE, formatedTelNo);
						startActivity(i);
					}
					else
					{
						// 既に登録済みの場合はその人を編集
						Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
						Intent i = new Intent(Intent.ACTION_EDIT, uri);
						startActivity(i);
					}
				}
			});
			// A long press opens a menu from R.array.history_contextmenu; picking its first entry
			// asks for confirmation before deleting.
			buttonRowData.setOnLongClickListener(new OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					FragmentManager fragmentManager = mActivity.getFragmentManager();
					final RowDialItem rowItem = (RowDialItem) v.getTag();
					final String[] item = mActivity.getResources().getStringArray(R.array.history_contextmenu);

					ListDialogFragment dialog = new ListDialogFragment().newInstance(DIALOG_LIST_HISTORY_DELETE,
							rowItem.getPrintedName(), item);
					dialog
							.setListlistener(new ListDialogFragment.ListListener()
							{
								public void onDialogListClick(DialogInterface dialog, int which, int id)
								{
									if (id == DIALOG_LIST_HISTORY_DELETE)
									{
										if (which == 0)
										{
											FragmentManager fragmentManager = mActivity.getFragmentManager();
											AlertDialogFragment alertDialog = new AlertDialogFragment()
													.newInstance(
															DIALOG_ALERT_HISTORY_DELETE,
															getString(R.string.dialog_msg_history_delete));
											alertDialog
													.setOkcancellistener(new AlertDialogFragment.OkCancelListener()
													{
														public void onDialogPositiveClick(int requestCode)
														{
															if (requestCode == DIALOG_ALERT_HISTORY_DELETE)
															{
																// Deletion matches the entry's DATE in milliseconds,
																// so every call log row with that exact timestamp is
																// removed; the list is then rebuilt.
																long nMsec = rowItem.getDate().getTime();
																mActivity
																		.getContentResolver()
																		.delete(CallLog.Calls.CONTENT_URI,
																				CallLog.Calls.DATE + " = ?",
																				new String[] { String.valueOf(nMsec) });
																showCallLogList();
															}
														}

														public void onDialogNegativeClick(int requestCode)
														{
														}
													});
											alertDialog.show(fragmentManager, null);
										}
									}
								}
							});

					dialog.show(fragmentManager, null);
					// Returning true consumes the long press, so no normal click follows it.
					return true;
				}
			});

			// Rows with an empty number, such as withheld calls, get a disabled call button with
			// its own background.
			if (rowItem.getTelno().isEmpty())
			{
				// 電話番号が無い場合は発信不可
				buttonDial.setEnabled(false);
				buttonDial.setBackgroundResource(R.drawable.button_history_call_not_enable);
			}
			else
			{
				buttonDial.setEnabled(true);
				buttonDial.setBackgroundResource(R.drawable.button_history_call);
			}
            buttonDial.setTag(rowItem);
			buttonDial.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					RowDialItem rowItem = (RowDialItem) v.getTag();
					FragmentManager fragmentManager = mActivity.getFragmentManager();
					DialogFragment dialog;
					final String[] item = mActivity.getResources().getStringArray(R.array.call_type);

					// プレフィックスを除いた電話番号
					mTelNo = callManager.delPrefixToNumber(rowItem.getTelno());

					// Numbers that is184or186 flags are refused with an OK dialog, and no call is
					// made.
					if (callManager.is184or186(mTelNo))
					{
						// 184か186で始まる
						dialog = new OKDialogFragment().newInstance(0, getString(R.string.msg_err_cant_184or186));
						dialog.show(fragmentManager, null);
						return;
					}

					// canPrefix decides between the three-way list dialog and a plain confirm
					// dialog.
					if (callManager.canPrefix(mTelNo))
					{
						// プレフィックスを付加可能な番号
						if (rowItem.getTelno().equals(rowItem.getPrintedName()) == true)
						{
							// 電話番号と表示名が一致は書式付きの電話番号を表示
                            dialog = new ListDialogFragment().newInstance(DIALOG_LIST_CALL,
                                    callManager.getDialFormat(callManager.delPrefixToNumber(mTelNo)), item);
						}
						else
						{
							// 電話番号と表示名が不一致はあだ名付きの電話番号を表示
							dialog = new ListDialogFragment().newInstance(DIALOG_LIST_CALL, rowItem.getPrintedName()
							        + ":" + callManager.getDialFormat(mTelNo), item);
						}
						((ListDialogFragment) dialog)
								.setListlistener(new ListDialogFragment.ListListener()
								{
									public void onDialogListClick(DialogInterface dialog, int which, int id)
									{
										if (id == DIALOG_LIST_CALL)
										{
                                            // Takes the number and clears the field before
                                            // dialing. which follows the order of
                                            // R.array.call_type: 0 dials with the prefix added, 1
                                            // without it, 2 returns without calling.
                                            String aTelNo = mTelNo;
                                            mTelNo = "";

                                            switch (which)
											{
											case 0:
												// プレフィックスありの電話番号
                                                aTelNo = callManager.addPrefixToNumber(aTelNo);
												break;
											case 1:
                                                // プレフィックスなしの電話番号
                                                aTelNo = callManager.delPrefixToNumber(aTelNo);
												break;
											case 2:
                                                return;
											}
											// 指定された電話番号に発信
											callManager.call(aTelNo);
										}
									}
								});
						dialog.show(fragmentManager, null);
					}
					else
					{
						// プレフィックスを付加不可能な番号
						dialog = new AlertDialogFragment().newInstance(0,
								getString(R.string.dialog_msg_cant_prefix));
						((AlertDialogFragment) dialog)
								.setOkcancellistener(new AlertDialogFragment.OkCancelListener()
								{
									public void onDialogPositiveClick(int requestCode)
									{
										callManager.call(mTelNo);
									}

									public void onDialogNegativeClick(int requestCode)
									{
									}
								});
						dialog.show(fragmentManager, null);
					}
				}
			});

			// ---------------------------------------------------
			// 内容設定
			// ---------------------------------------------------
			// 表示名
			textDialName.setText(rowItem.getPrintedName());
			// 電話番号
			textDialNo.setText(rowItem.getTelno());
			// 種別
			textDialType.setText(rowItem.getTypeName());
			textDialType.setTextColor(rowItem.getTypeColor());
			// 日時
			textDialDate.setText(rowItem.getFormatDate());

			return (convertView);
		}
	}
}
