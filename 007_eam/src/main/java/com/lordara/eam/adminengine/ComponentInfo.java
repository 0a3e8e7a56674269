/*
 * Abstract base holding a component's numeric id, url, status and a change flag, with the readable
 * identifier looked up from ConfigHelper by id on each call rather than stored. Equality and
 * hashing rest on id, status and url only, and each subclass must supply its own clone.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.config.ConfigureException;

import org.apache.log4j.Logger;

public abstract class ComponentInfo implements Cloneable {
    private static Logger logger = Logger.getLogger(ComponentInfo.class);
    protected int id;
    protected String url;
    protected int status;
    protected boolean isChanged;

    public ComponentInfo() {
    }

    public ComponentInfo(int id, String url, int status) {
        this.id = id;
        this.url = url;
        this.status = status;
        this.isChanged = false;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Yields null, after logging an error, when ConfigHelper raises ConfigureException for this
     * id; toString then prints that null.
     */
    public String getIdentifier() {
        String identifier = null;
        try {
            identifier = ConfigHelper.getComponentIdentifier(id);
        } catch (ConfigureException e) {
            logger.error("Component that has id [" + id + "] is not registered");
        }
        return identifier;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String componentIp) {
        this.url = componentIp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean isChanged) {
        this.isChanged = isChanged;
    }

    public String toString() {
        return "[" + id + ", " + getIdentifier() + ", " + url + ", " + status + ", " + isChanged + "]";
    }

    /**
     * Two components are equal when id, status and url match; the isChanged flag is ignored.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ComponentInfo)) {
            return false;
        }
        ComponentInfo componentInfo = (ComponentInfo) obj;
        return componentInfo.id == this.id && componentInfo.status == this.status
                && componentInfo.url.equals(this.url);
    }

    /**
     * Sums id, status and url length, so id 3, status 1 and a 10-character url give 14; equal
     * objects therefore share a hash.
     */
    public int hashCode() {
        return id + status + url.length();
    }

    public abstract Object clone() throws CloneNotSupportedException;
}
