/*
 * Shows a non-cancelable message dialog with a single OK button and reports the press, tagged with
 * the caller's mode number, to an optional OkListener. newInstance stores the mode and message in
 * the arguments bundle, and onCreateDialog reads them back. With no listener set, OK only closes
 * the dialog.
 */
package jp.ne.jaldero.tccphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class OKDialogFragment extends DialogFragment {
	private AlertDialog.Builder builder;
	private int mode = 0;
	private String message;
	private OkListener oklistener = null;
	
	public interface OkListener {
		void onDialogOkClick(int dialogMode);
	}
	
	/**
	 * Called on a throwaway instance; it returns a different, freshly built fragment.
	 */
	public OKDialogFragment newInstance(int mode, String message) {
		OKDialogFragment frag = new OKDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("mode", mode);
		bundle.putString("message", message);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)	{
		mode = getArguments().getInt("mode");
		message = getArguments().getString("message");

		builder = new AlertDialog.Builder(getActivity());
		// The back key and outside taps cannot close it, so OK is the only way out.
		this.setCancelable(false);

		setOkDialog();
		return builder.create();
	}

	public void setOklistener(OkListener oklistener) {
		this.oklistener = oklistener;
	}

	private void setOkDialog(){
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton){
                	if (oklistener != null){
                		oklistener.onDialogOkClick(mode);
                	}
                	dialog.cancel();
                }
        });
}

}
