/*
 * Collects a recipient, title and message and sends them through ForumService.newConversation. On
 * success, the form closes with result code 1, which MainActivity passes on to the inbox.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.news.games.app.R;

import core.base.service.ForumService;

/**
 * Starts a private conversation: recipient, title and message.
 */
public class ForumNewConversationActivity extends ForumFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupForm(R.layout.forum_new_conversation, R.id.send, R.id.recipient, R.id.title, R.id.message);
	}

	@Override
	public ForumService.ActionResult submit(String... values) throws Exception {
		// The values arrive in setupForm's field order, so index 0 is the recipient, 1 the title
		// and 2 the message.
		return appContext.forumService.newConversation(moduleId, values[0], values[1], values[2]);
	}
}
