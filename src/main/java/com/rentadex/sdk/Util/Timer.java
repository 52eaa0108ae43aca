/*
 * Runs tasks on the main thread through one Handler. schedule and scheduleAtFixedRate both go
 * through post, where a period of -1 means run once.
 */
package com.rentadex.sdk.Util;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程中执行任务的计时器 (任务会修改界面).
 * cancel() 停止这个计时器的所有任务, 在任务中调用也可以.
 */
public class Timer {
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private boolean m_isCancelled = false;

    public void schedule(Runnable task, long delay) {
        post(task, delay, -1);
    }

    public void scheduleAtFixedRate(Runnable task, long delay, long period) {
        post(task, delay, period);
    }

    public void cancel() {
        m_isCancelled = true;
        m_handler.removeCallbacksAndMessages(null);
    }

    private void post(final Runnable task, long delay, final long period) {
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (m_isCancelled) {
                    return;
                }
                // A repeating task re-posts itself before it runs, so the period counts from the
                // start of each run, and a cancel() inside the task also removes that next run.
                // cancel() is permanent: tasks scheduled later are posted but return at once.
                if (period >= 0) {
                    m_handler.postDelayed(this, period);
                }
                task.run();
            }
        }, delay);
    }
}
