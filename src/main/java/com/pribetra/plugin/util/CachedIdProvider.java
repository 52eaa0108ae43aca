/*
 * Resolves a device id once per process and keeps it in a static volatile field. The first caller
 * tries each IdSource in turn under a class lock, with double-checked locking. It caches the first
 * non-null id. A helper throws SecurityException unless the app holds a given permission.
 */
package com.pribetra.plugin.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pribetra.plugin.exception.IdUnavailableException;

public class CachedIdProvider {
	private static volatile String cachedId = null;

    // Throws if no source yields an id.
    public static String resolveId(Context context, boolean shouldExtendAndroidId) throws IdUnavailableException {
        // Lock-free fast path. Because the field is volatile, an id published by another thread is
        // seen here.
        if (cachedId == null) {

            synchronized (CachedIdProvider.class) {
                // Double-check cachedId.
	    		if (cachedId == null) {
					for (IdSource provider : IdSource.all()) {
						try {
							String providerId = provider.getId(context);
							if (providerId != null) {
								cachedId = providerId;
								break;
							}
						} catch (IdUnavailableException e) {
						}
					}

                    // A failed lookup leaves the cache null, so the next call tries every source
                    // again.
                    if (cachedId == null) {
                        throw new IdUnavailableException();
                    }
				}
            }
        }

        return cachedId;
    }

	private static void requirePermission(Context context, String permission) {
		if (context.getPackageManager().checkPermission(permission, context
				.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Permission " + permission + " is required");
		}
	}
}
