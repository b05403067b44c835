package face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat;

import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.pf.heartbeat.PfWorkManager;
import com.pf.heartbeat.WorkInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveWorkProviderTest {
    /** The live heartbeat, when due, asks the community notification service to update, and is not due again for at least 5 minutes. */
    @Test
    public void dueLiveWorkUpdatesNotifications() {
        PfWorkManager manager = PfWorkManager.getInstance();
        manager.register(new LiveWorkProvider());
        long before = System.currentTimeMillis();
        manager.runDueWork();

        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        boolean update = false;
        for (JobInfo job : jobs) {
            update |= job.getService().getClassName().endsWith("LocalNotificationServices");
        }
        assertTrue(String.valueOf(jobs), update);
        WorkInfo live = null;
        for (WorkInfo info : manager.getWorkInfos().blockingGet()) {
            live = info;
        }
        assertTrue(live.getLastSuccessTime() >= before);
        assertTrue(live.getNextWakeupTime() >= live.getLastSuccessTime() + TimeUnit.MINUTES.toMillis(5));
    }
}
