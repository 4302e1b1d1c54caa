/*
 * Execute moves status from PENDING to RUNNING and calls onPreExecute on the caller's thread. It
 * then runs doInBackground on the shared cached pool and posts the result back through a handler
 * on the main looper. The volatile status and cancelled fields are written and read across the
 * worker and main threads.
 */
package core.base.support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and the callbacks on the main thread. A task runs once;
 * a task cancelled in onPreExecute does not run, and a cancelled task skips onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

	public enum TaskStatus {
		PENDING, RUNNING, FINISHED
	}

	public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	public volatile TaskStatus status = TaskStatus.PENDING;
	public volatile boolean cancelled;

	public TaskStatus getStatus() {
		return status;
	}

	/**
	 * Only sets the flag and always returns true; the argument is not read, so a running
	 * doInBackground is never interrupted.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		return true;
	}

	public void onPreExecute() {
	}

	public abstract Result doInBackground(Params... params);

	public void onProgressUpdate(Progress... values) {
	}

	public void onPostExecute(Result result) {
	}

	@SafeVarargs
	public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
		if (status != TaskStatus.PENDING) {
			throw new IllegalStateException("A task can be executed only once");
		}
		status = TaskStatus.RUNNING;
		onPreExecute();
		if (cancelled) {
			status = TaskStatus.FINISHED;
			return this;
		}
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							onPostExecute(result);
						}
						// FINISHED is set only after onPostExecute has run, so a main-thread
						// waiter that sees FINISHED also sees the callback's effects.
						status = TaskStatus.FINISHED;
					}
				});
			}
		});
		return this;
	}
}
