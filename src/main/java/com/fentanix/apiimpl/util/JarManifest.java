package com.fentanix.apiimpl.util;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Manifest;

/**
 * Reads attributes from the manifest of a jar or class folder on the class path.
 */
public class JarManifest {

    /**
     * Returns the values of the named attributes, in order, from the first manifest on the class path whose location
     * contains the given name; null when there is none.
     * 
     * @param loader the class loader to search, or null for this class's loader
     */
    public static List getManifestAttributes(ClassLoader loader, String name, String[] attributeNames) {
        try {
            ClassLoader cl = loader != null ? loader : JarManifest.class.getClassLoader();
            for (Enumeration e = cl.getResources("META-INF/MANIFEST.MF"); e.hasMoreElements();) {
                URL url = (URL) e.nextElement();
                if (url.toString().indexOf(name) >= 0) {
                    try (InputStream in = url.openStream()) {
                        Manifest manifest = new Manifest(in);
                        List values = new ArrayList();
                        for (int i = 0; i < attributeNames.length; i++) {
                            values.add(manifest.getMainAttributes().getValue(attributeNames[i]));
                        }
                        return values;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
