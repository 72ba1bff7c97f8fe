/*
 * XMLBeans type for an XML-DSig canonicalization method, exposing only an Algorithm setter.
 */
package org.w3.x2000.x09.xmldsig;

import org.apache.xmlbeans.XmlObject;

public interface CanonicalizationMethodType extends XmlObject {
    void setAlgorithm(final String algorithm);
}
