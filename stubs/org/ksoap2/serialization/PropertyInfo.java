// Stands in for ksoap2's PropertyInfo: the name, namespace and value of one property.
package org.ksoap2.serialization;

public class PropertyInfo {

    public String name;
    public String namespace;
    public Object value;

    public PropertyInfo(String namespace, String name, Object value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }
}
