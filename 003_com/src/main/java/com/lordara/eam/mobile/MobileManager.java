package com.lordara.eam.mobile;

import com.lordara.eam.nls.CookieManager;

import java.util.Vector;

public class MobileManager {
	
	
	private static int Sessiontimeout=300000;
	
	public static void setSessionTimeout(int time_msec){
		Sessiontimeout = time_msec;
	}
	
	/** mobile session token 검증
	 * @return Vector0 검증결과 :0 (정상),1 (토큰 복호화 실패), 2(Session Timeout) , 3(HMAC 불일치), 4(URL 불일치)
	 * @return Vector1 유저 identity
	 * @return Vector2 토큰의 temp 값
	 */
	public static Vector verifyMobileToken(String hmacKey,String token,String targetURL){
		Vector vector = new Vector();
		String beforToken=null;
		try {
			beforToken=CookieManager.decryptWithSEED(token);
		} catch (Exception e) {
			vector.add("1");
			return vector;
		}
		String [] tokenidentity = beforToken.split("&&&");
		String makeHmacKey =CookieManager.makeHmac(beforToken);
		//LAT 비교
		long currentTime=System.currentTimeMillis();
		long cookedLAT=Long.parseLong(tokenidentity[5]);
		if(Math.abs(currentTime-cookedLAT)>Sessiontimeout){ // 기본 5분, setSessionTimeout으로 변경 가능
			vector.add("2");
			return vector;
		}else if(!makeHmacKey.equals(hmacKey)){
			vector.add("3");
			return vector;
		}else if(!targetURL.equals(tokenidentity[3])){
			vector.add("4");
			return vector;
		}else{
			vector.add("0");
			vector.add(tokenidentity[0]);
			vector.add(tokenidentity[4]);
			return vector;
		}
	}

	//유저 ID, IP, TOA, targetURL, temp, LAT를 받아서 hmac 키값과 encript값을 반환
	public static Vector makeMobileToken(String userid, String IP, String TOA, String targetURL,
			String temp, String LAT) throws Exception {
		String beforToken = userid + "&&&" + IP + "&&&" + TOA+ "&&&" + targetURL +"&&&" + temp + "&&&" + LAT;
		String HmacKey=CookieManager.makeHmac(beforToken);
		String mobileToken = CookieManager.encryptWithSEED(beforToken);
		Vector vector = new Vector();
		vector.add(HmacKey);
		vector.add(mobileToken);
		return vector;
	}
}
