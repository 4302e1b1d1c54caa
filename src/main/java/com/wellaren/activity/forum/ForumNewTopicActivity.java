/*
 * Collects a subject and message and creates a topic in the forum given by the intent extra
 * ARG_FORUM_ID.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.news.games.app.R;

import core.base.service.ForumService;

/**
 * Posts a new topic (subject and message) into ARG_FORUM_ID.
 */
public class ForumNewTopicActivity extends ForumFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupForm(R.layout.forum_new_topic, R.id.post, R.id.subject, R.id.message);
	}

	@Override
	public ForumService.ActionResult submit(String... values) throws Exception {
		// The forum id is read from the intent on each send. A missing extra gives null, which
		// call sends as "".
		return appContext.forumService.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
	}
}
