// Stand-in for WorldGuard's StateFlag: a named allow/deny region flag.
package com.sk89q.worldguard.protection.flags;

public final class StateFlag {
    private final String name;

    StateFlag(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
