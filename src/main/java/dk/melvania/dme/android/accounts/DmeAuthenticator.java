package dk.melvania.dme.android.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import dk.melvania.dme.android.addressbook20.AddressbookProviderAndroid;

/**
 * The authenticator of the DME account (type "dk.melvania.dme"), which owns the DME contacts in
 * the phone's address book. The account has no password and no tokens: the DME login guards the
 * data, so adding the account just creates it.
 */
public class DmeAuthenticator extends AbstractAccountAuthenticator {

	private final Context context;

	public DmeAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	/** The DME account, created if the phone does not have it yet */
	public static Account getOrCreateAccount(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account(AddressbookProviderAndroid.ACCOUNT_NAME, AddressbookProviderAndroid.ACCOUNT_TYPE);
		for (Account existing : accountManager.getAccountsByType(AddressbookProviderAndroid.ACCOUNT_TYPE)) {
			if (existing.equals(account))
				return existing;
		}
		accountManager.addAccountExplicitly(account, null, null);
		return account;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) throws NetworkErrorException {
		Account account = getOrCreateAccount(context);
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		return result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
			throws NetworkErrorException {
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException("The DME account has no properties");
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		Bundle result = new Bundle();
		result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
		result.putString(AccountManager.KEY_ERROR_MESSAGE, "The DME account has no auth tokens");
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return authTokenType;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
			throws NetworkErrorException {
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		throw new UnsupportedOperationException("The DME account has no credentials");
	}
}
