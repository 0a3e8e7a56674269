package com.lordara.eam.api;

import com.lordara.eam.base.IPList;
import com.lordara.eam.base.Time;
import com.lordara.eam.pde.AbstractConstraints;

import java.util.Vector;

/**
 * 사용자의 Constraints를 표현하는 클래스
 *
 * @see        NXContext
 */
public class NXConstraints extends AbstractConstraints
{

    /**
     * 생성자
     */
    public NXConstraints()
    {
        super();
    }

    /**
     * 생성자
     *
     * @param authLevel  인증 레벨(권한 레벨과는 다름)
     * @param ipList TOA Constraints
     * @param time Time based Constraints
     */
    public NXConstraints(int authLevel, IPList ipList, Time time)
    {
        this.authLevel = authLevel;
        this.ipList = ipList;
        this.time = time;
    }

    /**
     * 생성자
     *
     * constraints 저장소를 읽어서 NXConstraints 객체로 변환을 위한 생성자.
     *
     * @param aVec Constraints정보를 저장소에서 읽어들여서 인증 레벨, IP 목록, 시간 순으로 나열한 vector
     */
    public NXConstraints(Vector aVec)
    {
        Integer authInt = (Integer) aVec.get(0);
        String ipListStr = (String) aVec.get(1);
        String timeStr = (String) aVec.get(2);

        int authLevel = authInt.intValue();
        IPList ipList = new IPList();
        Time time = new Time();

        if (!ipListStr.equals(""))
        {
            ipList.readRepository(ipListStr);
        }

        if (!timeStr.equals(""))
        {
            time.readRepository(timeStr);
        }

        this.authLevel = authLevel;
        this.ipList = ipList;
        this.time = time;

    } // end NXConstraints(Vector vec) -- from save data


    /**
     * NXConstraints를 텍스트 형태로 반환하는 메소드.
     * 값이 없는 항목은 empty string으로 표시한다.
     */
    public String toString()
    {
        return "NXConstraints : " +
            authLevel + " - " +
            (ipList == null ? "" : ipList.toString()) + " - " +
            (time == null ? "" : time.toString()) ;
    } // end public String toString()

    /**
     * user의 인증 레벨을 반환한다.
     */
    public int getTOA()
    {
        return authLevel;
    }


} // NXConstraints End
