// Stands in for ksoap2's SoapEnvelope (no registry serves ksoap2): the SOAP version, body out and body in.
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /**
     * This is a method here, while ksoap2 keeps it as a field.
     */
    public String env() {
        return version == VER12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
    }
}
