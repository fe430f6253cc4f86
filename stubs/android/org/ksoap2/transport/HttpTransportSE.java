// Stand-in for ksoap2's HttpTransportSE: only what AccesoWS calls. POSTs the envelope with
// HttpURLConnection, which follows the JVM's http.proxyHost and http.proxyPort settings.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * This stub's call declares only IOException, whereas ksoap2's HttpTransportSE.call also
     * declares XmlPullParserException, so callers' catch clauses for that exception are not
     * exercised here.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", envelope.isSoap12()
                ? "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"" : "text/xml;charset=utf-8");
        con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        con.getOutputStream().write(envelope.toXml().getBytes(StandardCharsets.UTF_8));
        int code = con.getResponseCode();
        try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
            if (in != null) {
                envelope.parseResponse(in);
            }
        }
        if (code >= 400) {
            throw new IOException("HTTP " + code);
        }
    }
}
