package com.wellaren.activity.forum;

import android.os.Bundle;

import com.news.games.app.R;

import core.base.service.ForumService;

/**
 * Signs in with a user name and password; on success the module's session is signed in and the
 * credentials are saved.
 */
public class ForumSignInActivity extends ForumFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupForm(R.layout.forum_sign_in, R.id.sign_in, R.id.user_name, R.id.password);
	}

	@Override
	public ForumService.ActionResult submit(String... values) throws Exception {
		ForumService.ForumPage<String> result = appContext.forumService.signIn(moduleId, values[0], values[1]);
		if (result.success) {
			appContext.credentialService.save(moduleData, values[0], result.data);
		}
		return result;
	}
}
