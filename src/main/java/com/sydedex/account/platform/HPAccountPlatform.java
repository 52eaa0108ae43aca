/*
 * The sign-in platforms a config can list and that the callbacks report.
 */
package com.sydedex.account.platform;

public enum HPAccountPlatform {
    Google,
    Facebook
}
