// Stand-in for ksoap2's SoapObject: only what AccesoWS calls. A SOAP call and its properties.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {

    final String namespace;
    final String name;
    final Map<String, Object> properties = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void addProperty(String name, Object value) {
        // A repeated name overwrites here; ksoap2 keeps both.
        properties.put(name, value);
    }
}
