/*
 * Shows a titled list of choices as a dialog and reports the picked index, with the caller's
 * request id, to a ListListener. The caller builds it with newInstance, which packs id, title and
 * items into the arguments Bundle, then sets the listener and shows it. onCreateDialog reads the
 * Bundle back, and setListDialog builds the AlertDialog from it.
 */
package jp.ne.jaldero.tccphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ListDialogFragment extends DialogFragment
{
	public interface ListListener
	{
		void onDialogListClick(DialogInterface dialog, int which, int id);
	}

	/**
	 * Held only in this field, not in the arguments; while null, a pick just closes the dialog.
	 */
	private ListListener listlistener = null;
	private AlertDialog.Builder builder;
	private String message = null;
	private String[] items = null;
	private int id = 0;

	/**
	 * Called on any instance, it returns a fresh one whose arguments carry id, title and items.
	 */
	public ListDialogFragment newInstance(int id, String message, String[] items)
	{
		ListDialogFragment dialog = new ListDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		bundle.putString("message", message);
		bundle.putStringArray("items", items);
		dialog.setArguments(bundle);
		return dialog;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		id = getArguments().getInt("id");
		message = getArguments().getString("message");
		items = getArguments().getStringArray("items");

		builder = new AlertDialog.Builder(getActivity());
		setListDialog();

		return builder.create();
	}

	public void setListlistener(ListListener listlistener)
	{
		this.listlistener = listlistener;
	}

	private void setListDialog()
	{
		builder.setTitle(message);
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (listlistener != null)
				{
					listlistener.onDialogListClick(dialog, which, id);
				}
				// Closes the dialog after the listener has run, whichever item was picked.
				dialog.cancel();
			}
		});
	}

}
