/*
 * Builds XML documents in two stages, using folders relative to the working directory. The
 * _creaXML methods call a stored procedure through conexion.strSP with a numeric id and write the
 * returned text unchanged as UTF-8 to a fixed file for each document type. The _AgregaSello
 * methods parse a named XML file with JDOM, set the seal and certificate attributes on its root
 * element, and write the result to a fixed sealed-file path. getBytes decrypts a
 * password-protected PKCS#8 key. No state is held in memory between calls; every call overwrites
 * its output file.
 */
package xook.sia.cfd;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.sql.SQLException;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.ssl.PKCS8Key;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import xook.sia.basedatos.conexion;

public class clsComprobante {

    /**
     * Opening the FileOutputStream truncates Facturas33/Factura.xml before the procedure runs, so
     * a failing query leaves an empty file. The Facturas33 folder must already exist in the
     * working directory, or FileNotFoundException is thrown.
     */
    public static void _creaXML33(conexion DBconexion, int _ID) throws IOException, SQLException, GeneralSecurityException, TransformerConfigurationException {
        OutputStreamWriter _ArchivoFinal = new OutputStreamWriter(new FileOutputStream(new File("Facturas33/Factura.xml")), "UTF8");
        // Closing the BufferedWriter also closes the wrapped OutputStreamWriter and its file
        // stream, including when strSP throws.
        try (BufferedWriter _Buffer = new BufferedWriter(_ArchivoFinal)) {
            // The id is placed into the call text as a decimal number, so _ID 125 gives
            // stp_cfdi_factura_xml(125). The returned string is written as is, with no parsing or
            // validation.
            _Buffer.write(DBconexion.strSP("stp_cfdi_factura_xml(" + _ID + ")"));
            _Buffer.flush();
        }
    }

    /**
     * Same steps and the same procedure as _creaXML33; only the target file changes, to
     * Facturas40/Factura.xml.
     */
    public static void _creaXML40(conexion DBconexion, int _ID) throws IOException, SQLException, GeneralSecurityException, TransformerConfigurationException {
        OutputStreamWriter _ArchivoFinal = new OutputStreamWriter(new FileOutputStream(new File("Facturas40/Factura.xml")), "UTF8");
        try (BufferedWriter _Buffer = new BufferedWriter(_ArchivoFinal)) {
            _Buffer.write(DBconexion.strSP("stp_cfdi_factura_xml(" + _ID + ")"));
            _Buffer.flush();
        }
    }

    /**
     * Same pattern, but it calls the carta porte procedure and writes to Carta20/Factura.xml.
     */
    public static void _creaXMLcartaporte20(conexion DBconexion, int _ID) throws IOException, SQLException, GeneralSecurityException, TransformerConfigurationException {
        OutputStreamWriter _ArchivoFinal = new OutputStreamWriter(new FileOutputStream(new File("Carta20/Factura.xml")), "UTF8");
        try (BufferedWriter _Buffer = new BufferedWriter(_ArchivoFinal)) {
            _Buffer.write(DBconexion.strSP("stp_cfdi_carta_porte_xml(" + _ID + ")"));
            _Buffer.flush();
        }
    }

    /**
     * Writes to Nominas12/Recibo.xml, the same path _creaXMLAsimilado12 uses, so whichever runs
     * later replaces the earlier file.
     */
    public static void _creaXMLNomina12(conexion DBconexion, int _id_nom_nomina_sat) throws IOException, SQLException, GeneralSecurityException, TransformerConfigurationException {
        OutputStreamWriter _ArchivoFinal = new OutputStreamWriter(new FileOutputStream(new File("Nominas12/Recibo.xml")), "UTF8");        
        try (BufferedWriter _Buffer = new BufferedWriter(_ArchivoFinal)) {
            _Buffer.write(DBconexion.strSP("stp_cfdi_nomina_xml(" + _id_nom_nomina_sat + ")"));
            _Buffer.flush();
        }
    }
    
