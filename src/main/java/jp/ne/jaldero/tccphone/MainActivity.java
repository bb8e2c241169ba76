/*
 * Hosts a two-page swipe pager (dial pad and call history) kept in step with a tab bar, checks
 * runtime permissions on every resume, and builds home-screen shortcuts for a contact's phone
 * number. Choosing a tab moves the pager, and swiping a page moves the tab, so each control drives
 * the other. Shortcut creation runs as a chain: the contact picker returns a contact URI,
 * getTelNoList fills TelNoList and mDialName, selectTelNoFromTelNoListShortcut sets scFlag and
 * either takes the single number or opens a dialog, and shortcutCreate reads mDialNo and
 * mDialName. These fields are shared across callbacks, so the list dialog's answer is read against
 * the TelNoList filled before the dialog opened.
 */
package jp.ne.jaldero.tccphone;

import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements AlertDialogFragment.OkCancelListener,
		ListDialogFragment.ListListener, OKDialogFragment.OkListener
{
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	private TabHost mTabhost;

	private PermissionManager permissionManager;

	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult to recognise
	 * the contact picker's answer.
	 */
	private static final int PICK_CONTACT_SHORTCUT = 2;

	/**
	 * Values of scFlag for the branch selectTelNoFromTelNoListShortcut took: no number, exactly
	 * one (shortcut built at once), or several (shortcut built later from the list dialog's
	 * callback).
	 */
	private static final int SHORTCUT_TELNO_NONE = -1;
	private static final int SHORTCUT_TELNO_SINGULAR = 5;
	private static final int SHORTCUT_TELNO_MULTIPLE = 4;

	/**
	 * Mode IDs handed to the dialog fragments and passed back in their callbacks, so each callback
	 * knows which dialog answered.
	 */
	private static final int DIALOG_ALERT_DIAL_HISTORY_DELETE = 1;

	private static final int DIALOG_LIST_TELNO = 31;

	private static final int DIALOG_OK_NO_TELNO = 11;

	/**
	 * Set by selectTelNoFromTelNoListShortcut and read by onActivityResult and onDialogListClick,
	 * so only the path that matches the number count builds a shortcut.
	 */
	private int scFlag;
	/**
	 * Name and number of the contact being turned into a shortcut; shortcutCreate uses the name as
	 * label and, on O and later, the number as the shortcut ID.
	 */
	private String mDialName = "";
	private String mDialNo = "";
	/**
	 * Numbers of the picked contact in the order the phone query returned them; the list dialog
	 * shows them in the same order, so a clicked index maps straight back into this array.
	 */
	private String TelNoList[] = {};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		permissionManager = new PermissionManager(this);

		// Viewの表示
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.ViewPagerPhone);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// TABの表示
		mTabhost = (TabHost) findViewById(android.R.id.tabhost);
		mTabhost.setup();

		// TABアイコン間の縦線を非表示にする。
		mTabhost.getTabWidget().setDividerDrawable(null);

		// TAB位置の設定
		mTabhost.setCurrentTab(0);

		// TABに表示するアイコン・Viewを定義
		Integer[] addImageId = {
				R.mipmap.ic_dial,
				R.mipmap.ic_dial_history };

		// One tab per pager page; the tab ID is the page index as text ("0", "1"), which
		// onTabChanged parses back into a page number. addImageId needs at least getCount()
		// entries.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			// TABを追加
			mTabhost.addTab(mTabhost.newTabSpec(String.valueOf(i))
					.setIndicator(new TabView(this, mSectionsPagerAdapter.getPageTitle(i).toString(), addImageId[i]))
					.setContent(android.R.id.tabcontent));
		}

		// イベントが発生したタブのページを表示させる。
		mTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				mViewPager.setCurrentItem(Integer.valueOf(tabId));
			}
		});

		// SwipeページャにOnPageChangeListenerを登録
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				super.onPageSelected(position);

				// Setting the tab here fires onTabChanged, which asks the pager for the page it
				// already shows, so the two listeners do not loop.
				mTabhost.setCurrentTab(position);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runtime Permession チェック
		if (permissionManager.isGrantAllPermission()) {
			setAppliTitle();
		} else {
			// requestPermissions sends the list that isGrantAllPermission has just built, so the
			// check must come first.
			permissionManager.requestPermissions();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		String msg;
		// Results for other request codes are ignored. On the first denied permission the activity
		// closes and opens this app's settings screen, and the loop stops there.
		if (PermissionManager.isMyPermission(requestCode)) {
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					msg = getString(R.string.msg_info_allow_permission);
					// 許可を促す情報 Toast を表示
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					// アプリの設定画面を開くためのIntent
					finish();
					Intent intent = new Intent();
					intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					Uri uri = Uri.parse("package:jp.ne.jaldero.tccphone");
					intent.setData(uri);
					startActivity(intent);
					return;
				}
			}
			// An interrupted request comes back with empty arrays; onResume asks again.
			if (grantResults.length > 0) setAppliTitle();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key closes the whole task where supported and counts as handled; every other
		// key goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// アプリケーション終了処理
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAndRemoveTask();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// The history delete item is visible only while the call history tab (index 1) is current.
		menu.findItem(R.id.menu_dialhistory_delete).setVisible(mTabhost.getCurrentTab() == 1);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		FragmentManager fragmentManager;
		AlertDialogFragment alertDialogFragment;
		switch (item.getItemId())
		{
			case R.id.menu_dialhistory_delete:
				fragmentManager = getFragmentManager();
				// Only the confirmation is shown here; the deletion itself runs in
				// onDialogPositiveClick when this mode comes back.
				alertDialogFragment = new AlertDialogFragment().newInstance(DIALOG_ALERT_DIAL_HISTORY_DELETE,
						getString(R.string.dialog_msg_delete_dial_history));
				alertDialogFragment.setOkcancellistener(this);
				alertDialogFragment.show(fragmentManager, null);
				break;
			case R.id.menu_shortcut_create:
				startContactsAppliPickShortcut();
				break;
			case R.id.menu_addressbook_edit:
			{
				final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				startActivity(intent);
				break;
			}
			case R.id.menu_privacy_policy:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy_policy))));
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDialogPositiveClick(int dialogMode)
	{
		switch (dialogMode) {
			case DIALOG_ALERT_DIAL_HISTORY_DELETE:
				// With a null selection, every row of the call log is deleted.
				getContentResolver().delete(CallLog.Calls.CONTENT_URI,
						null,
						null);
				// 発信履歴を表示しているタブの再読み込み実行
				DialHistoryFragment dialHistoryFragment = (DialHistoryFragment) mSectionsPagerAdapter.findFragmentByPosition(mViewPager, 1);
				dialHistoryFragment.onResume();
				break;
		}
	}

	@Override
	public void onDialogNegativeClick(int dialogMode)
	{
		// 何もしない。
	}

	/**
	 * Supplies the pager's two pages: index 1 is the call history and index 0 (or any other index)
	 * is the dial pad. The titles come from string resources and become the tab labels.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		public SectionsPagerAdapter(android.support.v4.app.FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment;
			switch (position) {
				case 1:
					fragment = new DialHistoryFragment();
					break;
				case 0:
				default:
					fragment = new DialFragment();
					break;
			}
			return fragment;
		}

		@Override
		public int getCount()
		{
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			String fragmentTitle;
			switch (position) {
				case 0:
					fragmentTitle = getString(R.string.dial);
					break;
				case 1:
					fragmentTitle = getString(R.string.call_history);
					break;
				default:
					fragmentTitle = "";
					break;
			}
			return fragmentTitle;
		}

		// 特定のfragmentを操作するメソッド
		public Fragment findFragmentByPosition(ViewPager viewPager, int position)
		{
			// FragmentPagerAdapter.instantiateItem returns the fragment already held for this
			// position when one exists, so the caller gets the live page rather than a new copy.
			return (Fragment) instantiateItem(viewPager, position);
		}
	}

	/**
	 * Shows the device's own number, formatted by CallManager.getDialFormat, as the window title;
	 * when the phone reports no number (null or empty), the app name is shown instead.
	 */
	private void setAppliTitle()
	{
		CallManager callManager = new CallManager(this);

		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String tel_no = manager.getLine1Number();

		// 電話番号フォーマット
		if (tel_no != null && !tel_no.isEmpty()) {
			tel_no = callManager.getDialFormat(tel_no);
		} else {
			tel_no = getString(R.string.app_name);
		}
		setTitle(tel_no);
	}

	/**
	 * 電話帳からのショートカット作成を開始する
	 */
	public void startContactsAppliPickShortcut()
	{
		Intent contactPickerIntent;
		contactPickerIntent  =
				new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// The picked contact's URI comes back in onActivityResult under PICK_CONTACT_SHORTCUT.
		startActivityForResult(contactPickerIntent, PICK_CONTACT_SHORTCUT);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);

		// Cancelled picks are ignored. Only the single-number case builds a shortcut here: with
		// several numbers the list dialog's callback builds it, and with none the error dialog
		// ends the flow. The toast is shown only on the pre-O broadcast path.
		if (reqCode == PICK_CONTACT_SHORTCUT && resultCode == RESULT_OK) {
			getTelNoList(data.getData());
			selectTelNoFromTelNoListShortcut();
			if (scFlag == SHORTCUT_TELNO_SINGULAR) {
				shortcutCreate();
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					Toast.makeText(this, R.string.msg_shortcut_create, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reads the picked contact's ID and display name, then queries every phone row with that
	 * CONTACT_ID and copies their numbers into TelNoList, sized to the row count.
	 */
	private void getTelNoList(Uri uri)
	{
		ContentResolver cResolver = getContentResolver();
		Cursor cursor = cResolver.query(uri, null, null, null, null);

		if (cursor.moveToFirst()) {
			// The _ID is read as text and parsed to an int, which is then written into the
			// selection string, e.g. "contact_id = 42".
			int contactId = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
			mDialName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));  // 名前を取得する

			Cursor phones = cResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);

			// Reset before the numbers are read, so a contact without phone rows leaves length 0
			// rather than the previous contact's list.
			TelNoList = new String[0];
			if (phones.moveToFirst()) {
				TelNoList = new String[phones.getCount()];
				int i = 0;
				do {
					// 電話番号を取得する
					TelNoList[i] = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					i++;
				} while(phones.moveToNext());
			}
			phones.close();
		}
		cursor.close();
	}

	/**
	 * Branches on how many numbers were found. With none, it clears the shortcut fields and shows
	 * an OK error dialog. With one, that number becomes mDialNo. With several, they are offered in
	 * a list dialog whose choice arrives in onDialogListClick. scFlag records which branch was
	 * taken.
	 */
	private void selectTelNoFromTelNoListShortcut()
	{
		if(TelNoList.length <= 0) {
			mDialNo = "";
			mDialName = "";
			TelNoList = new String[0];
			FragmentManager fragmentManager = getFragmentManager();
			OKDialogFragment oKDialogFragment = new OKDialogFragment().newInstance(
					DIALOG_OK_NO_TELNO, getString(R.string.msg_err_no_telno));
			oKDialogFragment.setOklistener(this);
			oKDialogFragment.show(fragmentManager, null);
			scFlag = SHORTCUT_TELNO_NONE;
		} else if (TelNoList.length == 1) {
			mDialNo = TelNoList[0];
			scFlag = SHORTCUT_TELNO_SINGULAR;
		} else {
			// Copied through a list only to produce the String[] the dialog takes; the order is
			// kept so that the clicked index still matches TelNoList.
			List<String> itemsList = new ArrayList<>();
			for (String s : TelNoList) {
				itemsList.add(s);
			}

			// Set before the dialog appears, so onDialogListClick finds MULTIPLE when the user
			// picks a number.
			scFlag = SHORTCUT_TELNO_MULTIPLE;
			FragmentManager fragmentManager = getFragmentManager();
			ListDialogFragment listDialogFragment = new ListDialogFragment().newInstance(
					DIALOG_LIST_TELNO, getString(R.string.msg_call_select_telno), (itemsList.toArray(new String[0])));
			listDialogFragment.setListlistener(this);
			listDialogFragment.show(fragmentManager, null);
		}
	}

	/**
	 * Builds a launch intent for this activity that carries the chosen number as the DIAL_NO
	 * extra. On O and later it asks ShortcutManager to pin a shortcut labelled with the contact
	 * name; below O it broadcasts the launcher's install-shortcut intent. mDialNo and mDialName
	 * must already be set by the selection flow.
	 */
	public void shortcutCreate()
	{
		// ショートカットアイコンがタップされた時に起動させるIntent
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(this, MainActivity.class.getName());
		shortcutIntent.putExtra("DIAL_NO",mDialNo);
		// With NEW_TASK and CLEAR_TOP, a tap from the home screen starts this activity or brings
		// it forward, removing any activities above it.
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final Icon icon = Icon.createWithResource(getApplicationContext(), R.drawable.ic_shortcut);
			// The number serves as the shortcut ID, so pinning the same number again reuses that
			// ID.
			ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, mDialNo)
					.setShortLabel(mDialName)
					.setLongLabel(mDialName)
					.setIcon(icon)
					.setIntent(shortcutIntent)
					.build();
			ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
			shortcutManager.requestPinShortcut(shortcutInfo, null);
		} else {
			// ショートカットアイコンの情報を求める
			Intent.ShortcutIconResource siRes;
			siRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_shortcut);

			// ショートカット作成を依頼するintentを作成
			Intent rvIntent = new Intent();
			rvIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mDialName);
			rvIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			rvIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, siRes);
			rvIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

			// ランチャーへブロードキャストで送信
			sendBroadcast(rvIntent);
		}
	}

	/**
	 * Tab indicator inflated from the tab_widget layout, holding a title text and an icon inside a
	 * FrameLayout.
	 */
	public class TabView extends FrameLayout {
		/**
		 * Field initializers run right after super(context), so the inflater is ready when the
		 * three-argument constructor's body inflates the layout.
		 */
		LayoutInflater inflater = (LayoutInflater) MainActivity.this.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public TabView(Context context)	{
			super(context);
		}

		public TabView(Context context, String title, int drawableId) {
			this(context);

			View v = inflater.inflate(R.layout.tab_widget, null);
			TextView titleTv = (TextView)v.findViewById(R.id.TextViewTabWidget);
			ImageView icon = (ImageView)v.findViewById(R.id.ImageViewTabWidget);

			titleTv.setText(title);
			icon.setImageResource(drawableId);

			addView(v);
		}
	}

	@Override
	public void onDialogListClick(DialogInterface dialog, int which, int dialogMode)
	{
		// which indexes TelNoList because the dialog lists the same numbers in the same order; the
		// scFlag check ignores the click unless the flow is in the several-numbers case.
		if (dialogMode == DIALOG_LIST_TELNO) {
			if(scFlag == SHORTCUT_TELNO_MULTIPLE) {
				mDialNo = TelNoList[which];
				shortcutCreate();
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					Toast.makeText(this, R.string.msg_shortcut_create, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onDialogOkClick(int dialogMode)
	{
		// 何もしない。
	}
}
