/*
 * Shows either a Media ID login form or the logged-in email with a logout button, choosing by
 * TWLoginHelper.isLoggedIn. updateViewForUser switches between the two layouts and runs after the
 * activity is created, after a logout and after a login result. A login starts from the confirm
 * button or the keyboard's Go action on the password field. It is validated, then sent to
 * TWLoginHelper.authenticate under a spinner; on success the host activity gets LOGIN_MEDIA_ID_OK
 * and finishes, on failure a toast shows the error. The forgot-password link opens a redirector
 * URL in a browser, or otherwise shows a dialog fragment.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import android.view.inputmethod.InputMethodManager;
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
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

/**
 * Fragment containing the design for logging in with Media ID.
 * It also allows the user to login/logout
 *
 */
public class TWMediaIDSubscriptionFragment extends Fragment {

    /**
     * These views are bound in onCreateView, so updateViewForUser and onAuthenticateClick need
     * onCreateView to have run first.
     */
    private TextView mediaIdTitle;
    private EditText txtEmail;
    private EditText txtPassword;
    private LinearLayout layoutLoggedIn;
    private LinearLayout layoutNotLoggedIn;
    private Button btnConfirm;

    public TWMediaIDSubscriptionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mediaid_subscription_layout, null);
        mediaIdTitle = (TextView) root.findViewById(R.id.mediaIdTitle);
        txtEmail = (EditText) root.findViewById(R.id.txtEmail);
        txtPassword = (EditText) root.findViewById(R.id.txtPassword);
        layoutLoggedIn = (LinearLayout) root.findViewById(R.id.layoutLoggedIn);
        layoutNotLoggedIn = (LinearLayout) root.findViewById(R.id.layoutNotLoggedIn);
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go on the password field behaves like the login button; false is still returned,
                // so the action is not reported as consumed.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onAuthenticateClick();
                }
                return false;
            }
        });
        btnConfirm = (Button) root.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeybord(v);
                // The same button logs in or out; its label comes from updateViewForUser, so the
                // check here must match what that method showed.
                if (TWLoginHelper.isLoggedIn(getActivity())) {
                    // Logout case
                    TWLoginHelper.logoutUser(getActivity());
                    new TWToast(getActivity(),
                            R.string.logged_out).show();
                    updateViewForUser();
                } else {
                    // Login case
                    onAuthenticateClick();
                }
            }
        });
        TextView txtForgetPassword = (TextView) root.findViewById(R.id.txtForgetPassword);


        // When forgot-password is not offered, the link is only hidden; the underline and click
        // listener below are still set on it.
        if (!TWAppManager.forgetPasswordAvailable(getActivity())) {
            txtForgetPassword.setVisibility(View.GONE);
        }
        // The underline span runs from 0 to the full length, covering the whole label.
        SpannableString content = new SpannableString(txtForgetPassword.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        txtForgetPassword.setText(content);
        txtForgetPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String passwordUrl = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.PASSWORD_FORGOTTEN_MEDIAID, null, getActivity());
                // A null or empty redirector URL falls back to the in-app forget-password dialog
                // instead of a browser.
                if (passwordUrl != null && passwordUrl.length() > 0) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(passwordUrl));
                    startActivity(i);
                } else {
                    if (getActivity() != null) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        TWForgetPasswordDialogFragment newFragment = new TWForgetPasswordDialogFragment();
                        newFragment.show(ft, "forgetpassword");
                    } else {
                        Log.e("SubscriptionFragment", "no activity");
                    }
                }
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because both the views from onCreateView and the activity needed by
        // TWLoginHelper exist at this point.
        updateViewForUser();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Updates various elements on the screen based on whether the user is logged in or not.
     */
    private void updateViewForUser() {
        // Skipped when detached, for example when a login result arrives after the fragment has
        // left its activity.
        if (getActivity() != null) {
            boolean validUser = TWLoginHelper.isLoggedIn(getActivity());
            if (validUser) {
                // Display user info
                mediaIdTitle.setVisibility(View.GONE);
                btnConfirm.setText(getActivity().getString(R.string.subscription_logout));
                layoutLoggedIn.setVisibility(View.VISIBLE);
                layoutNotLoggedIn.setVisibility(View.GONE);
                TextView txtLoggedIn = (TextView) layoutLoggedIn.findViewById(R.id.txtLoggedInUsername);
                txtLoggedIn.setText(TWLoginHelper.getEmail(getActivity()));
            } else {
                // Display user login
                mediaIdTitle.setVisibility(View.VISIBLE);
                if (getActivity() != null) {
                    btnConfirm.setText("Meld aan met Media ID");
                }
                layoutLoggedIn.setVisibility(View.GONE);
                layoutNotLoggedIn.setVisibility(View.VISIBLE);
                // After a logout the login form comes back empty rather than keeping the old
                // credentials.
                txtEmail.setText("");
                txtPassword.setText("");
            }
        }

    }

    /**
     * Checks for the validity of the email address in input field
     *
     * @param target
     * @return validity email
     */
    public final static boolean isValidEmail(CharSequence target) {
        // Null is rejected here; an empty sequence fails the pattern and is rejected too.
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Handles the click on login button, display a progress dialog and
     * launches the authentication process via TWLoginHelper
     */
    public void onAuthenticateClick() {
        // E-mail validation
        if (txtEmail.getText().length() == 0 || TWAppManager.isSubscriptionValidateEmail(getActivity()) && (!isValidEmail(txtEmail.getText()))) {
            // && binds tighter than ||, so an empty email always gets this error, while the format
            // check applies only when isSubscriptionValidateEmail is true; for example "abc"
            // passes with that setting off.
            txtEmail.setError(getString(R.string.login_email_validation_error));
        }
        // password validation
        else if (txtPassword.getText().length() == 0) {
            // Only emptiness is checked, and because of else-if only one field shows an error at a
            // time.
            txtPassword.setError(getString(R.string.login_password_validation_error));
        } else {
            // start loading spinner
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.loading));
            // Back cannot dismiss the spinner; it is closed only in the listener callbacks below.
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Do the call to webservice
            TWLoginHelper loginManager = new TWLoginHelper(getActivity());
            // The listener is registered before authenticate is called, since the login result is
            // delivered only through it.
            loginManager.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {

                @Override
                public void onLoginResult() {
                    // The view refresh has its own activity check; the dismiss, toast, result code
                    // and finish below happen only while the fragment is attached.
                    updateViewForUser();
                    if (getActivity() != null) {
                        // stop loading spinner
                        progressDialog.dismiss();

                        // Display toast to show the result
                        new TWToast(getActivity(),
                                R.string.login_ok).show();
                        // Lets an activity that started the host activity for a result see that
                        // the login succeeded.
                        getActivity().setResult(TWMediaIDSubscriptionActivity.LOGIN_MEDIA_ID_OK);
                        getActivity().finish();
                    }
                }

                @Override
                public void onApiException(TWApiException exception) {
                    // With a null exception or a detached fragment nothing runs here, so the
                    // spinner and toast are skipped.
                    if (exception != null && getActivity() != null) {
                        // stop loading spinner
                        progressDialog.dismiss();
                        // When TWUtils maps no message for the exception, the generic login_failed
                        // text is shown instead.
                        String errorMessage = TWUtils.getErrorMessageForException(exception, getActivity());
                        if (errorMessage == null) {
                            errorMessage = getResources().getString(R.string.login_failed);
                        }
                        new TWToast(getActivity(), errorMessage).show();
                    }
                }
            });

            String loginProvider = "MEDIAID";

            // The email and password are sent as typed, with the provider fixed to the MEDIAID
            // value above.
            loginManager.authenticate(txtEmail.getText().toString(), txtPassword.getText().toString(), loginProvider, true);

        }
    }

    /**
     * Removes keyboard
     */
    private void hideKeybord(View view) {
        // The keyboard is closed through the clicked view's window token before the login or
        // logout runs.
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
