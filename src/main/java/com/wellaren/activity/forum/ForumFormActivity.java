package com.wellaren.activity.forum;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.news.games.app.R;
import com.wellaren.context.ApplicationContext;

import core.base.data.forum.ForumManager;
import core.base.service.ForumService;
import core.base.support.BackgroundTask;
import core.base.util.ErrorLogger;

/**
 * A form sent to the forum server of ARG_MODULE_ID: the button sends the fields' texts off the main
 * thread; on success the screen closes with result code 1, otherwise it shows the server's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
	public ApplicationContext appContext;
	public long moduleId;
	public ForumManager moduleData;
	public int[] fieldIds;

	/** Sends the fields' texts, in the order of fieldIds, to the server. */
	public abstract ForumService.ActionResult submit(String... values) throws Exception;

	public void setupForm(int layoutResId, int buttonId, int... fieldIds) {
		setContentView(layoutResId);
		this.fieldIds = fieldIds;
		appContext = (ApplicationContext) getApplicationContext();
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		moduleData = appContext.forumService.getForumManager(moduleId);
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new SubmitTask().execute();
			}
		});
	}

	public class SubmitTask extends BackgroundTask<Void, Void, ForumService.ActionResult> {
		public final String[] values = new String[fieldIds.length];

		@Override
		public void onPreExecute() {
			for (int i = 0; i < fieldIds.length; i++) {
				values[i] = ((EditText) findViewById(fieldIds[i])).getText().toString();
			}
		}

		@Override
		public ForumService.ActionResult doInBackground(Void... args) {
			try {
				return submit(values);
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumService.ActionResult result) {
			if (result != null && result.success) {
				setResult(1);
				finish();
			} else if (result != null && !TextUtils.isEmpty(result.message)) {
				Toast.makeText(ForumFormActivity.this, result.message, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ForumFormActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
