/*
 * Represents the two kinds of administrator as fixed singleton instances, each an anonymous
 * subclass answering isMainAdmin, with toString giving its display name.
 */
package com.lordara.eam.base;

public abstract class AdminMode {
    private final String name;

    /**
     * Package-private, so new modes can only be declared inside this package.
     */
    AdminMode (String name) { this.name = name; }
    @Override
	public String toString () { return name; }

    public static final String EMERGENCY = "000000000000000000";
    public static final String MAIN_ADMIN_ID = "111111111111111111";
    public static final AdminMode MAIN_ADMIN = new AdminMode ("Main Administrator") {
            @Override
			public boolean isMainAdmin () { return true; }
        };
    public static final AdminMode SUB_ADMIN = new AdminMode ("Sub Administrator") {
            @Override
			public boolean isMainAdmin () { return false; }
        };
    public abstract boolean isMainAdmin ();
}
