// Stand-in for ksoap2's SoapSerializationEnvelope: what AccesoWS calls, and what HttpTransportSE
// needs. The int given to the constructor is the SOAP version: 110 for SOAP 1.1, 120 for 1.2.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope {

    /** .NET style: the properties in the method's namespace, as this stand-in always writes them. */
    public boolean dotNet;

    private final int version;
    private SoapObject bodyOut;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() {
        return response;
    }

    public boolean isSoap12() {
        return version >= SoapEnvelope.VER12;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
                .append(isSoap12() ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/")
                .append("\"><soap:Body><").append(bodyOut.name).append(" xmlns=\"").append(bodyOut.namespace).append("\">");
        for (Map.Entry<String, Object> p : bodyOut.properties.entrySet()) {
            xml.append('<').append(p.getKey()).append('>')
                    .append(String.valueOf(p.getValue()).replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</").append(p.getKey()).append('>');
        }
        return xml.append("</").append(bodyOut.name).append("></soap:Body></soap:Envelope>").toString();
    }

    // The result's text becomes the response; a SOAP fault is thrown
    public void parseResponse(InputStream in) throws IOException {
        Element content;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            content = firstElement(factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "Body").item(0));
        } catch (Exception e) {
            throw new IOException("No SOAP answer: " + e.getMessage(), e);
        }
        if ("Fault".equals(content.getLocalName())) {
            // ksoap2 throws a SoapFault carrying the fault's code and string; this throws a plain
            // IOException of the fault's whole text.
            throw new IOException(content.getTextContent().trim());
        }
        Element result = firstElement(content);
        // Every result becomes a SoapPrimitive of its text, even one with child elements, which
        // ksoap2 would turn into a SoapObject.
        response = result == null ? null : new SoapPrimitive(result.getTextContent());
    }

    private static Element firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }
}
