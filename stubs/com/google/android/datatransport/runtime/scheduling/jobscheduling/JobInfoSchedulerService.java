/*
 * Stand-in for the data-transport library's upload job service: only what this app uses. A started
 * job is reported finished, without rescheduling, from the main thread (DispatchRunnable kind 18).
 */
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import app.work.DispatchRunnable;

public class JobInfoSchedulerService extends JobService {
	@Override
	public boolean onStartJob(JobParameters params) {
		new Handler(Looper.getMainLooper()).post(new DispatchRunnable(this, 18, params));
		// The job goes on until jobFinished is called.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// A stopped job is not rescheduled.
		return false;
	}
}
