package com.lordara.eam.base;

import com.lordara.util.Hex;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

 /**
 * Class for IP list.
 */
public class IPList {
    /**
     * ipListClass is still null when this runs, so loadClass is always called here.
     */
    private static Logger logger = Logger.getLogger(IPList.ipListClass==null?(ipListClass=loadClass("com.lordara.eam.base.IPList")):IPList.ipListClass);

    private List list;

    /**
     *  Separator between the fields of the IP list string.
     */
    public final static String SEPARATOR = "|";
    /**
     *  ALLOW Y
     */
    public final static String ALLOW_TRUE = "Y";
    /**
     *  ALLOW N
     */
    public final static String ALLOW_FALSE = "N";

    /**
     * Creates an empty IPList.
     */
    public IPList() {
        list = new LinkedList();
    }

    /**
     * Inserts an IPSet at the given index.
     *
     * @param index
     * @param ip the ip string in the format "a.b.c.d"
     * @param bitmask the ip string in the format "m.n.x.y"
     * @param isAllow allow if true, disallow otherwise
     * @exception NumberFormatException if ip string is in bad format.
     */
    public void add(int index, String ip, String bitmask, boolean isAllow) {
        list.add(index, new IPSet(ip, bitmask, isAllow));
    }

    /**
     * Appends an IPSet.
     *
    * @param ip the ip string in the format "a.b.c.d"
     * @param bitmask the ip string in the format "m.n.x.y"
     * @param isAllow allow if true, disallow otherwise
     * @exception NumberFormatException if ip string is in bad format.
     */
    public void add(String ip, String bitmask, boolean isAllow) {
        list.add(new IPSet(ip, bitmask, isAllow));
    }

    /**
     * Remove an IP set.
     * @param index of IPSet
     */
    public void remove(int index) {
        list.remove(index);
    }

    /**
     * Returns the number of IPSets in the IPList
     */
    public int size() {
        return list.size();
    }

    /**
     * Returns a String representing the IP at index.
     */
    public String getIPAt(int i) {
        IPSet ipset = (IPSet)list.get(i);
        return ipset.ipStr;
    }

    /**
     * Returns a bitmask at the specified location
     */
    public String getBitmaskAt(int i) {
        IPSet ipset = (IPSet)list.get(i);
        return ipset.bmStr;
    }

    /**
     * Returns a boolean at the specified location
     */
    public boolean getIsAllowAt(int i) {
        IPSet ipset = (IPSet)list.get(i);
        return ipset.isAllow;
    }
    /**
     * Returns the IPSet at the specified location
     */
    public Object get(int i) {
        return list.get(i);
    }

    /**
     * Checks whether the clientip is allowed with each IP-conditions of this IPList.
     *
     * @param clientip must be 4 bytes of IP address.
     */
    public boolean checkConstraint(byte[] clientip) {
        // Checked before the loop, which reads indexes 0 to 3 of both arrays.
        if(clientip.length != 4) throw new IllegalArgumentException("clientip must be 4 bytes");
        logger.debug("MEMMING: checkConstraint IP=" + Hex.dumpHex(clientip));

        // An empty list allows everyone, unlike a non-empty list with no match.
        if(list.size() == 0) return true; // if nothing is set, default is all allowed.
        IPSet ipset;
        ListIterator iterator = list.listIterator();
        while(iterator.hasNext()) {
            ipset = (IPSet)iterator.next();
            byte result = 0;
            for(int i=0; i<4; i++) {
                result |= ~(~(clientip[i] ^ ipset.ip[i]) | ~ipset.bitmask[i]);
            }
            // The first matching entry decides, so order counts; add(index, ...) can put a rule
            // ahead of broader ones.
            if(result == 0) {
                return ipset.isAllow;
            }
        }
        // A non-empty list denies any address that no entry matches.
        return false;
    }

    /**
     * Write IP list as a string with "|" separator.
     */
    public String writeRepository() {
        StringBuffer sb = new StringBuffer();
        int n = size();
        for(int i=0; i<n; i++) {
            sb.append(getIPAt(i));
            sb.append(SEPARATOR);
            sb.append(getBitmaskAt(i));
            sb.append(SEPARATOR);
            sb.append(getIsAllowAt(i)?ALLOW_TRUE:ALLOW_FALSE);
            sb.append(SEPARATOR);
        }
        return sb.toString();
    }

