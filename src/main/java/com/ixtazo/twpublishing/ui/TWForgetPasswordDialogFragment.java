/*
 * Builds an alert dialog around a single e-mail field, prefilled with the stored login e-mail when
 * there is one. The send button trims the text and, if it is not empty, hands it to a
 * TWLoginHelper whose listener reports the outcome with toasts; cancel just closes the dialog.
 */
package com.ixtazo.twpublishing.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.view.TWToast;

/**
 * Asks for the e-mail address of the account and has the backend send the password to it
 * (TWLoginHelper.sendPassword).
 */
public class TWForgetPasswordDialogFragment extends DialogFragment {

	private final static String TAG = "TWForgetPasswordDialogFragment";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Declared final outside the builder so the send button's click listener can read its
		// text.
		final EditText emailField = new EditText(getActivity());
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailField.setHint(R.string.forget_password_hint);
		String storedEmail = TWLoginHelper.getEmail(getActivity());
		if (storedEmail != null) {
			emailField.setText(storedEmail);
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.forget_password_title)
				.setMessage(R.string.forget_password_message)
				.setView(emailField)
				.setPositiveButton(R.string.forget_password_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimming makes an entry of only spaces count as empty.
						sendPassword(emailField.getText().toString().trim());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	private void sendPassword(String email) {
		// The dialog closes on the click, so the result is shown with the application context.
		final Context context = getActivity().getApplicationContext();
		// An empty address shows the validation toast and sends no request.
		if (email.length() == 0) {
			new TWToast(context, R.string.login_email_validation_error).show();
			return;
		}
		TWLoginHelper loginHelper = new TWLoginHelper(context);
		loginHelper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
			@Override
			public void onLoginResult() {
				new TWToast(context, R.string.forget_password_sent).show();
			}

			@Override
			public void onApiException(TWApiException exception) {
				Log.e(TAG, "send password failed " + exception);
				// The backend's own message is preferred; the generic failure text covers a null
				// exception or message.
				if (exception != null && exception.getMessage() != null) {
					new TWToast(context, exception.getMessage()).show();
				} else {
					new TWToast(context, R.string.lost_password_fail).show();
				}
			}
		});
		// The listener is set before the request so the answer is always heard.
		loginHelper.sendPassword(email);
	}
}
