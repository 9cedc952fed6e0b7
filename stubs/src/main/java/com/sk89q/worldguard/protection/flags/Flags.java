// Stand-in for WorldGuard's Flags: only the block-place flag AIConstructor tests.
package com.sk89q.worldguard.protection.flags;

public final class Flags {
    public static final StateFlag BLOCK_PLACE = new StateFlag("block-place");

    private Flags() {}
}
