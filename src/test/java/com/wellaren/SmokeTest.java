package com.wellaren;

import static org.junit.Assert.assertEquals;

import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;

public class SmokeTest extends AppTestBase {
	@Test
	public void timeline() throws Exception {
		signIn("alice");
		MainActivity activity = startMain();
		ForumTopicFragment list = showSection(activity, 4);
		assertEquals(20, list.adapter.getCount());
		System.out.println(list.adapter.getItem(0).title + " / " + list.listView.getChildCount());
		android.view.View row = list.listView.getChildAt(1);
		System.out.println(com.wellaren.fragment.forum.ForumTopicFragment.class + " " + row);
	}
}
