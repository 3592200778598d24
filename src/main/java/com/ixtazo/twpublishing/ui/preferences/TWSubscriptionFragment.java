/*
 * Lets the user log in with email and password, or log out when a session already exists, using
 * one confirm button for both. onCreateView inflates the layout, picks the description from the
 * "aboType" argument and wires the keyboard Go action, the confirm button and the forgot-password
 * link. onActivityCreated and every login or logout outcome call updateViewForUser, which switches
 * between the logged-in and logged-out layouts from TWLoginHelper's state. onAuthenticateClick
 * validates the fields, then starts an asynchronous TWLoginHelper login whose listener refreshes
 * the view and shows a toast.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.RedirectorManager;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.ui.TWForgetPasswordDialogFragment;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

/**
 * Implementation of the subscription fragment :
 * - The user has to enter the email
 * - The user has to enter the password
 * - The user has to confirm by clicking on the confirm button
 */
public class TWSubscriptionFragment extends Fragment {

	/**
	 * These views are assigned in onCreateView; updateViewForUser and onAuthenticateClick
	 * dereference them, so they must only run after the view has been created.
	 */
	private EditText txtEmail;
	private EditText txtPassword;
	private LinearLayout layoutNotLoggedIn;
	private LinearLayout layoutLoggedIn;
	private Button btnConfirm;
	/**
	 * Inflate the view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.subscription_layout, null);
        // Matching ignores case, so "Paper" and "PAPER" both select the paper text; a missing or
        // unrecognised value leaves the layout's own text.
        if (getArguments() != null && getArguments().getString("aboType")!=null){
            if (getArguments().getString("aboType").equalsIgnoreCase("paper")){
                ((TextView)v.findViewById(R.id.txtDescriptionAbo)).setText(getString(R.string.subscription_paper));
            } else if (getArguments().getString("aboType").equalsIgnoreCase("digital")){
                ((TextView)v.findViewById(R.id.txtDescriptionAbo)).setText(getString(R.string.subscription_digital));
            } else if (getArguments().getString("aboType").equalsIgnoreCase("all")){
                ((TextView)v.findViewById(R.id.txtDescriptionAbo)).setText(getString(R.string.subscription_alltypes));

            }
        }
		
		// Text fields
		txtEmail = (EditText)v.findViewById(R.id.txtEmail);
		txtPassword = (EditText)v.findViewById(R.id.txtPassword);
		layoutLoggedIn = (LinearLayout)v.findViewById(R.id.layoutLoggedIn);
		layoutNotLoggedIn = (LinearLayout)v.findViewById(R.id.layoutNotLoggedIn);
		
		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			/**
			 * Click on the enter button on the keyboard
			 */
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Go action submits; returning false leaves the event unconsumed, so the
				// keyboard's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_GO) {
						onAuthenticateClick();
			    }
			    return false;
			}
		});
					
		btnConfirm = (Button)v.findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's meaning follows the stored login state, not its label: logged in
				// means log out, otherwise attempt a login.
				if (TWLoginHelper.isLoggedIn(getActivity()))
				{
					// Log out
					TWLoginHelper.logoutUser(getActivity());					
					new TWToast(getActivity(), R.string.logged_out).show();
					// Refreshing switches back to the login form and empties both fields.
					updateViewForUser();
				}
				else
				{
					// Log in
					onAuthenticateClick();	
				}
			}
		});
		
		// Add the listener to the forgot password text
		TextView txtForgetPassword = (TextView)v.findViewById(R.id.txtForgetPassword);
		
		// Whether the link is offered depends on app configuration; when hidden it cannot be
		// clicked even though the listener below is still attached.
		if (!TWAppManager.forgetPasswordAvailable(getActivity()))
		{
			txtForgetPassword.setVisibility(View.GONE);
		}
		
		SpannableString content = new SpannableString(txtForgetPassword.getText().toString());
		// The underline spans from index 0 to the text length, so a 20-character label gets span 0
		// to 20 and the whole label is underlined.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		txtForgetPassword.setText(content);
		
		txtForgetPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				final String url = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.PASSWORD_FORGOTTEN, null, getActivity());
				
				// A non-empty redirector URL opens in the in-app web view; a null or empty URL
				// falls back to the dialog.
				if (url != null && url.length() > 0)
				{
					// User has a url to visit
					Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
		            intent.putExtra(TWWebviewActivity.WEB_URL, url);
		            startActivity(intent);
				}
				else
				{
					// Classic flow = show a dialog
					if (getActivity() != null) {
						FragmentTransaction fTransaction = getActivity().getSupportFragmentManager().beginTransaction();
						final TWForgetPasswordDialogFragment fragForgetPassword = new TWForgetPasswordDialogFragment();
						fragForgetPassword.show(fTransaction, "forgetpassword");
					}
					else {
						Log.e("SubscriptionFragment", "no activity");
					}
				}
			}
		});
		
		return v;		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateViewForUser();
	}
	/**
	 * Updates the view, depending on the current user log in/log out state.
	 */
	private void updateViewForUser()
	{
        // Also called from the asynchronous login callback, which may arrive after the fragment
        // has left its activity; the whole update is skipped then.
        if (getActivity()!=null) {
            boolean validUser = TWLoginHelper.isLoggedIn(getActivity());
            if (validUser) {
                btnConfirm.setText(getActivity().getString(R.string.subscription_logout));
                layoutLoggedIn.setVisibility(View.VISIBLE);
                layoutNotLoggedIn.setVisibility(View.GONE);
                TextView txtLoggedIn = (TextView) layoutLoggedIn.findViewById(R.id.txtLoggedInUsername);
                // Shows the email stored for the logged-in session.
                txtLoggedIn.setText(TWLoginHelper.getEmail(getActivity()));
            } else {

                if (getActivity()!=null)
                    btnConfirm.setText(getActivity().getString(R.string.subscription_confirm));
                layoutLoggedIn.setVisibility(View.GONE);
                layoutNotLoggedIn.setVisibility(View.VISIBLE);

                // Both fields are emptied whenever the logged-out state is shown, so credentials
                // typed before a logout do not remain.
                txtEmail.setText("");
                txtPassword.setText("");
            }
        }
	}

	/**
	 * Boolean checking if the email is valid
	 * @param target : an email
	 * @return true if the mail has to right format
	 */
	public final static boolean isValidEmail(CharSequence target) {
		return (target == null)? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	/**
	 * Click on the authentication button
	 */
    public void onAuthenticateClick() {

        // Verify the data
        if (	txtEmail.getText().length() == 0 ||
                (TWAppManager.isSubscriptionValidateEmail(getActivity()) && !isValidEmail(txtEmail.getText())))
        {
            txtEmail.setError(getString(R.string.login_email_validation_error));
        }
        else if (txtPassword.getText().length() == 0)
        {
            txtPassword.setError(getString(R.string.login_password_validation_error));
        }
        else
        {
            // A new helper is created for each attempt, and its listener is registered before
            // authenticate is called so the result callbacks reach it.
            final TWLoginHelper loginManager = new TWLoginHelper(getActivity());
            loginManager.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
                @Override
                public void onLoginResult() {
                    // On success the view moves to the logged-in layout, then push registration
                    // and the toast run only while an activity is still attached.
                    updateViewForUser();
                    if (getActivity() != null) {
                        TWUtils.registerForPushNotifications(getActivity());
                        new TWToast(getActivity(), R.string.login_ok).show();
                    }
                }

                @Override
                public void onApiException(final TWApiException exception) {
                    // With a null exception or no attached activity nothing is shown; otherwise a
                    // message mapped from the exception is used, or the generic login-failed text
                    // when none is mapped.
                    if (exception != null && getActivity() != null) {
                        String errorString = TWUtils.getErrorMessageForException(exception, getActivity());
                        if (errorString == null) {
                            errorString  = getResources().getString(R.string.login_failed);
                        }
                        new TWToast(getActivity(), errorString).show();
                    }
                }
            });
            // The provider comes from TWLoginHelper and is passed with the trimmed-nothing raw
            // field values.
            String primaryAuthenticationProvider = TWLoginHelper.getPrimaryAuthenticationProvider(getActivity());
            loginManager.authenticate(txtEmail.getText().toString(), txtPassword.getText().toString(), primaryAuthenticationProvider, true);
        }
    }

    @Override
	public void onResume() {
		super.onResume();
	}

}
