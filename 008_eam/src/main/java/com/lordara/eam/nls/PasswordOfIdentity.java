package com.lordara.eam.nls;

import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityAndKey;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.Fetcher;
import com.lordara.eam.cache.Preloader;
import com.lordara.eam.cache.SimpleFetcher;
import com.lordara.eam.cache.SimplePreloader;

import java.util.Vector;

/**
 * 사용자 아이디와 password, 그리고 사용가능 여부를 나타내주는 플래그를 가지는 클래스
 * 
 */
public final class PasswordOfIdentity implements Entity {

    /**
     * fetch) 조건에 해당하는 레코드(들)을 데이터베이스 등에서 가져온다.
     */
    private static Fetcher fetcher;

    /**
     * preload) 장래 필요할 것 같은 데이터를 데이터베이스 등에서 미리 가져온다.
     */
    private static Preloader preloader;

    /* immutable properties are explicitly listed */

    private final String userid;

    private final String password;

    private final String enable;

    /**
     * 기본 생성자
     * <p>
     * userid와 password, 그리고 enable 값이 빈 문자열이면서 Immutable 한 객체를 생성한다.
     * </p>
     */
    public PasswordOfIdentity() {
        password = "";
        userid = "";
        enable = "";
    }

    /**
     * 생성자
     * 
     * @param userid
     *            사용자 아이디
     */
    public PasswordOfIdentity(String userid, String password, String enable) {
        this.userid = userid;
        this.password = password;
        this.enable = enable;
    }

    /**
     * 이 엔티티는 preload 되지 않으므로, 사용 시 예외를 던지는 Preloader를 반환한다.
     * 
     * @see com.lordara.eam.cache.Entity#getPreloader()
     */
    public Preloader getPreloader() {
        preloader = new SimplePreloader("") {
            protected EntityAndKey translateResult(Vector result) {
                throw new UnsupportedOperationException(
                        "PasswordOfIdentity is not preloaded nor cached");
            }
        };
        return preloader;
    }

    /**
     * 조건에 해당하는 레코드(들)을 데이터베이스 등에서 가져오는 Loader 클래스의 객체
     * 
     * (non-Javadoc)
     * 
     * @see com.lordara.eam.cache.Entity#getFetcher()
     */
    public Fetcher getFetcher() {
        if (fetcher == null) {
            fetcher = new SimpleFetcher(
                    "GET_PASSWORD_AND_SALT_BY_USERID") {
                protected Entity translateResult(EntityKey key, Vector result) {
                    Vector row = (Vector) result.get(0);
                    String password = (String) row.get(0);
                    String enable = (String) row.get(2);
                    String userid = (String) key.get(0);
                    return new PasswordOfIdentity(userid, password, enable);
                }
            };
        }
        return fetcher;
    }

    /**
     * 사용자 아이디 정보를 가져오는 getter method
     * 
     * @return 사용자 아이디 정보
     */
    public String getUserid() {
        return userid;
    }

    /**
     * 사용자 패스워드 정보를 가져오는 getter method
     * 
     * @return 사용자 패스워드 정보
     */
    public String getPassword() {
        return password;
    }

    /**
     * 사용자 사용가능 정보를 가져오는 getter method
     * 
     * @return 사용자 사용가능 정보
     */
    public String getEnable() {
        return enable;
    }

    /**
     * @return userid that identify this entity
     */
    public String toString() {
        return "%%PoI[" + userid + "]";
    }

}
