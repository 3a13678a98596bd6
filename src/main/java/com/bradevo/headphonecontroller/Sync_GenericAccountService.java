package com.bradevo.headphonecontroller;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
public class Sync_GenericAccountService extends Service {
    /** ID of the account type that this authenticator handles */
    private static final String ACCOUNT_TYPE = "com.bradevo.headphonecontroller";
    // Instance field that stores the authenticator object
    private Authenticator      authenticator;

    /**
     * The name comes from the app_name resource and the type from ACCOUNT_TYPE. Each call builds a
     * new Account from the same two values.
     */
    public static Account getAccount(Context context) {
	String name = context.getResources().getString(R.string.app_name);
	return new Account(name, ACCOUNT_TYPE);
    }
    @Override
    public void onCreate() {
	// Create a new authenticator object
	authenticator = new Authenticator(this);
    }
    /*
     * When the system binds to this Service to make the RPC call return the
     * authenticator's IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
	// The authenticator is created in onCreate, which the system runs before onBind.
	return authenticator.getIBinder();
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Implementation of AbstractAccountAuthenticator as an inner class.
     */
    public final class Authenticator extends AbstractAccountAuthenticator {
	// Simple constructor
	public Authenticator(Context context) {
	    super(context);
	}
	/**
	 * This authenticator supports no real account operation. Unsupported calls throw, and
	 * addAccount and confirmCredentials return no result bundle.
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
	        String accountType) {
	    throw new UnsupportedOperationException();
	}
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
	        String accountType, String authTokenType,
	        String[] requiredFeatures, Bundle options) {
	    return null;

	}
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
	        Account account, Bundle options) {
	    return null;
	}
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
	        Account account, String authTokenType, Bundle loginOptions) {
	    throw new UnsupportedOperationException();
	}
	@Override
	public String getAuthTokenLabel(String authTokenType) {
	    throw new UnsupportedOperationException();
	}
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
	        Account account, String authTokenType, Bundle loginOptions) {
	    throw new UnsupportedOperationException();
	}
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
	        Account account, String[] features) {
	    throw new UnsupportedOperationException();
	}
    }
}
