package face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat;

import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.support.v4.app.JobIntentService;

import com.pf.heartbeat.PfWorkManager;
import com.pf.heartbeat.WorkInfo;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LiveWorkProviderTest {
    /**
     * The live heartbeat that the app registers at start, when due, asks the community notification
     * service to update, and is not due again for at least 5 minutes; as the device's clock runs on,
     * every periodic work runs again when due.
     */
    @Test
    public void dueLiveWorkUpdatesNotifications() throws ReflectiveOperationException {
        // The support library keeps the first app's job scheduler for each service; each test starts a new app.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        ShadowLooper.idleMainLooper();

        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        boolean update = false;
        for (JobInfo job : jobs) {
            update |= job.getService().getClassName().endsWith("LocalNotificationServices");
        }
        assertTrue(String.valueOf(jobs), update);
        WorkInfo live = null;
        for (WorkInfo info : PfWorkManager.getInstance().getWorkInfos().blockingGet()) {
            live = "LIVE".equals(info.getAction()) ? info : live;
        }
        assertTrue(live.getLastSuccessTime() > 0);
        assertTrue(live.getNextWakeupTime() >= live.getLastSuccessTime() + TimeUnit.MINUTES.toMillis(5));

        Map<String, Long> lastRuns = new HashMap<>();
        for (WorkInfo info : PfWorkManager.getInstance().getWorkInfos().blockingGet()) {
            lastRuns.put(info.getAction(), info.getLastSuccessTime());
        }
        ShadowLooper.idleMainLooper(50, TimeUnit.HOURS);
        for (WorkInfo info : PfWorkManager.getInstance().getWorkInfos().blockingGet()) {
            assertTrue(info.getAction(), !info.isEnabled() || info.getLastSuccessTime() > lastRuns.get(info.getAction()));
        }
    }
}
