package com.lordara.eam.adminengine;

import com.lordara.util.ArrayComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 데몬과 AdminEngine 의 연결관리를 감사하기 위한 Table을 다루는 클래스
 *
 */
public class LoginTable {

        /**
         * Each entry is a List with index 0 the admin id, 1 the last refresh Date, 2 the isAdmin
         * flag and 3 the nonce bytes. latelyList receives entries expired by scanTable() and
         * otherUsedList entries evicted by scanTable(String).
         */
        private List loginList = new ArrayList();
        private List latelyList = new ArrayList();
        private List otherUsedList= new ArrayList();

    /**
     * LoginTable 로거
     *
     */
    private final static Logger logger = Logger.getLogger( LoginTable.class );

    /**
     * 관리자가 테이블에 있는지 검사.
     *
     * @param adminid 리스트에 있는지 조사하려는 관리자 ID
     * @return 리스트 안에 있으면 true 아니면 false
     */
        public synchronized boolean isInTable (String adminid) {
        // Expired entries are purged first, so a stale login counts as absent. Calling this
        // therefore changes the table.
        scanTable();
        List smallList;
        for (int i = 0; i < loginList.size(); i++) {
            smallList = (List)loginList.get(i);
            if(adminid.equals((String)smallList.get(0)) ) {
                return true;
            }
        }
                return false;
        }

        /**
         * 현재 가지고 있는 Token 의 유효함을 유지시키기 위한 함수
         *
         * @param adminid 관리자 ID
         * @param nonce 검사를 위해 사용한 nonce
         * @return LoginTable 항목의 갱신 성공여부
         */
        public synchronized boolean keepAlive (String adminid, byte[] nonce) {
                if(isInTable(adminid)) {
                    List smallList;
                    for (int i = 0; i < loginList.size(); i++) {
                        smallList = (List)loginList.get(i);
                        // Both id and nonce must match. The same id with another nonce is not
                        // refreshed.
                        if((adminid.equals((String)smallList.get(0)) ) && (ArrayComparator.equals(nonce, (byte[])smallList.get(3) ))) {
                            smallList.set(1, new Date());
                            return true;
                        }
                    }
                }
                return false;
        }

        /**
         * 관리자 로그인시 실질적으로 수행되는 함수이다.
         *
         * @param adminid 추가하려는 관리자 ID
		 * @param nonce 관리자 nonce
		 * @param isAdmin Admin 여부
         * @return 추가에 성공하면 true 아니면 false
         */
        public synchronized boolean loginAlive (String adminid, byte[] nonce, String isAdmin)  {
                // At most one entry per id. A second login is refused until the first expires or
                // is evicted.
                if(isInTable(adminid)) {
                        return false;
                }
                List smallList = new ArrayList();
                smallList.add(0, adminid);
                smallList.add(1, new Date());
                smallList.add(2, isAdmin);
                smallList.add(3, nonce);

                loginList.add(smallList);
                return true;
        }

        /**
         * Table 을 Scan 하여 1분 이상 갱신되지 않은 항목을 제거한다.
         *
         */
        private void scanTable () {
                Calendar cal = Calendar.getInstance();
                Calendar incal = Calendar.getInstance();

        // Walks backward so that remove(i) does not shift entries not yet visited.
        for (int i = loginList.size()-1; i >= 0; i--) {
            if (loginList.get(i) != null) {
                List smallList = (List)loginList.get(i);
                // Cloned so that adding the timeout does not move the stored refresh time.
                Date indate = (Date)((Date)smallList.get(1)).clone();
                // Refreshed at t, the entry is dropped by the first scan after t+60000 ms.
                indate.setTime(indate.getTime()+60000);
                        incal.setTime(indate);
                if (cal.after(incal)) {
                    loginList.remove(i);
                    latelyList.add(smallList);
                    }
            }
        }
        }

    /**
     * 이중 로그인 하려는 사람이 있는지 조사한다. 만일 동시 접속이 있을 경우 이전에 로그인 시킨 사람을 로그인 테이블에서 제거한다.
     *
     * @param userid 관리자 ID
     * @return 테이블에서 로그인 되어 있던 사람을 아웃시켰으면 true 아니면 false
     */
    public synchronized boolean scanTable(String userid) {
        int n = loginList.size();
        for (int i = 0; i < n; i++) {
            List smallList = (List)loginList.get(i);
            if(userid.equals(smallList.get(0))) {
                otherUsedList.add(smallList);
                // Returns right after remove, so the index shift is harmless. Only the first match
                // is evicted.
                loginList.remove(i);
                return true;
            }
        }

        return false;
    }

    /**
     * 데몬의 동시 접속을 검사하기 위한 테이블을 변경한다.
     *
     * @param userid 검사 하려는 관리자 ID
     * @param nonce 해당 로그인시 nonce
     * @return 이전에 들어왔던 관리자 아이디들에 있으면 false, 없으면 true
     */
    public synchronized boolean isResetDaemon(String userid, byte[] nonce) {

        // Returns false if this id and nonce pair was evicted or expired earlier, and true if
        // neither list holds it.
        Iterator i = otherUsedList.iterator();

        while (i.hasNext()) {
            List smallList = (List)i.next();
            if((userid.equals((String)smallList.get(0)) ) && (ArrayComparator.equals(nonce, (byte[])smallList.get(3) ))) {
                return false;
            }
        }
        i = latelyList.iterator();
        while (i.hasNext()) {
            List smallList = (List)i.next();

            if((userid.equals((String)smallList.get(0)) ) && (ArrayComparator.equals(nonce, (byte[])smallList.get(3) ))) {
                return false;
            }
        }
        return true;		// 데몬 교체해야 한다.
        }

    /**
     * 테이블의 유효크기를 반환한다.
     *
     * @return 테이블의 유효크기
     */
        public int getSize() {
        // Counts entries without purging expired ones first.
        return loginList.size();
    }

    /**
     * 현재 유지되고 있는 관리자 외의 관리자들의 목록을 반환한다.
     *
     * @param adminid 현재 유지되고 있는 관리자 ID
     * @return 해당 관리자를 제외한 관리자 목록
     */
    public synchronized Vector otherVector(String adminid) {
        Vector v = new Vector(loginList.size(),1);
        int n = loginList.size();
        for (int j = 0; j < n; j++) {
            List smallList = (List)loginList.get(j);
            if (adminid.equals(smallList.get(0).toString())) {
                continue;
            }
            // The result is flat: each other admin adds its four fields in a row, in table order.
            for (int i = 0; i < smallList.size(); i++) {
                v.add(smallList.get(i));
            }
        }

        return v;
    }

    /**
     * 로그인 한 사람을 벡터의 테이블 형태로 변환한다.
     *
     * @param adminid 현재 유지되고 있는 관리자 ID
     * @return 테이블화된 로그인한 사람 정보
     */
    public Vector toVector(String adminid) {
        int n = loginList.size();
        for (int j = 0; j < n; j++) {
            List smallList = (List)loginList.get(j);
            if (adminid.equals(smallList.get(0).toString())) {
                // Returns a copy of the entry, so editing it leaves the table unchanged. An id not
                // logged in gives an empty Vector.
                return new Vector(smallList);
            }
        }
        return new Vector(1);
    }

}
