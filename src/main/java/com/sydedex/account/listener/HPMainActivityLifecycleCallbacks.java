/*
 * Keeps one process-wide lifecycle listener registered with the application. Every callback has an
 * empty body, so registering it leaves activities unaffected.
 */
package com.sydedex.account.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.sydedex.account.config.HPAccountConfig;

public class HPMainActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public static HPMainActivityLifecycleCallbacks instance;

    /**
     * Only the first call does anything; later calls return at once, even with another application
     * or config. If the first call passed a null application, the instance exists but never gets
     * registered.
     */
    public static void init(Application application, HPAccountConfig config) {
        if (instance == null) {
            instance = new HPMainActivityLifecycleCallbacks();
            if (application != null) {
                application.registerActivityLifecycleCallbacks(instance);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
