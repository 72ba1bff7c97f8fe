/*
 * XMLBeans document type for an XML-DSig Transform element, whose getTransform returns the
 * contained TransformType. Factory offers only a DOM Node parse, which passes the type constant
 * from a.r to POIXMLTypeLoader and casts the result; a parse failure surfaces as XmlException.
 */
package org.w3.x2000.x09.xmldsig;

import org.apache.poi.POIXMLTypeLoader;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.a;
import org.w3c.dom.Node;

public interface TransformDocument extends XmlObject {
    SchemaType type = (SchemaType)a.r(TransformDocument.class, "schemaorg_apache_xmlbeans.system.s8C3F193EE11A2F798ACF65489B9E6078", "transforme335doctype");
    
    TransformType getTransform();
    
    public static final class Factory
    {
        public static TransformDocument parse(final Node node, final XmlOptions options) throws XmlException {
            return (TransformDocument)POIXMLTypeLoader.parse(node, TransformDocument.type, options);
        }
    }
}
