// Stands in for ksoap2's SoapSerializationEnvelope: writes the request body and reads the answer into SoapObjects.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public String xsd = "http://www.w3.org/2001/XMLSchema";
    public boolean dotNet;
    private final Map<Class<?>, Marshal> writers = new HashMap<Class<?>, Marshal>();
    private final Map<String, Marshal> readers = new HashMap<String, Marshal>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void addMapping(String namespace, String name, Class<?> clazz, Marshal marshal) {
        writers.put(clazz, marshal);
        // The namespace is ignored and readers match by local name only, whereas ksoap2 matches
        // the full qualified name.
        readers.put(name, marshal);
    }

    /** The first property of the answer's element, or null. */
    public Object getResponse() {
        SoapObject body = (SoapObject) bodyIn;
        // Only the first property is returned even when there are several, while ksoap2 returns
        // them all as a Vector in that case.
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    /** Writes obj as the body's element; with dotNet its properties share its namespace, as .NET reads them. */
    public void writeBody(XmlSerializer writer, SoapObject obj) throws IOException {
        writer.setPrefix(dotNet ? "" : "n0", obj.namespace);
        writer.startTag(obj.namespace, obj.name);
        for (PropertyInfo p : obj.properties) {
            String ns = dotNet ? obj.namespace : "";
            writer.startTag(ns, p.name);
            Marshal marshal = p.value == null ? null : writers.get(p.value.getClass());
            if (p.value == null) {
                writer.attribute(XSI, "nil", "true");
            } else if (marshal != null) {
                marshal.writeInstance(writer, p.value);
            } else if (p.value instanceof SoapObject) {
                writeBody(writer, (SoapObject) p.value);
            } else {
                // Plain values are written as text with no xsi:type attribute, which ksoap2 adds
                // unless implicitTypes is set.
                writer.text(String.valueOf(p.value));
            }
            writer.endTag(ns, p.name);
        }
        writer.endTag(obj.namespace, obj.name);
    }

    /**
     * Reads the element at the parser: a nil one as null, a mapped xsi:type through its Marshal,
     * one with child elements (or empty) as a SoapObject, else its text.
     */
    public Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
        String ns = parser.getNamespace();
        String name = parser.getName();
        String type = parser.getAttributeValue(XSI, "type");
        Marshal marshal = type == null ? null : readers.get(type.substring(type.indexOf(':') + 1));
        if ("true".equals(parser.getAttributeValue(XSI, "nil"))) {
            parser.nextTag();
            return null;
        }
        if (marshal != null) {
            return marshal.readInstance(parser, ns, name, new PropertyInfo(ns, name, null));
        }
        SoapObject obj = new SoapObject(ns, name);
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String child = parser.getName();
                obj.addProperty(child, read(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return obj.getPropertyCount() == 0 && text.length() > 0 ? text.toString() : obj;
    }
}
