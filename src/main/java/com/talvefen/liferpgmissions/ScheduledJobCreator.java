/*
 * Builds a fresh ReminderJob for the reminder tag and returns null for any other tag.
 */
package com.talvefen.liferpgmissions;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class ScheduledJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        switch (tag) {
            case "job_reminder_tag":
                return new ReminderJob();

            default:
                // Null means this creator has no job for the given tag.
                return null;
        }


    }
}
