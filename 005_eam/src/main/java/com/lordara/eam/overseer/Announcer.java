package com.lordara.eam.overseer;

import com.lordara.cryptox.BadPaddingException;
import com.lordara.eam.base.AdvancedProperties;
import com.lordara.eam.base.CipherOfficer;
import com.lordara.eam.xmlrpc.Base64;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 상태가 바뀐 Non-ND-Component에 알려줄 Data를 취합하고, Non-ND-Component에 announce하는 추상 클래스이다.
 * 파생 클래스는 각 파생 클래스마다 다른 데이터를 <code>Map</code>에 추가로 넣어준다.
 * 또한, announce하는 방법과 시점이 다를 경우 그 방법을 수정할 수 있다.
 * <br><b>Called by</b><br>
 * Overseer
 * <br>
 */
public abstract class Announcer implements Runnable {
    private static Logger logger = Logger.getLogger(Announcer.class);
    
    public static final String SE = "SE";
    public static final String NLS = "NLS";
    
    private boolean isCipher = false;
    
    private String type;
    
    public String getType() {
        return type;
    }

    protected void setType(String type) {
        this.type = type;
    }

    /**
     * announce할 Non-ND-Component의 정보
     */
    protected NonNDComponentInfo nonNDComponent;
    /**
     * 전송 시 인자값으로 넘어가는 command값
     */
    protected String command = "set";
    /**
     * Overseer가 가진 모든 상태 정보
     */
    protected Map rawData;
    /**
     * <code>Sender</code>를 공장 생산(?)하는 역할을 한다.
     * <code>getSender(String)</code>함수를 가지고 있고 이를 overwrite해서
     * SenderFactory의 동작을 변경시킬 수 있다.
     */
    protected SenderFactory senderFactory;
    
    /**
     * <code>Announcer</code>의 생성자
     * @param nonNDComponent announce할 Non-ND-Component의 정보
     */
    public Announcer(NonNDComponentInfo nonNDComponent) {
        
        isCipher = nonNDComponent.isCipher();
        
        setNonNDComponent(nonNDComponent);
        
        rawData = new HashMap();
        
        senderFactory = new SenderFactory();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try {
            Map data = extractData(rawData);
            
            if( !isCipher ) {
                announce(nonNDComponent.getReceiverUrl(), data); 
            } else {
                byte[] cipherkey = Base64.decode(((String)rawData.get("cipherkey")).getBytes());
                announce(nonNDComponent.getReceiverUrl(), data, cipherkey); 
            }
        } catch (Exception e) {
            logger.error("Exception on Announcing to " 
                + nonNDComponent.getIdentifier()
                + "["
                + nonNDComponent.getReceiverUrl() 
                + "]", e);
        }
        
    }
    
    public void setNonNDComponent(NonNDComponentInfo nonNDComponent) {
        this.nonNDComponent = nonNDComponent;
    }

    /**
     * 멤버 변수 데이터를 설정한다.
     */
    public void setRawData(Map rawData) {
        this.rawData = rawData;
    }

    protected void setSenderFactory(SenderFactory senderFactory) {
        this.senderFactory = senderFactory;
    }

    /**
     * announce하기 위해 필요한 데이터를 추출하여 <code>Map</code> 형태로 반환한다.
     * 반환된 <code>Map</code>으로 각 Non-ND-Component로 전송할 수 있도록 준비가 된다.
     * @param rawData ND-Component의 정보
     * @return Non-ND-Component에 announce하기 위해 필요한 데이터
     */
    protected abstract Map extractData(Map rawData);

    /**
     * 취합된 데이터를 각 Non-ND-Component에 announce한다.
     * @param url announce할 주소
     * @param data announce할 데이터
     * @return announce의 성공/실패 여부. 성공일경우 true
     */
    private boolean announce(String url, Map data) {
        Sender sender = senderFactory.getSender(url);
        AdvancedProperties properties = new AdvancedProperties();
        properties.convertMapToProperties(data);
        boolean result = sender.send(command, properties);
        
        if (result) {
            logger.debug("Success to announce(" + url + ", [" + data + "])!!!");
        } else {
            logger.debug("Fail to announce(" + url + ", [" + data + "])!!!");
        }

        return result;
    }

    /**
     * 취합된 데이터를 암호화하여 Non-ND-Component에 announce한다.
     * @param url announce할 주소
     * @param data announce할 데이터
     * @param cipherkey 암호화 키
     * @return announce의 성공/실패 여부. 성공일경우 true
     */
    protected boolean announce(String url, Map data, byte[] cipherkey) {
        try{
            logger.debug("*******************announce = " + url );
            logger.debug("*******************cipherkey == ****");
        } catch(Exception e){
            e.printStackTrace();
        }
        
        logger.debug("announce(" + url + ", [" + data + "])!!!");
        Sender sender = senderFactory.getSender(url);
        AdvancedProperties properties = new AdvancedProperties();
        properties.convertMapToProperties(data);
        
        StringWriter writer = new StringWriter();
        boolean result = false;
        try {
            properties.store(writer);
            String param = new String(
                            CipherOfficer.encrypt(writer.toString().getBytes(), cipherkey));
            result = sender.send(this.command, param);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            logger.debug("********* bad padding*****");
        }

        if (result) {
            logger.debug("Success to announce(" + url + ", [" + data + "])!!!");
        } else {
            logger.debug("Fail to announce(" + url + ", [" + data + "])!!!");
        }

        return result;
    }
    
    /**
     * Non-ND-Component에 announce할 때 사용할 Sender를 공장 생산(?)해주는 역할을 한다.
     * <br>
     * <br><b>Used by</b><br>
     * Announcer
     * <br>
     */    
    public class SenderFactory {
        /**
         * 주어진 url을 사용하는 Sender를 새로 생성한다.
         * @param url Sender가 사용할 url
         * @return 생성된 Sender
         */
        public Sender getSender(String url) {
            return new Sender(url);
        }
    }

    public boolean isCipher() {
        return isCipher;
    }

    /**
     * @param command The command to set.
     */
    public void setCommand(String command) {
        this.command = command;
    }
    
    public String getUrl() {
        return this.nonNDComponent.getUrl();
    }
}