    /**
     * Differs from _creaXMLNomina12 only in the stored procedure it calls.
     */
    public static void _creaXMLAsimilado12(conexion DBconexion, int _id_nom_nomina_sat) throws IOException, SQLException, GeneralSecurityException, TransformerConfigurationException {
        OutputStreamWriter _ArchivoFinal = new OutputStreamWriter(new FileOutputStream(new File("Nominas12/Recibo.xml")), "UTF8");        
        try (BufferedWriter _Buffer = new BufferedWriter(_ArchivoFinal)) {
            _Buffer.write(DBconexion.strSP("stp_cfdi_nomina_asimilado_xml(" + _id_nom_nomina_sat + ")"));
            _Buffer.flush();
        }
    }
        
    /**
     * Writes the output of the retencion_intereses procedure to Retencion/Recibo.xml.
     */
    public static void _creaXMLRetencion10(conexion DBconexion, int _ID) throws IOException, SQLException, GeneralSecurityException, TransformerConfigurationException {
        OutputStreamWriter _ArchivoFinal = new OutputStreamWriter(new FileOutputStream(new File("Retencion/Recibo.xml")), "UTF8");  
        try (BufferedWriter _Buffer = new BufferedWriter(_ArchivoFinal)) {
            _Buffer.write(DBconexion.strSP("stp_cfdi_retencion_intereses_xml(" + _ID + ")"));
            _Buffer.flush();
        }
    }
    
    /**
     * Writes the output of the recepcion_pago procedure to Recepcion/Pago.xml.
     */
    public static void _creaXMLRecepcionPago10(conexion DBconexion, int _ID) throws IOException, SQLException, GeneralSecurityException, TransformerConfigurationException {
        OutputStreamWriter _ArchivoFinal = new OutputStreamWriter(new FileOutputStream(new File("Recepcion/Pago.xml")), "UTF8");  
        try (BufferedWriter _Buffer = new BufferedWriter(_ArchivoFinal)) {
            _Buffer.write(DBconexion.strSP("stp_cfdi_recepcion_pago_xml(" + _ID + ")"));
            _Buffer.flush();
        }
    }    

    /**
     * SAXBuilder reads _NombreArchivo as a system id, so it must name an existing, well-formed XML
     * file, such as the one _creaXML33 writes. Parse errors surface as JDOMException, and nothing
     * is written in that case.
     */
    public static void _AgregaSelloDigital33(String _NombreArchivo, String _Sello, String _Certificado) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException {
        SAXBuilder builder = new SAXBuilder();
        // no resolver entidades externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document Doc = builder.build(_NombreArchivo);
        Element raiz = Doc.getRootElement();
        // setAttribute replaces any existing Sello or Certificado on the root instead of adding a
        // second one; child elements are left untouched.
        raiz.setAttribute("Sello", _Sello);
        raiz.setAttribute("Certificado", _Certificado);
        // A default XMLOutputter writes the tree without pretty-printing. The output always goes
        // to the fixed sealed path, whatever input name was given.
        XMLOutputter xml_out = new XMLOutputter();
        try (FileOutputStream file_os = new FileOutputStream("Facturas33/FacturaSellada.xml")) {
            xml_out.output(Doc, file_os);
        }
    }

    /**
     * Identical to _AgregaSelloDigital33, except the sealed copy goes to
     * Facturas40/FacturaSellada.xml.
     */
    public static void _AgregaSelloDigital40(String _NombreArchivo, String _Sello, String _Certificado) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException {
        SAXBuilder builder = new SAXBuilder();
        // no resolver entidades externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document Doc = builder.build(_NombreArchivo);
        Element raiz = Doc.getRootElement();
        raiz.setAttribute("Sello", _Sello);
        raiz.setAttribute("Certificado", _Certificado);
        XMLOutputter xml_out = new XMLOutputter();
        try (FileOutputStream file_os = new FileOutputStream("Facturas40/FacturaSellada.xml")) {
            xml_out.output(Doc, file_os);
        }
    }
    
