package fr.elnovan.XMobiSense;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.widget.Toast;

public class XMobiSenseJobScheduler extends JobService {
	
   
    private boolean jobCancelled = false;

    @Override
    public boolean onStartJob(JobParameters params) {
    	Toast.makeText(this,"onStart Job ...", Toast.LENGTH_LONG).show();
   
   // Just create and start our own service
    	Intent intent = new Intent(this,XMobiSense.class);
    	startService(intent);
   
    	// The work is done once the service is started: returning false ends the job here.
    	return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
    	// whether to reschedule the Job. If you don't want to be rescheduled, just return false.
        return true;
    }
}
