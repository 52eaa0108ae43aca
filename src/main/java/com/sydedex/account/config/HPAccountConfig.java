/*
 * Holds the sign-in platforms to offer and whether an anonymous user is merged automatically. The
 * list is kept as the caller's own reference, not copied, so later changes to it show through
 * getPlatforms.
 */
package com.sydedex.account.config;

import com.sydedex.account.platform.HPAccountPlatform;

import java.util.List;

public class HPAccountConfig {
    private final List<HPAccountPlatform> platforms;
    private final boolean autoMergeAnonymousUser;

    public HPAccountConfig(List<HPAccountPlatform> platforms, boolean autoMergeAnonymousUser) {
        this.platforms = platforms;
        this.autoMergeAnonymousUser = autoMergeAnonymousUser;
    }

    public List<HPAccountPlatform> getPlatforms() {
        return platforms;
    }

    public boolean getAutoMergeAnonymousUser() {
        return autoMergeAnonymousUser;
    }

    /**
     * The config GameExample builds prints as HPAccountConfig{platforms=[Google, Facebook],
     * autoMergeAnonymousUser=true}.
     */
    @Override
    public String toString() {
        return "HPAccountConfig{platforms=" + platforms + ", autoMergeAnonymousUser=" + autoMergeAnonymousUser + "}";
    }
}
