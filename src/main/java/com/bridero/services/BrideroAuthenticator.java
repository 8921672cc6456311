/*
 * Account authenticator that limits the app to one account of type "com.bridero.services".
 * addAccount asks AccountManager for existing accounts of that type. If any exist, it posts a
 * toast through the handler and returns an error bundle. Otherwise it returns an intent for
 * Auth_Activity that carries the AccountManager response, so the activity can report the result
 * back. The other operations return null, report no features, or allow removal.
 */
package com.bridero.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

/**
 * Account authenticator that lets the system add a new account through the login screen.
 */
final class BrideroAuthenticator extends AbstractAccountAuthenticator {
    /**
     * handler to post toasts
     */
    private final Handler handler = new Handler();
    /**
     * application context
     */
    private final Context context;

    /**
     * Constructor
     *
     * @param context application context
     */
    public BrideroAuthenticator(Context context) {
        // The base authenticator needs the context; the same context is kept for toasts, the
        // intent and AccountManager.
        super(context);
        this.context = context;
    }

    /**
     * adds an account through the login screen, refuses when an account already exists
     */
    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Bundle reply = new Bundle();
        Log.d("Bridero_auth", " addAccount");

        //if we cannot add
        if (accountExists()) {
            // The toast is posted through the handler, which is bound to the looper of the thread
            // that created this authenticator, rather than shown from the calling thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.account_exist, Toast.LENGTH_SHORT).show();
                }
            });
            // The error code and the "Cancelled" message tell AccountManager the add was refused,
            // so no login screen opens.
            reply.putInt(AccountManager.KEY_ERROR_CODE, 4);
            reply.putString(AccountManager.KEY_ERROR_MESSAGE, "Cancelled");
            return reply;
        }

        //if we get here we are ok
        Intent intent = new Intent(this.context, Auth_Activity.class);
        // The extras carry the requested account and token types and flag that the activity is
        // adding a new account.
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        // The response object travels in the intent so that the launched activity can return its
        // result to AccountManager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        reply.putParcelable(AccountManager.KEY_INTENT, intent);
        return reply;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type is returned as its own label.
        return authTokenType;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        // A null bundle means no result is given for this operation; the same holds for the other
        // null-returning overrides below.
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse r, Account account, String[] features) throws NetworkErrorException {
        Bundle result = new Bundle();
        // Reports that no requested feature is supported.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse r, Account account, String authTokenType, Bundle options) throws NetworkErrorException {

        return null;
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {

        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
        Bundle result = new Bundle();
        // Removal is always allowed.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    private boolean accountExists() {
        AccountManager manager;
        Boolean bResult = false;
        try {
            manager = AccountManager.get(context);
            androidx.core.app.ActivityCompat.checkSelfPermission(context, android.Manifest.permission.GET_ACCOUNTS);
            // Any exception while querying, such as a denied permission, leaves bResult false, so
            // addAccount goes on to the login screen.
            Account[] objAccounts = manager.getAccountsByType("com.bridero.services");
            Log.e("tot acc length is", String.valueOf(objAccounts.length));
            // True when one or more accounts of this type already exist.
            bResult = objAccounts.length != 0;
        } catch (Exception e) {
            Log.e("crash", "in account exxist " + e.toString());
            e.printStackTrace();
        }
        return bResult;

    }
}
