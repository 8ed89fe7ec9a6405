/*
 * Holds the access token, user id and group id as immutable fields, restored from and saved to
 * SharedPreferences along with a key version.
 */
package io.univercity.api.auth;

import android.content.SharedPreferences;

public class TokenContainer {
	private static final String KEY_VERSION = "key_version";
	private static final String KEY_TOKEN = "key_token";
	private static final String KEY_USER_ID = "key_user_id";
	private static final String KEY_GROUP_ID = "key_group_id";

	private static final int CURRENT_KEY_VERSION = 2;

	public final String token, userId, groupId;

	public TokenContainer(int keyVersion, String token, String userId, String groupId) {
    	// Data stored under a version below 2 is dropped: version 1 with token "abc" gives a
    	// container whose three fields are all null.
    	if(keyVersion < 2) {
    		this.token = null;
    		this.userId = null;
    		this.groupId = null;
    	} else {
    		this.token = token;
    		this.userId = userId;
    		this.groupId = groupId;
    	}
    }
    
    @SuppressWarnings("WeakerAccess")
    public TokenContainer(String token, String userId, String groupId) {
    	this(CURRENT_KEY_VERSION, token, userId, groupId);
    }

    public static TokenContainer getLast(SharedPreferences prefs) {
    	// A missing version key defaults to the current version, so the stored strings are taken
    	// as they are, or null when absent.
    	return new TokenContainer(prefs.getInt(KEY_VERSION, CURRENT_KEY_VERSION), prefs.getString(KEY_TOKEN, null), prefs.getString(KEY_USER_ID, null), prefs.getString(KEY_GROUP_ID, null));
    }
    
    public TokenContainer save(SharedPreferences prefs) {
    	// apply updates the preferences in memory and writes them out in the background; returning
    	// this allows calls to be chained after save.
    	prefs.edit().putInt(KEY_VERSION, CURRENT_KEY_VERSION)
    			.putString(KEY_TOKEN, token)
    			.putString(KEY_USER_ID, userId)
    			.putString(KEY_GROUP_ID, groupId)
    			.apply();
    	return this;
    }
}
