// Stand-in for Bukkit's PermissionAttachmentInfo: one effective permission node and its value.
package org.bukkit.permissions;

import java.util.Objects;

public final class PermissionAttachmentInfo {
    private final String permission;
    private final boolean value;

    /**
     * Holds no permissible or attachment, unlike Bukkit's, which also carries them.
     */
    public PermissionAttachmentInfo(String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() { return permission; }

    public boolean getValue() { return value; }

    @Override
    public boolean equals(Object o) {
        return o instanceof PermissionAttachmentInfo p && p.permission.equals(permission) && p.value == value;
    }

    @Override
    public int hashCode() { return Objects.hash(permission, value); }

    @Override
    public String toString() { return permission + "=" + value; }
}
