/*
 * Keeps one signature record in the private SharedPreferences file "SIGNATURE": a url, a device
 * key and a server key. add replaces whatever was stored, and load returns the record only when
 * all three values are non-empty. Each public method is synchronized on the instance, so these
 * calls do not interleave on the same provider.
 */
package dk.melvania.dme.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import dk.melvania.dme.data.SignatureProvider;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.security.SignatureParams;
import dk.melvania.dme.util.StringUtil;

public class SignatureProviderAndroid implements SignatureProvider {
  private static final String SIGNATURE = "SIGNATURE";
  private static final String DEVICE_KEY = "deviceKey";
  private static final String SERVER_KEY = "serverKey";

  public SignatureProviderAndroid() {
  }

  private SharedPreferences getSharedPreferences() {
    return GApp.instance.getSharedPreferences(SIGNATURE, Context.MODE_PRIVATE);
  }

  @Override
  public synchronized void clear() {
    SharedPreferences prefs = getSharedPreferences();
    prefs.edit()
            .clear()
            .commit();
  }

  /**
   * Clears first so that no key from an earlier record survives. commit writes synchronously, and
   * a false result becomes DmeIOException.
   */
  @Override
  public synchronized void add(String url, SignatureParams params) {
    clear();
    SharedPreferences prefs = getSharedPreferences();
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("url", url);
    editor.putString(DEVICE_KEY, params.deviceKey);
    editor.putString(SERVER_KEY, params.serverKey);
    if (!editor.commit())
      throw new DmeIOException("Unable to save signature");
  }

  /**
   * Returns null when the url is missing or empty. A url with an empty device or server key counts
   * as a broken record: it is wiped and null returned, so later loads also give null until add
   * runs again.
   */
  @Override
  public synchronized SignatureParams load() {
    SharedPreferences prefs = getSharedPreferences();
    String url;
    if (!prefs.contains("url"))
      return null;
    url = prefs.getString("url", "");
    if (StringUtil.isNullOrEmpty(url))
      return null;
    SignatureParams params = new SignatureParams();
    params.url = url;
    params.deviceKey = prefs.getString(DEVICE_KEY, "");
    params.serverKey = prefs.getString(SERVER_KEY, "");
    if (StringUtil.isNullOrEmpty(params.deviceKey) || StringUtil.isNullOrEmpty(params.serverKey)) {
      clear();
      return null;
    }
    return params;
  }
}
