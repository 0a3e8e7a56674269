/*
 * Asks the PDE over UDP whether a user may reach a URL and keeps the parts of its reply. doAuth
 * takes a server address from SharedMemoryEmulator, encodes a PDERequest, sends it with growing
 * timeouts and decodes a PDEResponse. It then stores the result code, both TOA values, the SSO id
 * and the password in fields read by the getters. A failed call leaves earlier values in place.
 */
package com.lordara.eam.smartenforcer;

import com.lordara.eam.base.SharedMemoryEmulatorException;
import com.lordara.eam.pde.PDERequest;
import com.lordara.eam.pde.PDEResponse;
import com.lordara.eam.seadmin.SharedMemoryEmulator;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * PDE를 통해 권한 검사를 한다.
 * 관리할 상태는 PDE가 돌려주는 5가지 값에 관한 것이다.
 */
public class Authorization
{
	private static Logger logger = Logger.getLogger(Authorization.class);
	private int nPDEResult;	// 최종 결과값
	private int nRTOA;	// PDE가 응답해주는 resource TOA 값
	private int nSSOTOA;	// ssoid,ssopwd에 대한 TOA값
	private String strSSOID;	// ssoid
	private String strSSOPassword;	// sso password
	
	/**
	 * Both sizes are reset from SharedMemoryEmulator on every doAuth call.
	 */
	private int PACKET_SIZE = 1023;
	private int CIPHER_PACKET_SIZE = 1390;

	public void Authorization()
	{
		nSSOTOA = 0;
		nRTOA = 0;
		nPDEResult = 0;
		strSSOPassword = null;
		strSSOID = null;
	}

	public int getRTOA()
	{
		return nRTOA;
	}
	
	public int getSSOTOA()
	{
		return nSSOTOA;
	}

	public String getSSOID()
	{
		return strSSOID;
	}
	
	public String getSSOPassword()
	{
		return strSSOPassword;
	}
	
    /**
     * Takes the text from index 7 up to the next ':'. For "xxxxxxxhost:9000/" the host is "host".
     */
    public String getPDEHost(String pdeURL){
        int startIndex = 7;
        int endIndex = pdeURL.indexOf(':',7);

        return pdeURL.substring(startIndex,endIndex);
    }
    /**
     * Parses the text after that ':' but drops the final character, so the same value gives 9000.
     * Non-numeric text throws a NumberFormatException, which doAuth does not catch.
     */
    public int getPDEPort(String pdeURL){
        int startIndex = pdeURL.indexOf(':',7) + 1;

        Integer port;
        port = new Integer(pdeURL.substring(startIndex,pdeURL.length()-1));

        return port.intValue();
    }
	
