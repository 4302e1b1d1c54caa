package core.base.service;

import android.content.Context;
import android.content.SharedPreferences;

import core.base.data.forum.ForumManager;

/**
 * The auth token (user name) and secret (token from the forum server) of each module, saved on
 * sign-in.
 */
public class CredentialService {
	public final SharedPreferences preferences;

	public CredentialService(Context context) {
		preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
	}

	public String getAuthToken(ForumManager forumManager) {
		return preferences.getString("authToken" + forumManager.moduleId, null);
	}

	public String getSecret(ForumManager forumManager) {
		return preferences.getString("secret" + forumManager.moduleId, null);
	}

	public void save(ForumManager forumManager, String authToken, String secret) {
		preferences.edit().putString("authToken" + forumManager.moduleId, authToken)
				.putString("secret" + forumManager.moduleId, secret).apply();
	}
}
