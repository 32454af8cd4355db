package com.zalsadex.paywastnews.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {
	
	private Dialog dialog = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Returns whatever setDialog supplied. A fragment that the system rebuilt after a restart
		// has none: it shows nothing and removes itself.
		if (dialog == null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
		return dialog;
	}
	
	public void setDialog(Dialog dialog)
	{
		this.dialog = dialog; 
	}
}