	/**
	 * PDE를 통한 권한 검사 (udp로 보내서 받는다)
	 * @param strRequestURL Authorization 검사를 위해 전달할 web resource의 URL
	 * @param isUseQuery	query string을 이용할 것인가의 여부
	 * @return PDE의 retCode
	 */
	public int doAuth(HttpServletRequest req, HttpServletResponse res, String strID, String strTOA, String strIP, String strRequestURL, boolean isUseQuery)
		throws SharedMemoryEmulatorException
	{
		// 1. PDE와 연결
        String pdeURL = SharedMemoryEmulator.selectPDE();

		int nUserTOA = 0;
		// A null TOA counts as 0. Non-numeric text throws out of doAuth before any socket opens.
		if (strTOA != null)
			nUserTOA = Integer.parseInt(strTOA);

		DatagramSocket socket = null;
		
		try
		{
			socket = new DatagramSocket();
            socket.connect(InetAddress.getByName(getPDEHost(pdeURL)), getPDEPort(pdeURL));
			
			// 2. udp에 쓰고
			if(SharedMemoryEmulator.getPacketSize() == 3070){
				PACKET_SIZE = 3070;
				CIPHER_PACKET_SIZE = 4094;
			}else {
				PACKET_SIZE = 1023;
				CIPHER_PACKET_SIZE = 1390;
			}
				
			int packetSize = 0;
			if(SharedMemoryEmulator.isCipher())  {
				packetSize = CIPHER_PACKET_SIZE;
			}else{
				packetSize = PACKET_SIZE;			
			}
			
			String queryString = "";
			
			if ((req.getQueryString()) != null){
				queryString = req.getQueryString();
			}
			
			// A null id is sent as "", and a query string is sent only when isUseQuery is set and
			// the request has one.
			PDERequest pReq = new PDERequest(strID == null ? "" : strID,
                                             nUserTOA,
                                             strIP,
                                             strRequestURL, 
                                             isUseQuery ? queryString : "");
			pReq.setPacket(packetSize);
            

            logger.debug("[TRACE] strID="+strID+"/userTOA="+nUserTOA+"/strIP="+strIP+"/strReuqestURL="+strRequestURL+"/isUseQuery="+isUseQuery);

			byte[] buffer = pReq.getBytes();
			
			// Decodes the encoded bytes back into a request only so they can be logged.
			PDERequest pReq2 = new PDERequest(buffer);
			logger.debug("reverse Request : " + pReq2);
			        
			
			logger.debug("old buffer Size = "+ buffer.length);
			if(SharedMemoryEmulator.isCipher()){
			}
			
			logger.debug("buffer Size = "+(buffer!=null?buffer.length:0));
		        
			DatagramPacket toSend = new DatagramPacket(buffer, buffer.length,
                                                       InetAddress.getByName(getPDEHost(pdeURL)),
                                                       getPDEPort(pdeURL));
					   
			byte[] receiveBuffer = null;
			
			receiveBuffer = new byte[packetSize];
				
			
			DatagramPacket toReceive = new DatagramPacket(receiveBuffer, receiveBuffer.length);
			
			
			// 타임아웃을 1초부터 8초까지 두 배씩 늘리며 재시도한다
			for (int i = 1000; i <= 8000; i *= 2)
			{
				// There are four rounds, and a failed receive resends the packet in the next
				// round. A timeout in the 8-second round is rethrown and ends in the IOException
				// handler.
				socket.setSoTimeout(i);

				try
				{
					socket.send(toSend);
				}
				catch (InterruptedIOException iioe)
				{
					if (i == 8000)
						throw iioe;
					logger.debug("Retring(failed to send).....[" + i + "][ " + iioe.bytesTransferred + " ]: " + iioe.getMessage());
					continue;
				}
				logger.debug("[TRACE] Packet sending...");
				
				try
				{
					socket.receive(toReceive);
				}
				catch (InterruptedIOException iioe)
				{
					if (i == 8000)
						throw iioe;
					logger.debug("Retring(failed to receive)..[" + i + "][ " + iioe.bytesTransferred + " ]: " + iioe.getMessage());
					continue;
				}
				logger.debug("[TRACE] Packet receiving...");
				break;
			}
			
			byte[] out = toReceive.getData();

			logger.debug("old out Size = "+out.length);
			
			if(SharedMemoryEmulator.isCipher()){				
			}
			logger.debug("out Size = "+ out.length);

			// 3. udp 응답을 읽고
			PDEResponse pRes = new PDEResponse(out, toReceive.getOffset(), out.length);
            logger.debug(pReq.toString() + " => " + pRes.toString());
			socket.close();

			// Fields are updated only after a reply is decoded, and the id and password are
			// trimmed when present.
			nPDEResult	= pRes.getResultCode();
			nRTOA		= pRes.getTOA();
			nSSOTOA		= pRes.getSSOTOA();
			strSSOID = pRes.getSSOID();
			strSSOPassword = pRes.getSSOPassword();

			if (strSSOID != null)
				strSSOID = strSSOID.trim();
			if (strSSOPassword != null)
				strSSOPassword = strSSOPassword.trim();

            return nPDEResult;
		}
		catch (SocketException se)
		{
			// Every socket, address and I/O failure, including the final timeout, is logged and
			// returned as 2002.
			logger.error("PDE down? [" + pdeURL + "]", se);
			return 2002;
		}
		catch (MalformedURLException me)
		{
			logger.error("SeAdmin crazy? [" + pdeURL + "]", me);
			return 2002;
		}
		catch (UnknownHostException uhe)
		{
			logger.error("DNS down? PDE crzay? [" + pdeURL + "]", uhe);
			return 2002;
		}
		catch (IOException ioe)
		{
			logger.error("UDP-PDE failed [" + pdeURL + "]", ioe);
			return 2002;
		}
		finally
		{
			// Runs on every exit, including the early returns, and ignores any exception from
			// close.
			if (socket != null)
			{
				try
				{
					socket.close();
					socket = null;
				}
				catch (Exception e)
				{
					// 걍 넘어감
				}
			}
		}
	}
}
