/*
 * Lazily created singleton whose init and logEvent only format a line and pass it to SdkLog.info.
 * Nothing appears unless SdkLog.enabled is true.
 */
package sdk.common.util.analytics;

import android.content.Context;

import java.util.Map;

import sdk.common.util.log.SdkLog;

// The analytics service is not part of the project: events are written to the log.
public class EventTracker {
    private static EventTracker instance;

    /**
     * Synchronized so that two first calls on different threads cannot create two instances.
     */
    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public void init(Context context) {
        SdkLog.info("EventTracker init: " + context.getPackageName());
    }

    public void logEvent(String name, Map<String, String> params) {
        SdkLog.info("event: " + name + " " + params);
    }
}
