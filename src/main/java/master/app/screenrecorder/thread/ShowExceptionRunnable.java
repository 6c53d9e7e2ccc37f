package master.app.screenrecorder.thread;

import master.app.screenrecorder.utils.Logger;

/**
 * Debug builds wrap tasks in this, so a task that throws leaves its whole stack in the log before
 * the exception goes on to the thread or executor that ran it.
 */
public class ShowExceptionRunnable implements Runnable {

    private static final String TAG = "ShowExceptionRunnable";
    private final Runnable mRunnable;

    public ShowExceptionRunnable(Runnable runnable) {
        this.mRunnable = runnable;
    }

    @Override
    public void run() {
        try {
            mRunnable.run();
        } catch (Throwable throwable) {
            Logger.e(TAG, "task " + mRunnable + " threw", throwable);
            throw throwable;
        }
    }
}
