/*
 * The transport's runtime config: the creation config (context and clocks) plus the request that
 * Worker.sendRequest posts (url, apiKey, request), and the scheduler of upload runs. schedule puts
 * one JobInfoSchedulerService job per context with JobScheduler; the job id is keyed by the context,
 * so a pending job is kept unless force is set, and attempts past maxAttempts are not scheduled.
 */
package backend;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import events.EventContext;
import scheduling.WorkScheduler;
import time.Clock;

public class BackendCreationConfig extends config.BackendCreationConfig implements WorkScheduler {
	// The first wait; each further attempt doubles it, e.g. attempt 3 waits 120 s.
	public static final long BASE_DELAY_MS = 30000L;

	public final int maxAttempts;
	// The backend endpoint (a java.net.URL), set by whoever builds the request; never a fixed address.
	public Object url;
	// Sent as X-Goog-Api-Key when not null.
	public Object apiKey;
	// The model.BatchedLogRequest to post.
	public Object request;

	public BackendCreationConfig(Context context, Clock wallClock, Clock uptimeClock, int maxAttempts) {
		super(context, wallClock, uptimeClock);
		this.maxAttempts = maxAttempts;
	}

	/**
	 * The JobScheduler job id for a context: equal contexts share one id.
	 */
	public static int jobId(EventContext context) {
		return context.hashCode();
	}

	@Override
	public void schedule(EventContext context, int attempt, boolean force) {
		if (attempt > this.maxAttempts) {
			return;
		}
		Context app = (Context) this.context;
		JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		int id = jobId(context);
		if (!force && jobScheduler.getPendingJob(id) != null) {
			return;
		}
		PersistableBundle extras = new PersistableBundle();
		extras.putString("backendName", context.backendName);
		extras.putInt("priority", context.priority);
		extras.putString("extras", context.extras);
		extras.putInt("attemptNumber", attempt);
		long delay = BASE_DELAY_MS << Math.min(Math.max(attempt - 1, 0), 10);
		JobInfo job = new JobInfo.Builder(id, new ComponentName(app, JobInfoSchedulerService.class))
				.setMinimumLatency(delay)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setExtras(extras)
				.build();
		// Scheduling with an id in use replaces the pending job.
		jobScheduler.schedule(job);
	}
}
