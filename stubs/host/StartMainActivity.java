// The start command's host (a stand-in for a device): starts the stub forum server and MainActivity
// under Robolectric, waits for the first section's rows and prints what the screen shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;

import forumserver.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {

	@Test
	public void start() throws Exception {
		ForumServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = null;
		for (int i = 0; i < 200 && (list == null || list.getChildCount() == 0); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			list = findShownList(activity.getWindow().getDecorView());
		}
		System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
		System.out.println("Sections: " + String.join(" | ", texts(activity.sections)));
		System.out.println("Rows of the first section:");
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			System.out.println("  " + String.join(" · ", texts(list.getChildAt(i))));
		}
	}

	static ListView findShownList(View view) {
		if (view instanceof ListView && view.isShown()) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findShownList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
