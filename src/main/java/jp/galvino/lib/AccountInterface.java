/*
 * Returns the names of the device's Google-type accounts, joined by commas. init must store a
 * Context first, because getAccount reads it from a static field.
 */
package jp.galvino.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountInterface {

	private  static Context _context;
	public static void init(Context context) {
		_context = context;
		
	}

	public static String getAccount() {
		AccountManager manager = AccountManager.get(_context);
		Account[] acs = manager.getAccountsByType("com.google");
		String[] ac_str = new String[acs.length];
		for(int i = 0; i < acs.length; i++)
			ac_str[i] = acs[i].name;
		return StringUtils.join(ac_str, ",");
	}

}
