/*
 * Parses an XML text for the first element of a given name, reads the text of an element's first
 * descendant with a tag, and gives the great-circle distance in metres on a sphere of radius
 * 6371000 m.
 */
package es.quaroria.crw;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

public class Util {

    private static final double RADIO_TIERRA = 6371000;

    // El elemento de ese nombre en el texto XML que respondió el servicio web
    public Element dameElemento(String nombre, String xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));

        // item(0) is null when no element bears the name, so this returns null rather than
        // throwing.
        return (Element) doc.getElementsByTagName(nombre).item(0);
    }

    public String getTagValue(String tag, Element elemento){
        // An absent tag makes item(0) null, so this call throws NullPointerException.
        return elemento.getElementsByTagName(tag).item(0).getTextContent();
    }

    // Distancia en metros entre dos puntos de la Tierra (fórmula del haversine)
    public double getDistanceFromLatLonInMeter(double lat1, double lon1, double lat2, double lon2){
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);

        return RADIO_TIERRA * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
