package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager;

import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CacheStrategies;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CustomerListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.Single;

/** Loads the id-system data (the customer list and status) of the brand's customer before consultation starts. */
public final class IdSystemDataHelper {
    private IdSystemDataHelper() {
    }

    /** Asks the server for the customer's status, refreshing the cached copy when it has expired. */
    public static Single<CustomerListResponse> query(long customerId, NetworkTaskManager.TaskPriority priority) {
        NetworkCache.CustomerStatusTask task = new NetworkCache.CustomerStatusTask(customerId);
        task.setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED);
        task.setPriority(priority);
        return task.build();
    }

    public static Single<CustomerListResponse> query(String customerId, NetworkTaskManager.TaskPriority priority) {
        long id;
        try {
            id = Long.parseLong(customerId == null ? "0" : customerId.trim());
        } catch (NumberFormatException e) {
            id = 0L;
        }
        return query(id, priority);
    }
}
