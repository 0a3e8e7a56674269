/*
 * Turns a snapshot of per-host status reports into server records, a component index and the
 * current repository-manager (RM) choice, and serves them to monitoring and RM lookups. translate
 * passes a table keyed by host IP to the constructor. The constructor parses each host's stats
 * table into a ServerInfo and decodes its Base64 component bytes. As a side effect, decoding fills
 * compoHash and records the master and other RM hosts. The RM getters read those flags and resolve
 * a host to its URL through the parsed server list. The snapshot's creation time limits how long
 * getMonitoringList returns data.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.base.NoRepositoryManagerException;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.util.Base64Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

public class YooHooInfo {
    private static Logger logger = Logger.getLogger(YooHooInfo.class);
    /**
     * ServerInfo records, one per host, in the order the input table enumerates its keys.
     */
    private List servers;
    public static final int STATUS_NONE = 0;
    public static final int STATUS_PREPARE = 1;
    public static final int STATUS_OK = 2;
    public static final int STATUS_ERROR = 3;

    public static final String NO_WORK = "N";
    public static final String DO_WORK = "S";
    public static final String ING_WORK = "O";
    public static final String ERROR_WORK = "E";

    /**
     * Maps a component id, as a decimal string, to the list of distinct components with that id
     * across all hosts.
     */
    private Hashtable compoHash;
    /**
     * Host IP of the last RM component flagged as master; a later host overwrites an earlier one,
     * and the availability flag reflects only that last host's status.
     */
    private String masterRM;
    private boolean availableMasterRM = false;
    /**
     * Same as masterRM, but for RM components not flagged as master.
     */
    private String anyRM;
    private boolean availableAnyRM = false;

    /**
     * Zero means not loaded yet; makePort fills it from configuration.
     */
    private int port = 0;

    private Date date;
    /**
     * Seconds after creation during which getMonitoringList still returns data.
     */
    private int yoohooSecond = 20;
    /**
     * Holds the last ServerInfo built by make.
     */
    private ServerInfo serverInfo; // for Parsing

    public static YooHooInfo translate(Hashtable agasl) {
        YooHooInfo yoohooInfo = new YooHooInfo(agasl);
        return yoohooInfo;
    }

    private YooHooInfo(Hashtable gasl) {
        date = new Date();
        // An empty or null table loads the port eagerly and leaves no servers and both RM flags
        // false, so the RM getters throw.
        if (gasl == null || gasl.size() == 0) {
            makePort();
            compoHash = new Hashtable();
            servers = new ArrayList();
        } else {
            make(gasl);
        }
    }

    public Vector getServerList() {
        return new Vector(servers);
    }

    /**
     * Prefers the master RM and falls back to the other RM; with neither available it throws code
     * 9006.
     */
    public String getmasterRM() throws NoRepositoryManagerException {
        if (availableMasterRM) {
            return masterRM;
        } else if (availableAnyRM) {
            return anyRM;
        } else {
            throw new NoRepositoryManagerException(
                    9006,
                    "There are no RMs or all RMs are unavailable");
        }
    }

    public String getMasterRMUrl() throws NoRepositoryManagerException {
        if (availableMasterRM) {
            return makeUrlByIP(masterRM);
        } else if (availableAnyRM) {
            return makeUrlByIP(anyRM);
        } else {
            throw new NoRepositoryManagerException(
                    9006,
                    "There are no RMs or all RMs are unavailable");
        }
    }

    /**
     * Returns a placeholder string instead of throwing when no other RM is available, even if the
     * master is.
     */
    public String getSlaveRM() throws NoRepositoryManagerException {
        if (availableAnyRM) {
            return anyRM;
        } else {
            return "No Slave RM";
        }
    }

    public String getSlaveRMUrl() throws NoRepositoryManagerException {
        if (availableAnyRM) {
            return makeUrlByIP(anyRM);
        } else {
            return "No Slave RM";
        }
    }

    public String getAnyRM() throws NoRepositoryManagerException {
        Random random = new Random();
        // When both RMs are available, nextInt(2) yields 0 or 1 with equal odds, so each is picked
        // about half the time; with none available the code is 9007.
        int probability = random.nextInt(2);

        if (availableAnyRM && availableMasterRM) {
            if (probability == 0) {
                return anyRM;
            } else {
                return masterRM;
            }
        } else if (availableAnyRM) {
            return anyRM;
        } else if (availableMasterRM) {
            return masterRM;
        } else {
            throw new NoRepositoryManagerException(
                    9007,
                    "There are not RMs or All RMs are not avilable");
        }
    }

    public String getAnyRMUrl() throws NoRepositoryManagerException {
        try {
            return makeUrlByIP(getAnyRM());
        } catch (NoRepositoryManagerException nrme) {
            throw nrme;
        }
    }

    String makeUrlByIP(String IP) {

        Iterator i = servers.iterator();
        while (i.hasNext()) {
            ServerInfo si = (ServerInfo) i.next();

            if (si.hostip.equals(IP)) {
                return "http://" + IP + ":" + si.port + "/";
            }
        }

        logger.debug("servers: " + servers);
        throw new IllegalArgumentException(IP + "에 해당하는 port를 찾을 수 없음.");
    }

    public void makePort() {
        port = ConfigHelper.getPortByType("XML-RPC");
    }

    /**
     * (주)모니터링에 필요한 베이스 데이터 리턴 메소드
     */
    public Vector getMonitoringList() {

        Calendar pastCal = Calendar.getInstance();
        Calendar nowCal = Calendar.getInstance();
        // The data is stale 20 s after creation: created at t and called at t+25 s, now is after
        // t+20 s, so an empty Vector is returned.
        Date pastDate = new Date(date.getTime() + (yoohooSecond * 1000));
        pastCal.setTime(pastDate);

        if (nowCal.after(pastCal)) {
            return new Vector(1);
        }

        Vector resultVec = new Vector(servers.size(), 1);
        Vector componentVec = null;
        Vector mvec = null;
        Vector comvec = null;
        NDComponentInfo compo;
        ServerInfo serverforM;

        int n = servers.size();
        for (int i = 0; i < n; i++) {
            serverforM = (ServerInfo) servers.get(i);
            {
                mvec = null;
                // Each row holds nine fields in fixed order (IP, name, port, used memory, total
                // memory, CPU user, load average, CPU sys, CPU idle), followed at index 9 by the
                // component status vector.
                mvec = new Vector(10, 1);
                mvec.add(serverforM.hostip);
                mvec.add(serverforM.servername);
                mvec.add(serverforM.port);
                mvec.add(serverforM.memory1);
                mvec.add(serverforM.memory2);
                mvec.add(serverforM.cpu_u);
                mvec.add(serverforM.cpu1); // load-average
                mvec.add(serverforM.cpu_s);
                mvec.add(serverforM.cpu_i);
            }
            componentVec = serverforM.componentVec;

            comvec = new Vector(31, 1);
            // Every id from 1 to 31 gets one slot at position j-1: the status string of the first
            // component with that id, or NO_WORK when the host has none.
            for (int j = 1; j <= 31; j++) {
                {
                    boolean found = false;
                    int l = componentVec.size();
                    for (int k = 0; k < l; k++) {
                        compo = (NDComponentInfo) componentVec.elementAt(k);
                        if (compo.getId() == j) {
                            comvec.add(String.
                                       valueOf(compo.getStatusString()));
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        comvec.add(NO_WORK);
                    }
                }
            }
            mvec.add(comvec);
            resultVec.add(mvec);
        }
        return resultVec;
    }

    /**
     * Loads the port from configuration on first use when the table-based constructor did not.
     */
    public int getPort() {
        if (port == 0) {
            makePort();
        }

        return port;
    }

    private void make(Hashtable gasl) {
        servers = new ArrayList();
        Enumeration keys = gasl.keys();
        String hostip;
        Hashtable asl;
        while (keys.hasMoreElements()) {
            hostip = (String) keys.nextElement();
            asl = (Hashtable) gasl.get(hostip);

            serverInfo = ServerInfo.getInstance();
            serverInfo.hostip = hostip;
            serverInfo.servername = (String) asl.get("Host name");
            // The port is taken through toString, so any value type works; a missing key throws
            // NullPointerException out of the constructor.
            serverInfo.port = asl.get("Host port").toString();
            // CPU values must be Double and are truncated by intValue, so 1.75 becomes "1"; the
            // memory fields accept any Number.
            serverInfo.cpu1 = String.valueOf(
                    ((Double) asl.get("CPU 1-load avr")).
                    intValue());
            serverInfo.cpu_u = String.valueOf(
                    ((Double) asl.get("CPU User")).intValue());
            serverInfo.cpu_s = String.valueOf(
                    ((Double) asl.get("CPU Sys")).intValue());
            serverInfo.cpu_i = String.valueOf(
                    ((Double) asl.get("CPU Idle")).intValue());
            serverInfo.memory1 = new Double(
                    ((Number) asl.get("Memory used")).
                    doubleValue());
            serverInfo.memory2 = new Double(
                    ((Number) asl.get("Memory total")).
                    doubleValue());
            serverInfo.bandwidth = (Integer) asl.get("Bandwidth");
            // Must run after hostip, servername and port are set, because the decoder reads them
            // from serverInfo.
            serverInfo.componentVec = decodeComponentInfos(serverInfo, // cross-referential
                    (String) asl.get("component info"));
            servers.add(serverInfo);
        }
    }

    private Vector decodeComponentInfos(ServerInfo server,
                                        String encodedComponentInfo) {

        Vector componentVec = new Vector(10, 10);

        String hostip = server.hostip;
        String hostname = server.servername;
        // Parsed outside the try, so a non-numeric port throws NumberFormatException out of make
        // and translate.
        int port = Integer.parseInt(server.port);

        try {
            if (compoHash == null) {
                compoHash = new Hashtable();
            }

            byte[] cas = Base64Util.decode(
                    encodedComponentInfo.getBytes());

            // Each decoded byte describes one component; bytes for which the factory returns null
            // are skipped.
            for (int j = 0; j < cas.length; j++) {
                NDComponentInfo compoInfo = NDComponentInfo.
                        getInstanceFromYooHooInfo(
                                cas[j], hostip, port, hostname);
                if (compoInfo != null) {
                    // The first component with a given id creates a new list; later ones are added
                    // only if the list does not already contain an equal entry.
                    List list = (List) compoHash.get(String.valueOf(
                            compoInfo.getId()));
                    if ((list != null) && !list.contains(compoInfo)) {
                        list.add(compoInfo);
                    } else if (list == null) {
                        list = new ArrayList();
                        list.add(compoInfo);
                        compoHash.put(String.valueOf(compoInfo.getId()), list);
                    }

                    // Only the component whose id matches the configured "RM" id counts; getIsMR 1
                    // marks the master, and any status other than STATUS_OK clears the matching
                    // availability flag.
                    if (compoInfo.getId() == ConfigHelper.getComponentIDByIdentifier("RM")) {
                        if (compoInfo.getIsMR() == 1) {
                            masterRM = hostip;
                            if (compoInfo.getStatus() == STATUS_OK) {
                                availableMasterRM = true;
                            } else {
                                availableMasterRM = false;
                            }
                        } else {
                            anyRM = hostip;
                            if (compoInfo.getStatus() == STATUS_OK) {
                                availableAnyRM = true;
                            } else {
                                availableAnyRM = false;
                            }
                        }
                    }

                    // Builds a separate instance for the server's own vector, so the objects in
                    // compoHash and in componentVec are distinct.
                    NDComponentInfo componentInfo = NDComponentInfo.
                            getInstanceFromYooHooInfo(
                                    cas[j], hostip, port, hostname);

                    componentVec.add(componentInfo);
                }
            }
        } catch (IOException ioe) {
            logger.error("Base64 Util failed.", ioe);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return componentVec;
    }

    /**
     * Returns the table held in the field itself.
     */
    public Hashtable getCompoHash() {
        return compoHash;
    }
}
