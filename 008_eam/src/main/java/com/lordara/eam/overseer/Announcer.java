/*
 * Sends one component's data to its receiver URL as a Runnable. The constructor fixes the cipher
 * flag from the component info. The caller then supplies the raw map through setRawData, and
 * optionally a command, before run executes. run asks the subclass's extractData for the outgoing
 * map, then takes the plain path (properties sent as they are) or the encrypted path (properties
 * stored as text, encrypted with a Base64-decoded key taken from the raw map, sent as a string).
 * Send outcomes are logged rather than thrown.
 */
package com.lordara.eam.overseer;

import com.lordara.cryptox.BadPaddingException;
import com.lordara.eam.base.AdvancedProperties;
import com.lordara.eam.base.CipherOfficer;
import com.lordara.util.Base64Util;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class Announcer implements Runnable {
	

	/**
	 * The logger is built from the Class object that classForName loads once and caches in
	 * announcerClass.
	 */
	private static Logger logger = Logger.getLogger(Announcer.announcerClass == null ? (announcerClass = classForName("com.lordara.eam.overseer.Announcer")) : Announcer.announcerClass );

	public static final String SE = "SE";
	public static final String NLS = "NLS";

	/**
	 * Copied once in the constructor, so a later setNonNDComponent does not change which path run
	 * takes.
	 */
	private boolean  isCipher = false;

	private String type;
	public String getType(){
		return type;
	}
	protected void setType(String type){
		this.type = type;
	}
	
	protected NonNDComponentInfo nonNDComponent;
	
	/**
	 * Passed as the first argument of every send call; it stays "set" unless setCommand replaces
	 * it.
	 */
	protected String command = "set";
	
	/**
	 * Starts as an empty map, so the encrypted path needs setRawData with a "cipherkey" entry
	 * before run.
	 */
	protected Map rawData;
	
	protected SenderFactory senderFactory;
	
	public Announcer( NonNDComponentInfo nonNDComponent ) {
		isCipher = nonNDComponent.isCipher();
		setNonNDComponent(nonNDComponent);
		rawData = new HashMap();
		senderFactory = new SenderFactory();
	}
	
	public void run() {
		try {
			Map data = extractData(rawData);
			if(!isCipher)
				announce( nonNDComponent.getReceiverUrl(), data );
			else{
				// The "cipherkey" entry must be a Base64 String; if it is missing, the cast and
				// getBytes throw a NullPointerException, which the catch below logs.
				byte[] cipherkey = Base64Util.decode(( (String)rawData.get("cipherkey")).getBytes());
				announce( nonNDComponent.getReceiverUrl(), data,cipherkey);
			}
		} catch (Exception e) {
			// Any exception from extraction, key decoding or sending ends here, so run never
			// propagates a failure.
			logger.error("Exception on Announcing to " + nonNDComponent.getIdentifier() + "[" + nonNDComponent.getReceiverUrl() + "]", e);
		}
	}
	public void setNonNDComponent( NonNDComponentInfo nonNDComponent ) {
		this.nonNDComponent = nonNDComponent;
	}
	public void setRawData( Map rawData ) {
		this.rawData = rawData;
	}
	
	protected void setSenderFactory(SenderFactory senderFactory) {
		this.senderFactory = senderFactory;
	}
	
	protected abstract Map extractData( Map rawData );
	
	/**
	 * Each announce call asks the factory for a new Sender for the URL; setSenderFactory can swap
	 * in another factory.
	 */
	public class SenderFactory {
		public Sender getSender( String url ) {
			return new Sender( url );
		}
	}

	private boolean announce( String url, Map data ) {
		Sender sender = senderFactory.getSender(url);
		
		AdvancedProperties properties = new AdvancedProperties();
		properties.convertMapToProperties( data );

		// The result is only logged and returned; run discards it.
		boolean result = sender.send( command, properties );
		
		if( result )
			logger.debug(new StringBuffer("Success to announce(").append(url).append(", [").append(data).append("])!!!").toString());
		else
			logger.debug(new StringBuffer("Fail to announce(").append(url).append(", [").append(data).append("])!!!").toString());
		return result;

	}
	protected boolean announce( String url, Map data,byte[] cipherkey) {
		
		try{
			logger.debug(new StringBuffer("*******************announce = ").append(url).toString());
		}catch (Exception e) {
			e.printStackTrace();
		}
		logger.debug(new StringBuffer("announce(").append(url).append(", [").append(data).append("])!!!").toString());
		Sender sender = senderFactory.getSender(url);

		AdvancedProperties properties = new AdvancedProperties();
		properties.convertMapToProperties( data );
		StringWriter writer = new StringWriter();
		
		boolean result = false;
		try {
			// The properties are written as text first because the encrypted path sends a String,
			// not the properties object.
			properties.store(writer);
			String param = new String(CipherOfficer.encrypt(writer.toString().getBytes(),cipherkey));
			result = sender.send( command, param );
		}catch (BadPaddingException bad){
			logger.debug("********* bad padding*****");
		}catch (IOException ioe) {
			ioe.printStackTrace();
		}
		if( result )
			logger.debug(new StringBuffer("Success to announce(").append(url).append(", [").append(data).append("])!!!").toString());
		else
			logger.debug(new StringBuffer("Fail to announce(").append(url).append(", [").append(data).append("])!!!").toString());
		return result;

	}
	public boolean isCipher(){
		return isCipher;
	}
	public void setCommand( String command ) {
		this.command = command;
	}
	public String getUrl(){
		return this.nonNDComponent.getUrl(); 
	}

/**
 * This is a lazily filled cache that the logger initializer reads.
 */
static Class announcerClass;

/** 
 * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError.
 */
static Class classForName(String className) {

	try {
		return Class.forName(className);
	} catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	}

}

}
