// Stand-in for the maker's JobIntentService subclass: the support library's JobIntentService, except that
// a work item whose intent the system already dropped is skipped instead of crashing.
package android.support.v4.app;

public abstract class PfSafeJobIntentService extends JobIntentService {
    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            return null;
        }
    }
}
