/*
 * Keeps the running Application as a static instance, set in onCreate, and wraps one private
 * SharedPreferences file named after the package, opened lazily on first access. Every setter
 * commits synchronously. It also issues a stored random UUID, reads the system ANDROID_ID and
 * reports the installed version name.
 */
package com.mirabex.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class PlayoneApp extends  MultiDexApplication {
	
	private static final String TAG = "PlayoneApp";
	
	private static PlayoneApp mInstance;
	private SharedPreferences mSp;
	private SharedPreferences.Editor mSpEditor;
	public final String SP_KEY_UUID = "uuid";
	
	private String mAppId = "com.mirabex.mobile";

	/**
	 * Returns null until onCreate runs; after that it returns the same instance for the life of
	 * the process.
	 */
	public static synchronized PlayoneApp getInstance() {
		return mInstance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		
	}
	
	
	/**
	 * Opens the preference file and its single shared editor on first use; each accessor calls
	 * this first.
	 */
	private void checkSharedPreference() {
		if(mSp == null || mSpEditor == null) {
			mSp = getSharedPreferences(mAppId, Activity.MODE_PRIVATE);
			mSpEditor = mSp.edit();
		}
	}
	
	public String getSpStringValue(String strKey) {
		checkSharedPreference();
		return mSp.getString(strKey, null);
	}



	public String getSpStringValue(String strKey, String defVal) {
		checkSharedPreference();
		return mSp.getString(strKey, defVal);
	}

	public void setSpStringValue(String strKey, String strValue) {
		checkSharedPreference();
		mSpEditor.putString(strKey, strValue);
		// commit() writes to disk on the calling thread before it returns.
		mSpEditor.commit();		
	}
	
	public void setSpBooleanValue(String strKey, boolean bValue) {
		checkSharedPreference();
		mSpEditor.putBoolean(strKey, bValue);
		mSpEditor.commit();		
	}
	
	public boolean getSpBooleanValue(String strKey, boolean bValue) {
		checkSharedPreference();
		return mSp.getBoolean(strKey, bValue);
	}

	/**
	 * The UUID is stored uppercase but always returned lowercase, so callers never see the stored
	 * form. After removeUuid, the next call issues a new one.
	 */
	public String getUuid() {
		checkSharedPreference();
		String uuid = mSp.getString(SP_KEY_UUID, "");

		if(StringUtils.isEmpty(uuid)) { //uuid값이 없으면 발급
			Log.d(TAG, "stored uuid is null");
			uuid = UUID.randomUUID().toString().toUpperCase();
			mSpEditor.putString(SP_KEY_UUID, uuid);
			mSpEditor.commit();
			Log.d(TAG, "stored uuid is : " + mSp.getString(SP_KEY_UUID, null));
		}

		return uuid.toLowerCase(); //다시 소문자로 변환
	}

	public void removeUuid() {
		checkSharedPreference();
		mSpEditor.remove(SP_KEY_UUID);
		mSpEditor.commit();
	}
	
	/**
	 * ANDROID_ID comes from the system rather than this app's preferences, so removeUuid does not
	 * affect it.
	 */
	public String getDeviceId_2() {
		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return deviceId;
	}

	public String getAppVersion() {

		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Returns the versionName from the installed package's manifest.
		return packageInfo.versionName;
	}
}
