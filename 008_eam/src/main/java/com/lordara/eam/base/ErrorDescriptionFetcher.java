package com.lordara.eam.base;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ErrorDescriptionFetcher {
	
	protected Properties properties = new Properties();
	
	/** Loads the given classpath resource into the properties
	*/
	public ErrorDescriptionFetcher(String propertyFile) throws IOException {
		InputStream in = this.getClass().getResourceAsStream("/" + propertyFile);
		
		if (in == null) {
			throw new FileNotFoundException(propertyFile);
		} else {
			properties.load(in);
		}
	}

	/** Fetch property value
	*/
	public String fetch(String key) {
		return properties.getProperty(key); 
	}

}
//end of ErrorDescriptionFetcher
