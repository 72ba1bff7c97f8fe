/*
 * XMLBeans type for an XML-DSig X509IssuerSerial element, with setters for the issuer name and
 * serial number.
 */
package org.w3.x2000.x09.xmldsig;

import java.math.BigInteger;

import org.apache.xmlbeans.XmlObject;

public interface X509IssuerSerialType extends XmlObject {
    void setX509IssuerName(final String issuerName);
    
    void setX509SerialNumber(final BigInteger serialNumber);
}
