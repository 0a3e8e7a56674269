/*
 * Describes a component as its parent ComponentInfo plus a host name and an integer MR flag, and
 * adds a one-letter form of the numeric status. The static factory turns a one-byte info code and
 * a host address into a ready instance, decoding the id, status and flag from the code's bits and
 * building the URL from the IP and port. equals, toString and clone take the two added fields into
 * account alongside the inherited id, URL, status and changed flag.
 */
package com.lordara.eam.adminengine;

public class NDComponentInfo extends ComponentInfo {
    private String hostName;
    private int isMR;
    
    public NDComponentInfo() {
        super();
    }
    
    public NDComponentInfo(int id, String url, int status, String hostName, int isMR) {
        super(id, url, status);
        this.hostName = hostName;
        this.isMR = isMR;
    }
    
    public int getIsMR() {
        return this.isMR;
    }
    
    public void setIsMR(int isMR) {
        this.isMR = isMR;
    }
    
    /**
     * Maps status 0 to "N", 1 to "S", 2 to "O" and 3 to "E"; any other status value falls through
     * the switch and yields null.
     */
    public String getStatusString() {
        switch(status) {
            case 0 :
                return "N";
            case 1 :
                return "S";                
            case 2 :
                return "O";    
                
            case 3 :
                return "E";
        }
        
        return null;
    }
    
    /**
     * Inverse of getStatusString; any string other than the four letters throws
     * IllegalArgumentException and leaves the current status untouched.
     */
    public void setStatusString(String status) {
        if (status.equals("N")) {
            this.status = 0; 
        } else if (status.equals("S")) {
            this.status = 1;
        } else if (status.equals("O")) {
            this.status = 2;
        } else if (status.equals("E")) {
            this.status = 3;
        } else {
            throw new IllegalArgumentException("[" + status + "] is " +
            "invalid status");
        }
    }
    
    public String getHostName() {
        return this.hostName;
    }
    
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(id).append(" , ");
        buffer.append(isMR).append(" , ");
        buffer.append(status).append(" ,");        
        buffer.append(url).append(" , ");
        buffer.append(hostName).append(" , ");
        buffer.append(isChanged).append("]");
        
        return buffer.toString();
    }
    
    public boolean equals(Object obj) {
        if (obj == this) return true;
        
        if (!(obj instanceof NDComponentInfo)) {
            return false;
        }
        
        NDComponentInfo compInfo = (NDComponentInfo) obj;
        
        // Equality requires the inherited fields to match as well as the MR flag and host name.
        return super.equals(compInfo) && 
               (this.isMR == compInfo.isMR) &&
               this.hostName.equals(compInfo.hostName);
    }
    
    public int hashcode() {
        return this.isMR + this.hostName.length();
    }
    
    /**
     * Builds a NDComponentInfo from a YooHoo component info code:
     * bit 7 is the MR flag, bits 2-6 the component id and bits 0-1 the status.
     * Returns null for a zero code.
     */
    public static NDComponentInfo getInstanceFromYooHooInfo(byte componentInfoCode,
            String hostIp, int port,  String hostName) {
        // A zero code yields null; otherwise, for example, 0x8E gives isMR (0x80 >>> 7) = 1, id
        // (0x0C >>> 2) = 3 and status 2, which getStatusString renders as "O".
        if (componentInfoCode == (byte) 0x0)
            return null;
                
        int isMR = (componentInfoCode & 0x80) >>> 7;
        int componentId = (componentInfoCode & 0x7c) >>> 2;
        
        if (componentId > 31) {
            return null;
        }
        
        int status = (componentInfoCode & 0x3);
        String url = "http://" + hostIp + ":" + port + "/";
        
        return new NDComponentInfo(componentId, url, status, hostName, isMR);
    }
    
    public Object clone() throws CloneNotSupportedException {
        // The copy is built through the constructor rather than Object.clone, so the changed flag,
        // which the constructor does not take, is copied separately.
        NDComponentInfo compInfo = 
            new NDComponentInfo(this.id, this.url, this.status, this.hostName, isMR);
        compInfo.setChanged(isChanged);
        return compInfo;
    }
}
