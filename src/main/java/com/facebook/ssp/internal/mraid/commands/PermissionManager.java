package com.facebook.ssp.internal.mraid.commands;

import java.util.EnumMap;
import java.util.Map;

/** What MRAID commands may do; an app may turn a permission off. */
public class PermissionManager {
    public static final Map<Permission, Boolean> permissions = new EnumMap<Permission, Boolean>(Permission.class);

    static {
        permissions.put(Permission.STORE_PICTURE, true);
    }
}
