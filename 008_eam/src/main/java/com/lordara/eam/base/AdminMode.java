/*
 * A fixed set of administrator modes. Each mode carries a display name returned by toString and
 * answers isMainAdmin.
 */
package com.lordara.eam.base;

public abstract class AdminMode {
    private final String name;
    
    public final static String EMERGENCY = "000000000000000000";

    public final static String MAIN_ADMIN_ID = "111111111111111111";

    /**
     * The constructor is package-private, so only classes in this package can add modes, as the
     * two anonymous constants below do.
     */
    AdminMode(String name) {
        this.name = name;
    }
    
    public String toString() {
        return name;
    }
    
    public abstract boolean isMainAdmin();
    
    //  defined as object
    public final static AdminMode MAIN_ADMIN = new AdminMode("Main Administrator") {
                public boolean isMainAdmin() {
                    return true;
                };

            };
            
    //  defined as object        
    public final static AdminMode SUB_ADMIN = new AdminMode("Sub Administrator") {
                public boolean isMainAdmin() {
                    return false;
                }
            };

}//end of AdminMode
