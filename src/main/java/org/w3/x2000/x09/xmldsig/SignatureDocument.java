/*
 * XMLBeans document type for an XML-DSig Signature element. The type constant comes from a.r,
 * called with this interface, a schema system name and a type handle. Both Factory.parse overloads
 * hand that constant to POIXMLTypeLoader and cast the result to SignatureDocument. Only the Node
 * overload declares XmlException.
 */
package org.w3.x2000.x09.xmldsig;

import java.io.InputStream;

import org.apache.poi.POIXMLTypeLoader;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.a;
import org.w3c.dom.Node;

public interface SignatureDocument extends XmlObject {
    SchemaType type = (SchemaType)a.r(SignatureDocument.class, "schemaorg_apache_xmlbeans.system.s8C3F193EE11A2F798ACF65489B9E6078", "signature5269doctype");
    
    public static final class Factory
    {
        public static SignatureDocument parse(final InputStream stream, final XmlOptions options) {
            return (SignatureDocument)POIXMLTypeLoader.parse(stream, SignatureDocument.type, options);
        }
        
        public static SignatureDocument parse(final Node node, final XmlOptions options) throws XmlException {
            return (SignatureDocument)POIXMLTypeLoader.parse(node, SignatureDocument.type, options);
        }
    }
}
