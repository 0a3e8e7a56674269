package com.lordara.eam.pde;

import com.lordara.eam.base.IPList;
import com.lordara.eam.base.Time;
import com.lordara.eam.nls.CookieManager;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * This class implements simple constraints validation.
 * Subclasses define methods to convert internal Constraints 
 * classes into the format used in the policy repository. 
 * General constraints are defined here.
 */
public abstract class AbstractConstraints {
    protected int   authLevel;
    protected Time  time;
    protected IPList ipList;

    /**
     * Leaves time and ipList null, but getTime, getIP and every isValid dereference both, so they
     * must be assigned before use.
     */
    public AbstractConstraints() {
        authLevel = 0;
        time = null;
        ipList = null;
    }
    
    public AbstractConstraints(int authLevel, Time time, IPList ipList) {
        this.authLevel = authLevel;
        this.time = time;
        this.ipList = ipList;
    }
    public String getTime() {
        return time.writeRepository();
    }
    public String getIP() {
        return ipList.writeRepository();
    }

    public abstract String toString();

    /**
     * IsValid checks the request against its constraints.
     * @param req a user request.
     * @return Decision.OK if request is valid, otherwise the Decision for the constraint violated.
     */
    public Decision isValid(Request req) {
        // Checks run in the order time, IP, then auth level, and the first failure is returned, so
        // a request outside the time window reports OUT_OF_USE_TIME even if its IP is also
        // restricted.
        if (! time.checkConstraint()) {
            return Decision.OUT_OF_USE_TIME;
        }
        if (! ipList.checkConstraint(req.getClientIP())) {
            return Decision.RESTRICTED_IP;
        }
        if (req.getTOA() <authLevel) {
            // The Decision is chosen by the required level, not by the level the request had.
            return Decision.getInstance(authLevel);
        }
        
        return Decision.OK;
    }

    /**
     * IsValid checks the request against its constraints.
     * @param req a user request.
     * @return Decision.OK if request is valid, otherwise the Decision for the constraint violated.
     */
    public Decision isValid(HttpServletRequest req) {
        if (! time.checkConstraint()) {
            return Decision.OUT_OF_USE_TIME;
        }
        String clientipStr = CookieManager.getCookieValue("LordaraEamUIP", req );
        // A missing IP cookie is treated as a restricted IP rather than skipped.
        if (clientipStr == null) {
            return Decision.RESTRICTED_IP;
        }
        byte [] clientip = new byte [4];
        StringTokenizer stok = new StringTokenizer( clientipStr, ".");
        clientip[0] = (byte) Integer.parseInt(stok.nextToken());
        clientip[1] = (byte) Integer.parseInt(stok.nextToken());
        clientip[2] = (byte) Integer.parseInt(stok.nextToken());
        clientip[3] = (byte) Integer.parseInt(stok.nextToken());
        if (! ipList.checkConstraint(clientip)) {
            return Decision.RESTRICTED_IP;
        }
        String toaStr = CookieManager.getCookieValue( "LordaraEamUTOA", req);
        // A missing TOA cookie counts as level 0, which fails whenever authLevel is above 0.
        int toa = (toaStr == null) ? 0 : new Integer(toaStr).intValue();
        if(toa < authLevel){
            return Decision.getInstance(authLevel);
        }
        
        return Decision.OK;
    }
    
    public Decision isValid( String userIP, int toa ){
        if (! time.checkConstraint()) {
            return Decision.OUT_OF_USE_TIME;
        }
        
        byte [] clientip = new byte [4];
        StringTokenizer stok = new StringTokenizer( userIP, ".");
        // Same parsing as the cookie variant; a non-numeric part throws NumberFormatException.
        clientip[0] = (byte) Integer.parseInt(stok.nextToken());
        clientip[1] = (byte) Integer.parseInt(stok.nextToken());
        clientip[2] = (byte) Integer.parseInt(stok.nextToken());
        clientip[3] = (byte) Integer.parseInt(stok.nextToken());
        if (! ipList.checkConstraint(clientip)) {
            return Decision.RESTRICTED_IP;
        }
        if(toa < authLevel){
            return Decision.getInstance(authLevel);
        }
        return Decision.OK;
    }
}
