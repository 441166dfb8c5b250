// Stands in for ksoap2's HttpTransportSE: POSTs the SOAP envelope and reads the answer; a SOAP fault ends in an IOException.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {

    private final String url;
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);

        ByteArrayOutputStream request = new ByteArrayOutputStream();
        XmlSerializer writer = factory.newSerializer();
        writer.setOutput(request, "UTF-8");
        writer.startDocument("UTF-8", null);
        writer.setPrefix("v", env.env());
        writer.setPrefix("i", "http://www.w3.org/2001/XMLSchema-instance");
        writer.setPrefix("d", env.xsd);
        writer.startTag(env.env(), "Envelope");
        writer.startTag(env.env(), "Body");
        env.writeBody(writer, (SoapObject) env.bodyOut);
        writer.endTag(env.env(), "Body");
        writer.endTag(env.env(), "Envelope");
        writer.endDocument();
        byte[] body = request.toByteArray();

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        if (envelope.version == SoapEnvelope.VER12) {
            conn.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
        } else {
            conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            // A null action is sent as the text "null", whereas ksoap2 sends an empty quoted
            // action.
            conn.setRequestProperty("SOAPAction", soapAction);
        }
        OutputStream os = conn.getOutputStream();
        os.write(body);
        os.close();
        InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (is == null) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        byte[] answer = IOUtils.toByteArray(is);
        is.close();
        if (debug) {
            requestDump = new String(body, "UTF-8");
            responseDump = new String(answer, "UTF-8");
        }

        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new ByteArrayInputStream(answer), null);
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
                parser.nextTag();
                boolean fault = "Fault".equals(parser.getName());
                Object in = env.read(parser);
                if (fault) {
                    // The thrown IOException only carries the fault's text and bodyIn is left
                    // unchanged, whereas ksoap2 stores a SoapFault in bodyIn and throws it.
                    throw new IOException("SOAP fault: " + in);
                }
                env.bodyIn = in;
                return;
            }
        }
        throw new IOException("HTTP " + conn.getResponseCode() + ": no SOAP body");
    }
}
