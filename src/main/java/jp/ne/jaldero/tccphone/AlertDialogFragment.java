/*
 * Shows a message dialog with OK and Cancel buttons and passes the pressed button to a listener,
 * together with a mode number the caller chose. A caller builds the fragment through newInstance,
 * which stores the mode and message in the arguments bundle, then sets the listener and shows it.
 * onCreateDialog reads the bundle back and setOkCancelDialog wires both buttons.
 */
package jp.ne.jaldero.tccphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

// 2択ダイアログ
public class AlertDialogFragment extends DialogFragment {
	// コールバックインタフェース
	public interface OkCancelListener {
		public void onDialogPositiveClick(int mode);
		public void onDialogNegativeClick(int mode);
	}

	private int mode = 0;
	private String message;
	private AlertDialog.Builder builder;
	private OkCancelListener okcancellistener = null;

	/**
	 * An instance method that ignores its receiver's state and returns a fresh fragment, so
	 * callers first create a throwaway instance. The listener is not stored in the bundle and must
	 * be set on the returned object.
	 */
	public AlertDialogFragment newInstance(int mode, String message) {

		// 文字列と引数で渡された数値を引数にセットして返す
		// create fragment, store arguments and return it
		AlertDialogFragment ExtAlertFragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		args.putString("message", message);
		ExtAlertFragment.setArguments(args);
		return ExtAlertFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// 引数から呼び出しモードと表示メッセージを取得
		// retrieve from arguments
		mode = getArguments().getInt("mode");
		message = getArguments().getString("message");

		// ビルダーの生成
		builder = new AlertDialog.Builder(getActivity());

		// キャンセル無効
		setCancelable(false);

		// ダイアログの構築
		setOkCancelDialog();

		return builder.create();
	}

	// インターフェースのセット
	public void setOkcancellistener(OkCancelListener listener) {
		this.okcancellistener = listener;
	}

//-------------------------------------------------------------------------------------
// ダイアログの構築
//-------------------------------------------------------------------------------------
	private void setOkCancelDialog() {

		// Both button handlers read mode and okcancellistener when clicked, not when built, so a
		// listener set after creation is still used. A null listener just closes the dialog.
		builder.setMessage(message);

		// OKボタン
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// コールバックメソッドの呼び出し
				if (okcancellistener != null) okcancellistener.onDialogPositiveClick(mode);
				// ダイアログを閉じる
				dialog.cancel();
			}
		});

		// キャンセルボタン
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// コールバックメソッドの呼び出し
				if (okcancellistener != null) okcancellistener.onDialogNegativeClick(mode);
				// ダイアログを閉じる
				dialog.cancel();
			}
		});
	}
}
