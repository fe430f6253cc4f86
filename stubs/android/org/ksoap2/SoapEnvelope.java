// Stand-in for ksoap2's SoapEnvelope: only the SOAP version that AccesoWS names.
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER12 = 120;
}
