/*
 * Holds an ordered list of IPv4 address and mask rules, each marked allow or deny, and decides
 * whether a 4-byte client address is permitted by the first rule whose masked bits match it. Rules
 * arrive as dotted strings that the inner IPSet parses into byte arrays while keeping the original
 * text. checkConstraint walks the rules in list order. writeRepository and readRepository turn the
 * whole list into one pipe-separated string of triples and back, and readRepository replaces any
 * rules already held.
 */
package com.lordara.eam.base;

import com.lordara.util.Hex;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class IPList
{

    private static Logger logger = Logger.getLogger(IPList.class);
    /**
     * Holds IPSet objects; their order matters because checkConstraint returns on the first match.
     */
    private List list;
    public static final String SEPARATOR = "|";
    public static final String ALLOW_TRUE = "Y";
    public static final String ALLOW_FALSE = "N";

    public IPList ()
    {
        list = new LinkedList();
    }

    /**
     * Lets a caller put a rule ahead of existing ones. The IPSet is built before the list is
     * touched, so a parse failure leaves the list unchanged.
     */
    public void add (int index, String ip, String bitmask, boolean isAllow)
    {
        list.add(index, new IPSet(ip, bitmask, isAllow));
    }

    public void add (String ip, String bitmask, boolean isAllow)
    {
        list.add(new IPSet(ip, bitmask, isAllow));
    }

    public void remove (int index)
    {
        list.remove(index);
    }

    public int size ()
    {
        return list.size();
    }

    public String getIPAt (int i)
    {
        IPSet ipset = (IPSet) list.get(i);
        return ipset.ipStr;
    }

    public String getBitmaskAt (int i)
    {
        IPSet ipset = (IPSet) list.get(i);
        return ipset.bmStr;
    }

    public boolean getIsAllowAt (int i)
    {
        IPSet ipset = (IPSet) list.get(i);

        return ipset.isAllow;
    }

    public Object get (int i)
    {
        return list.get(i);
    }

    /**
     *
     * @param clientip byte[4]
     * @return true if the list is empty or the first IPSet matching the clientip
     * has 'isAllow' set to true.
     */
    public boolean checkConstraint (byte[] clientip)
    {
        // The address must be exactly four raw bytes, in the same order as the dotted parts of
        // each rule.
        if (clientip.length != 4) {
            throw new IllegalArgumentException("clientip must be 4 bytes");
        }
        logger.debug("MEMMING: checkConstraint IP=" + Hex.dumpHex(clientip));

        // With no rules at all, every client is allowed.
        if (list.size() == 0) {
            return true;
        }

        ListIterator li = list.listIterator();
        while (li.hasNext()) {
            IPSet ipset = (IPSet) li.next();
            // collect the masked differing bits; no bit left means a match
            byte a = 0;
            for (int i = 0; i < 4; ++i) {
                a = (byte) (a | ((clientip[i] ^ ipset.ip[i]) & ipset.bitmask[i]));
            }
            if (a == 0) {
                return ipset.isAllow;
            }
        }

        // A non-empty list in which no rule matched denies the client.
        return false;
    }

    public String writeRepository ()
    {
        StringBuffer sb = new StringBuffer();
        int n = size();

        for (int i = 0; i < n; i++) {
            // Writes the strings as they were entered rather than the parsed bytes, so the text
            // round-trips unchanged.
            sb.append(getIPAt(i));
            sb.append(SEPARATOR);
            sb.append(getBitmaskAt(i));
            sb.append(SEPARATOR);
            sb.append((getIsAllowAt(i) ? ALLOW_TRUE : ALLOW_FALSE));
            sb.append(SEPARATOR);
        }

        return sb.toString();
    }

    /**
     * format = (((ip separator bitmask separator isAllow separator)+)?)
     */
    public void readRepository (String ipListStr)
    {
        // StringTokenizer skips empty fields, so the trailing separator written by writeRepository
        // and any doubled separators produce no tokens.
        StringTokenizer stok = new StringTokenizer(ipListStr, SEPARATOR);
        String ip, bitmask, isAllowStr;
        boolean isAllow;

        // The old rules are dropped before parsing. If parsing fails partway, the list keeps only
        // the triples read up to that point.
        list = new LinkedList();

        try {
            while (stok.hasMoreTokens()) {
                ip = stok.nextToken();
                // A field count that is not a multiple of three runs out of tokens here and
                // becomes the "Separator lacks" exception.
                bitmask = stok.nextToken();
                isAllowStr = stok.nextToken();

                // Only the exact strings "Y" and "N" are accepted, and case matters.
                if (ALLOW_TRUE.equals(isAllowStr)) {
                    isAllow = true;
                } else if (ALLOW_FALSE.equals(isAllowStr)) {
                    isAllow = false;
                } else {
                    throw new IllegalArgumentException("Illegal isAllowed ["
                            + isAllowStr + "]");
                }

                // IPSet is built inside the try, so an address or mask with fewer than four dotted
                // parts is also reported as "Separator lacks". A non-numeric or out-of-range octet
                // propagates as IllegalArgumentException.
                add(ip, bitmask, isAllow);
            }
        } catch (NoSuchElementException nsee) {
            throw new IllegalArgumentException("Separator lacks");
        }

        return;
    }

    @Override
	public boolean equals (Object target)
    {
        if (this == target) {
            return true;
        }
        if (!(target instanceof IPList)) {
            return false;
        }

        IPList list2 = (IPList) target;
        if (list.size() != list2.size()) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            // Compares rules pairwise in order using IPSet.equals, so the same rules in a
            // different order are not equal.
            if (!list.get(i).equals(list2.get(i))) {
                return false;
            }
        }

        return true;
    }

    @Override
	public int hashCode ()
    {
        // Lists that are equal always have the same size, so size is a hash value consistent with
        // equals.
        return size();
    }

    @Override
	public String toString ()
    {
        return list.toString();
    }

    /**
     * A non-static inner class that uses the outer class's logger.
     */
    class IPSet
    {

        String ipStr;
        String bmStr;
        byte[] ip;
        byte[] bitmask;
        boolean isAllow;

        IPSet (String ip, String bitmask, boolean isAllow)
        {
            this.ip = new byte[4];
            StringTokenizer stok = new StringTokenizer(ip, ".");
            // Reads exactly four parts. Any extra parts are ignored, and fewer than four throw
            // NoSuchElementException.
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

            this.ipStr = ip;
            this.bmStr = bitmask;
            this.isAllow = isAllow;
            logger.debug("MEMMING: new IP=" + Hex.dumpHex(this.ip));
            logger.debug("MEMMING: new Bitmask=" + Hex.dumpHex(this.bitmask));
        }

        public byte parseByte (String value)
        {
            int ret = Integer.parseInt(value);
            // Accepts 0 to 255. The cast stores values above 127 as negative bytes, for example
            // 200 becomes -56, with the same bit pattern used by the mask test.
            if (ret < 0 || ret > 255) {
                throw new IllegalArgumentException(value + " is not byte value.");
            }
            return (byte) ret;
        }

        @Override
		public boolean equals (Object target)
        {
            if (this == target) {
                return true;
            }
            if (!(target instanceof IPSet)) {
                return false;
            }

            IPSet ipset = (IPSet) target;
            if (!Arrays.equals(ipset.ip, ip)) {
                return false;
            }
            if (!Arrays.equals(ipset.bitmask, bitmask)) {
                return false;
            }
            if (ipset.isAllow != isAllow) {
                return false;
            }

            return true;
        }

        @Override
		public int hashCode ()
        {
            return ipStr.length() + bmStr.length();
        }

        @Override
		public String toString ()
        {
            return ipStr + " " + bmStr + " " + isAllow;
        }
    }

    public static void main (String[] args) throws Exception
    {
        System.out.println("$Id: IPList.java,v 1.1 2010/09/14 05:33:29 devuser Exp $");
    }
}
