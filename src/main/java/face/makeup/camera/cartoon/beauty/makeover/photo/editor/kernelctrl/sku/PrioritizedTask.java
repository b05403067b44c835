/*
 * Base class for tasks that sort by priority, with ties broken by creation time. compareTo casts
 * its argument to PrioritizedTask and delegates to compareWith, so a sorted queue puts the task
 * whose priority compares greater first, then the older task.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager.TaskPriority;

/**
 * Task has priority.
 */
public abstract class PrioritizedTask implements Comparable
{
    private final TaskPriority priority;
    private final long createdNanos;

    @Override
    public int compareTo(Object prioritizedTask) {
      return compareWith((PrioritizedTask)prioritizedTask);
    }

    PrioritizedTask(TaskPriority priority)
    {
        this.priority = priority;
        // The timestamp comes from System.nanoTime and is only meaningful when compared with other
        // tasks' timestamps.
        createdNanos = System.nanoTime();
    }

    public int compareWith(PrioritizedTask another)
    {
        // reversed priority order; equal priorities are ordered by creation time
        if (priority == another.priority)
        {
            if (createdNanos == another.createdNanos)
            {
                return 0;
            }
            else
            {
                // For example, with equal priorities a task stamped 100 against one stamped 200
                // returns -1, so the earlier task comes first.
                return createdNanos > another.createdNanos ? 1 : -1;
            }
        }
        else
        {
            return another.priority.compareTo(priority);
        }
    }
}
