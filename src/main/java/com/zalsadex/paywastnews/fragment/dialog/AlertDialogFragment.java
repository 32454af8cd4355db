package com.zalsadex.paywastnews.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {
	
	private Dialog dialog = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Returns whatever setDialog supplied, which is null if setDialog was never called.
		return dialog;
	}
	
	public void setDialog(Dialog dialog)
	{
		this.dialog = dialog; 
	}
}
