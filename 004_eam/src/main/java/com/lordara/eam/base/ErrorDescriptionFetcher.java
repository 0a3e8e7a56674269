/*
 * Loads a properties resource from the classpath once at construction and answers key lookups
 * against it.
 */
package com.lordara.eam.base;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ErrorDescriptionFetcher {

    protected Properties properties;

    public ErrorDescriptionFetcher (String propertyFile) throws IOException {
        properties = new Properties();
        // The leading slash makes the path absolute from the classpath root rather than relative
        // to this class's package.
        InputStream in = getClass().getResourceAsStream("/" + propertyFile);
        if (in == null) {
            throw new FileNotFoundException(propertyFile);
        }
        properties.load(in);
    }

    public String fetch (String key) {
        return properties.getProperty(key);
    }
}
