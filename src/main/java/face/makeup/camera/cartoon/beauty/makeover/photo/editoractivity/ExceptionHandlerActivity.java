/*
 * Installs a one-shot fallback that runs when the current thread hits an uncaught exception, and
 * then hands the exception to the handler that was there before. armGuard chains a new handler
 * onto the thread. disarmGuard, finish, onDestroy and a finishing onPause replace the fallback
 * with a no-op, so only the logging and delegation remain.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import com.google.common.util.concurrent.Runnables;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;

public abstract class ExceptionHandlerActivity extends BaseFragmentActivity {

    private ExceptionHandlerActivity.UncaughtExceptionGuard guard;

    protected final void armGuard(Runnable fallback) {
        // This neutralizes the previous guard's fallback, but its handler stays in the thread's
        // chain, so each armGuard call adds one more logging-and-delegating link.
        disarmGuard();
        guard = new ExceptionHandlerActivity.UncaughtExceptionGuard(fallback);
    }

    protected final void disarmGuard() {
        if (guard != null) {
            guard.clearFallback();
        }
    }

    @Override
    protected void onPause() {
        // Only a finishing pause disarms; a pause while another screen covers this one keeps the
        // fallback armed.
        if (isFinishing()) {
            disarmGuard();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        disarmGuard();
        super.onDestroy();
    }

    @Override
    public void finish() {
        disarmGuard();
        super.finish();
    }

    public static class UncaughtExceptionGuard {
        private Runnable fallback = Runnables.doNothing();

        public UncaughtExceptionGuard(Runnable fallback) {
            // A null fallback becomes a no-op, so the handler can call run without a null check.
            this.fallback = (fallback == null ? Runnables.doNothing() : fallback);

            // Runs the fallback once on an uncaught exception, then delegates to the previous handler.
            final Thread thread = Thread.currentThread();
            final Thread.UncaughtExceptionHandler previousHandler = thread.getUncaughtExceptionHandler();
            thread.setUncaughtExceptionHandler(
                    new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread t, Throwable e) {
                            Log.e("UnexpectedTerminationHelper", "thread=" + t, e);
                            Runnable r = UncaughtExceptionGuard.this.fallback;
                            // The fallback is cleared before it runs, so it runs at most once per
                            // arming.
                            clearFallback();
                            try {
                                // Exceptions from the fallback are swallowed so the original
                                // exception still reaches the previous handler.
                                r.run();
                            } catch (Exception ex) {
                                // ignore
                            }

                            if (previousHandler != null) {
                                previousHandler.uncaughtException(t, e);
                            }
                        }
                    }
            );

        }

        public void clearFallback() {
            fallback = Runnables.doNothing();
        }
    }
}