    /**
     * Same steps, writing the sealed copy to Carta20/FacturaSellada.xml.
     */
    public static void _AgregaSelloDigitalCarta20(String _NombreArchivo, String _Sello, String _Certificado) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException {
        SAXBuilder builder = new SAXBuilder();
        // no resolver entidades externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document Doc = builder.build(_NombreArchivo);
        Element raiz = Doc.getRootElement();
        raiz.setAttribute("Sello", _Sello);
        raiz.setAttribute("Certificado", _Certificado);
        XMLOutputter xml_out = new XMLOutputter();
        try (FileOutputStream file_os = new FileOutputStream("Carta20/FacturaSellada.xml")) {
            xml_out.output(Doc, file_os);
        }
    }
    
    public static void _AgregaSelloDigitalRetencion10(String _NombreArchivo, String _Sello, String _Certificado) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException {
        SAXBuilder builder = new SAXBuilder();
        // no resolver entidades externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document Doc = builder.build(_NombreArchivo);
        Element raiz = Doc.getRootElement();
        raiz.setAttribute("Sello", _Sello);
        // This document type stores the certificate under the attribute name Cert, not the
        // Certificado used by the other seal methods.
        raiz.setAttribute("Cert", _Certificado);  
        XMLOutputter xml_out = new XMLOutputter();
        try (FileOutputStream file_os = new FileOutputStream("Retencion/ReciboSellado.xml")) {
            xml_out.output(Doc, file_os);
        }
    }
    
    /**
     * Same steps, writing the sealed copy to Recepcion/PagoSellado.xml.
     */
    public static void _AgregaSelloDigitalRecepcionPago10(String _NombreArchivo, String _Sello, String _Certificado) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException {
        SAXBuilder builder = new SAXBuilder();
        // no resolver entidades externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document Doc = builder.build(_NombreArchivo);
        Element raiz = Doc.getRootElement();
        raiz.setAttribute("Sello", _Sello);
        raiz.setAttribute("Certificado", _Certificado);    
        XMLOutputter xml_out = new XMLOutputter();
        try (FileOutputStream file_os = new FileOutputStream("Recepcion/PagoSellado.xml")) {
            xml_out.output(Doc, file_os);
        }
    }    

    /**
     * Writes Nominas12/ReciboSellado.xml, the same output path as _AgregaSelloDigitalAsimilado12,
     * so only the most recent sealed receipt is kept.
     */
    public static void _AgregaSelloDigitalNomina12(String _NombreArchivo, String _Sello, String _Certificado) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException {
        SAXBuilder builder = new SAXBuilder();
        // no resolver entidades externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document Doc = builder.build(_NombreArchivo);
        Element raiz = Doc.getRootElement();
        raiz.setAttribute("Sello", _Sello);
        raiz.setAttribute("Certificado", _Certificado);
        XMLOutputter xml_out = new XMLOutputter();
        try (FileOutputStream file_os = new FileOutputStream("Nominas12/ReciboSellado.xml")) {
            xml_out.output(Doc, file_os);
        }
    }

    /**
     * Matches _AgregaSelloDigitalNomina12 line for line, including the output path.
     */
    public static void _AgregaSelloDigitalAsimilado12(String _NombreArchivo, String _Sello, String _Certificado) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException {
        SAXBuilder builder = new SAXBuilder();
        // no resolver entidades externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document Doc = builder.build(_NombreArchivo);
        Element raiz = Doc.getRootElement();
        raiz.setAttribute("Sello", _Sello);
        raiz.setAttribute("Certificado", _Certificado);
        XMLOutputter xml_out = new XMLOutputter();
        try (FileOutputStream file_os = new FileOutputStream("Nominas12/ReciboSellado.xml")) {
            xml_out.output(Doc, file_os);
        }
    } 
    
    /**
     * Reads a PKCS#8 private key from the stream using commons-ssl, decrypts it with the given
     * password, and returns the decrypted key bytes. Failures surface through the declared
     * GeneralSecurityException or IOException.
     */
    public static byte[] getBytes(InputStream _In, char[] _Password) throws GeneralSecurityException, IOException {
        PKCS8Key _pkcs = new PKCS8Key(_In, _Password);
        return _pkcs.getDecryptedBytes();
    }
}
