package com.lordara.eam.base;

import com.lordara.eam.xmlrpc.Base64;
import com.lordara.eam.xmlrpc.Hex;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Time format
 *
 * unit = 0.5 hour (하루는 48개의 비트로 이루어진다.)
 * Sunday..Saturday
 *
 * Bit Structure
 *     00:00-00:30     00:30-01:00 ...
 * Su
 * Mo
 * Tu
 * We
 * Th
 * Fr
 * Sa
 *
 * Repository의 Base64로 인코딩된 값의 길이는 56이다.
 */
public class Time {

    /**
     * Logger
     */
    private static Logger logger =  Logger.getLogger(Time.class);

    /**
     * 내부 데이터
     */
    private final byte [] time = new byte[42];

    /**
     * 기본 생성자
     */
    public Time() {}

    /**
     * 초기 Time 값 생성자
     * @param timeStr Base64로 인코딩된 time
     * 
     */
    public Time(String timeStr){
        readRepository(timeStr);
    }

    /**
     * 파라미터들을 체크한다.
     * @param	weekday     요일의 Offset값
     * @param	halfHours   시간의 Offset값 0 - 47
     */
    private void checkParameters(int weekday, int halfHours) {
        if(weekday<0 || weekday>7 ) {
            throw new IllegalArgumentException("Weekday must be between 0 and 6");
        }
        if(halfHours<0 || halfHours>47) {
            throw new IllegalArgumentException("HalfHours must be between 0 and 47");
        }
    }

    
    /**
     * Time 설정을 얻는다.
	 * @param	weekday     요일의 Offset값
	 * @param	halfHours   시간의 Offset값 0 - 47
     */
    public boolean get(int weekday, int halfHours) {
        checkParameters(weekday,halfHours);

        // Bits run slot by slot: each half-hour slot holds 7 consecutive bits, one per weekday
        // starting at Sunday. Example: Tuesday (2) at 09:30 (19) gives bit 2+19*7=135, so byte 16
        // and mask 0x80>>>7=0x01.
        int bitIndex = weekday + halfHours*7;
        int byteIndex = bitIndex /8;
        int bitReminder = bitIndex % 8;

        // 0x80>>>n counts bits from the most significant end of the byte; the mask keeps only the
        // target bit.
        byte boolByte = (byte)(time[byteIndex] & 0x80>>>bitReminder); 

        // A clear bit means the slot is set, so a new all-zero Time reports every slot as set.
        if (boolByte==0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * 해당 Time 설정을 해제한다.
     * @param	weekday     요일의 Offset값
     * @param	halfHours   시간의 Offset값 0 - 47
     */
    public void unset(int weekday, int halfHours) {
        checkParameters(weekday, halfHours);

        int bitIndex = weekday + halfHours*7;
        int byteIndex = bitIndex/8;
        int bitReminder = bitIndex % 8;

        // Unsetting turns the stored bit on; set and unset are inverted relative to the bit.
        time[byteIndex] = (byte)(time[byteIndex] | (0x80>>>bitReminder));
    }

    /**
     * 해당 Time을 설정한다.
     * @param	weekday     요일의 Offset값
     * @param	halfHours   시간의 Offset값 0 - 47
     */
    public void set(int weekday, int halfHours) {
        checkParameters(weekday,halfHours);

        int bitIndex = weekday + halfHours*7;
        int byteIndex = bitIndex/8;
        int bitReminder = bitIndex % 8;

        // Setting clears the bit, matching get() which treats 0 as set.
        time[byteIndex] = (byte)(time[byteIndex] & (~(0x80>>>bitReminder)));
    }

    /**
     * Repository로 부터 Base64로 읽어드림
     * @param timeStr base64로 인코딩된 문자열
     */
    public void readRepository(String timeStr){
        // 42 bytes (7 days x 48 half-hours = 336 bits) encode to exactly 56 Base64 characters, so
        // any other length is rejected before decoding. A null string throws NullPointerException
        // here.
        if (timeStr.length() != 56) {
            throw new IllegalArgumentException("length isn't 56! ["+timeStr+"]");
        }
        byte [] time = null;
        try {
            time = Base64.decode(timeStr.getBytes());
        }
        catch (IOException ioe) {
            // A decode failure surfaces as an unchecked exception carrying the offending string.
            throw new IllegalStateException(ioe.toString() + "[" + timeStr+"]");
        }
        // Only the first 42 decoded bytes are kept, copied into the existing array so the field
        // can stay final.
        System.arraycopy(time, 0, this.time, 0, 42);
    }

    /**
     * Repository에 Base64로 엔코딩하여 작성
     * @return Base64 encoded string
     */
    public String writeRepository() {
        try {
            // Produces the same 56-character form that readRepository() accepts.
            return new String(Base64.encode(time));
        }
        catch (IOException ioe) {
            throw new IllegalStateException(ioe.toString());
        }
    }

    /**
     * @return byte[] time
     */
    public byte[] getTime(){
        // Returns a copy, so callers cannot change the internal bits through it.
        byte[] res = new byte[42];
        System.arraycopy(time, 0, res, 0, 42);
        return res;
    }

    /**
     * equals()
     * 모든 바이트를 비교한다.
     */
    public boolean equals(Object anObject) {

        // 자신인가?
        if (this == anObject) {
            return true;
        }

        // Time instance인가?
        if (anObject instanceof Time) {
            byte [] anotherTime = ((Time) anObject).getTime();
            for (int i = 0; i < time.length; i++ ) {
                if (anotherTime[i] != time[i]) {
                    return false;
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // 같은 값이면 같은 16진 문자열이 생성된다.
        return Hex.byteArrayToHex(getTime()).indexOf("A");
    }

    /**
     * 현재 시각이 허용된 시간인지 검사한다.
     */
    public boolean checkConstraint() {
        GregorianCalendar calendar = new GregorianCalendar();

        int doc; // Day of Condition
        int cdof= calendar.get(Calendar.DAY_OF_WEEK); // NOTE:Sunday=1,,,,,,,Saturday=7
        switch (cdof) {
            // Calendar counts Sunday as 1; shift to the 0-based, Sunday-first index used by the
            // bit layout.
            case 1: doc = 0; break;
            case 2: doc = 1; break;
            case 3: doc = 2; break;
            case 4: doc = 3; break;
            case 5: doc = 4; break;
            case 6: doc = 5; break;
            case 7: doc = 6; break;
            default : throw new RuntimeException("바보");
        }

        int hours	= calendar.get(Calendar.HOUR_OF_DAY); // 0 ~ 23
        int minutes = calendar.get(Calendar.MINUTE);

        // Each hour maps to two slots, e.g. 14:45 gives 14*2+1=29. The current instant is read in
        // the default time zone.
        int halfHours = hours*2+(minutes<30?0:1);

        logger.debug("DEVUSER:DATE["+doc+","+halfHours+"]");
        return get(doc, halfHours);
    }

    public String toString() {
        // Returns the storable Base64 form, which the String constructor reads back.
        return writeRepository();
    }


    /**
     * @param args
     * @throws Exception
     */
    public static void main(String args[])
    throws Exception
    {
        System.out.println("$Id: Time.java,v 1.1 2010/09/14 05:33:28 jdoe Exp $");
    }
}