    /**
     * Read IP list from a string with "|" separator, replacing the contents of this IPList.
     * @exception IllegalArgumentException if string is not in the form of IP list. 
     */
    public void readRepository(String ipListStr) {
        // StringTokenizer skips empty tokens, so the trailing separator and doubled separators are
        // ignored, and an empty string gives an empty list.
        StringTokenizer tokenizer = new StringTokenizer(ipListStr, SEPARATOR);
        // The old entries are dropped before parsing, so a failure part way leaves only the
        // entries read so far.
        list = new LinkedList();
        try {
            while(tokenizer.hasMoreTokens()) {
                String ip = tokenizer.nextToken();
                String bitmask = tokenizer.nextToken();
                String isAllowStr = tokenizer.nextToken();
                boolean allow;
                if(ALLOW_TRUE.equals(isAllowStr)) allow = true;
                else if(ALLOW_FALSE.equals(isAllowStr)) allow = false;
                else throw new IllegalArgumentException("Illegal isAllowed [" + isAllowStr + "]");
                add(ip, bitmask, allow);
            }
        } catch(NoSuchElementException nsee) {
            throw new IllegalArgumentException("Separator lacks");
        }
    }

    public boolean equals(Object target) {
        if(this == target) return true;
        if(!(target instanceof IPList)) return false;
        IPList list2 = (IPList)target;
        if(list.size() != list2.size()) return false;
        for(int i=0; i<list.size(); i++)
            if(!list.get(i).equals(list2.get(i)))
                return false;
        return true;
    }

    public int hashCode() {
        // Equal lists always have equal sizes, so this agrees with equals.
        return size();
            
    }

    public String toString() {
        return list.toString();
    }    

    class IPSet {
        String ipStr, bmStr;
        byte[] ip = new byte[4];
        byte[] bitmask;
        boolean isAllow;
        /**
         * Only the first four dotted parts are read; any further parts are ignored.
         */
        IPSet(String ip, String bitmask, boolean isAllow) {
            StringTokenizer stok = new StringTokenizer(ip, ".");
            this.ip[0] = parseByte(stok.nextToken());
            this.ip[1] = parseByte(stok.nextToken());
            this.ip[2] = parseByte(stok.nextToken());
            this.ip[3] = parseByte(stok.nextToken());
            this.bitmask = new byte[4];
            stok = new StringTokenizer(bitmask, ".");
            this.bitmask[0] = parseByte(stok.nextToken());
            this.bitmask[1] = parseByte(stok.nextToken());
            this.bitmask[2] = parseByte(stok.nextToken());
            this.bitmask[3] = parseByte(stok.nextToken());
            ipStr = ip;
            bmStr = bitmask;
            this.isAllow = isAllow;
            logger.debug("MEMMING: new IP=" + Hex.dumpHex(this.ip));
            logger.debug("MEMMING: new Bitmask=" + Hex.dumpHex(this.bitmask));
        }

        /**
         * Changes unsigned byte range (0-255) to signed byte range (-128-127)
         */
        public byte parseByte(String value) {
            // Non-numeric input throws NumberFormatException. Example: "200" becomes (byte)-56.
            int ret = Integer.parseInt(value);
            if(ret<0 || ret>255) throw new IllegalArgumentException(value + " is not byte value.");
            return (byte)ret;
        }

        public boolean equals(Object target) {
            if(this == target) return true;
            if(!(target instanceof IPSet)) return false;
            IPSet ipset = (IPSet)target;
            if(!Arrays.equals(ipset.ip, this.ip)) return false;
            if(!Arrays.equals(ipset.bitmask, this.bitmask)) return false;
            if(ipset.isAllow != this.isAllow) return false;
            return true;
        }

        public int hashCode() {
            return ipStr.length() + bmStr.length();
        }

        public String toString() {
            return ipStr + " " + bmStr + " " + isAllow;
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("$Id: IPList.java,v 1.2 2006/12/06 01:09:12 devuser Exp $");
    }

    static Class ipListClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
