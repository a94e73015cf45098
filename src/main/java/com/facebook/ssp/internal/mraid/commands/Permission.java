/*
 * Permissions MRAID commands need; PermissionManager holds whether each is granted.
 */
package com.facebook.ssp.internal.mraid.commands;

public enum Permission {STORE_PICTURE}
