/*
 * Builds an XML invoice for one sales record from database queries, derives its pipe-delimited
 * original string, and writes a sealed copy. _creaXML writes the file at a caller-given path.
 * _creaCadenaOriginal re-reads that same path and joins selected attribute values in a fixed
 * per-element order. _AgregaSelloDigital re-reads the path, sets the seal and certificate it is
 * given, and writes a new file named from the folio. The methods share no state; they connect only
 * through the file path, so _creaXML must have produced the file before the other two read it.
 * getBytes stands apart and turns a password-protected PKCS#8 key stream into decrypted key bytes.
 */
package xook.sia.cfd;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.ssl.PKCS8Key;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jsoup.Jsoup;
import org.xml.sax.SAXException;

import xook.sia.basedatos.conexion;

/**
 * Holds only static methods and no fields, so every call is independent and works only on its
 * arguments, the database and the files it names.
 */
public class clsComprobanteCFDi_3 {      
  
    
    // ***********************************************************************************************************
    // Metodo creaXML
    // ***********************************************************************************************************
    public static void _creaXML(conexion DBconexion, int _ID, String _NombreArchivo) throws IOException, SQLException, GeneralSecurityException, TransformerConfigurationException{
        PrintWriter salida = null;        
        // Only the first row is read. FECHA and FOLIO feed the root element, and ID_CLIENTE and
        // ID_CLIENTE_DOMICILIO select the receptor and its address. The trimmed PREFIJO is not the
        // value that reaches the serie attribute.
        ResultSet _rsFactura  = DBconexion.exeQuery(" SELECT DOC_VENTA_ENCABEZADO.FECHA, DOC_VENTA_ENCABEZADO.FOLIO, TRIM(DOC_TIPO.PREFIJO) AS PREFIJO, ID_CLIENTE, ID_CLIENTE_DOMICILIO FROM DOC_VENTA_ENCABEZADO " +
                                                   " INNER JOIN DOC_TIPO ON DOC_TIPO.ID = DOC_VENTA_ENCABEZADO.ID_DOC_TIPO "+
                                                   " WHERE DOC_VENTA_ENCABEZADO.ID = " + _ID);                         
        // When no header row matches _ID, no file is opened or written and the method returns
        // normally, so the caller gets no sign that nothing was produced.
        if (_rsFactura.next()){
            FileWriter fw = new FileWriter(_NombreArchivo);
            BufferedWriter bw = new BufferedWriter(fw);
            salida = new PrintWriter(bw);
            // The stream is encoded as UTF-8 ("UTF8" is Java's alias for it), which matches the
            // encoding named in the declaration written next.
            OutputStreamWriter _ArchivoFinal = new OutputStreamWriter(new FileOutputStream(new File(_NombreArchivo)), "UTF8");
            BufferedWriter _Buffer = new BufferedWriter(_ArchivoFinal);
            // No line breaks or indentation are ever written, so the whole document ends up on a
            // single line.
            _Buffer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // The space between date and time in FECHA becomes "T", giving the date-T-time form.
            // subTotal and total come from stored procedures and are cut to two decimals with
            // TRUNC rather than rounded, so 10.456 becomes 10.45. serie is fetched again without
            // TRIM. sello and certificado start empty and _AgregaSelloDigital fills them later.
            // The root attribute values are not passed through any escaping.
            _Buffer.write("<cfdi:Comprobante version=\"3.0\" fecha=\""+_rsFactura.getString("FECHA").replaceAll(" ", "T") +"\" tipoDeComprobante=\"ingreso\" formaDePago=\"EFECTIVO\" condicionesDePago=\"CONTADO\" subTotal=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_ENCABEZADO_SELECT_SUBTOTAL("+_ID+")::NUMERIC, 2)") + "\" TipoCambio=\"\" Moneda=\"MXN\" total=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_ENCABEZADO_TOTAL_SELECT("+_ID+")::NUMERIC, 2)")  + "\" serie=\"" + DBconexion.strSP("SELECT PREFIJO FROM DOC_TIPO WHERE ID = (SELECT ID_DOC_TIPO FROM DOC_VENTA_ENCABEZADO WHERE ID = "+_ID+")") + "\" folio=\"" + _rsFactura.getString("FOLIO") +"\" sello=\"\" noCertificado=\"" + DBconexion.strSP("SELECT NUMERO_CERTIFICADO FROM DOC_TIPO WHERE ID = (SELECT ID_DOC_TIPO FROM DOC_VENTA_ENCABEZADO WHERE ID = "+_ID+")")+"\" certificado=\"\" xmlns:cfdi=\"http://www.sat.gob.mx/cfd/3\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.sat.gob.mx/cfd/3 http://www.sat.gob.mx/cfd/3/cfdv3.xsd\" >");                           
            //Se busca y se escribe el tag del Emisor
            ResultSet _rsEmpresa = DBconexion.exeQuery("SELECT * FROM CONF_EMPRESA");
            // Only the first CONF_EMPRESA row is used. If the table is empty, no Emisor element is
            // written, and _creaCadenaOriginal then adds no emisor fields.
            if(_rsEmpresa.next()){
                // Two escaping paths appear here: _escapaAtributo and inline replaceAll chains.
                // Both replace & first and produce the same five entities. The replaceAll patterns
                // contain no regex metacharacters, so they match literally, just as replace does.
                _Buffer.write("<cfdi:Emisor rfc=\""+_escapaAtributo(_rsEmpresa.getString("RFC"))+"\" nombre=\""+_rsEmpresa.getString("NOMBRE").replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;")+"\">");               
                    // noInterior is written only when NUM_INT is not the empty string. Its
                    // fragment begins with the closing quote of noExterior and leaves its own
                    // value open, and the quote before colonia closes whichever attribute came
                    // last. With NUM_EXT "12" and NUM_INT "" the output is noExterior="12"
                    // colonia=..., and with NUM_INT "B" it is noExterior="12" noInterior="B"
                    // colonia=....
                    _Buffer.write("<cfdi:DomicilioFiscal calle=\"" + _rsEmpresa.getString("CALLE").replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;") + "\" noExterior=\"" + _rsEmpresa.getString("NUM_EXT").replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;")+ (_rsEmpresa.getString("NUM_INT").equals("") ? "" : ("\" noInterior=\"" + _escapaAtributo(_rsEmpresa.getString("NUM_INT"))  ) )  +"\" colonia=\"" + _rsEmpresa.getString("COLONIA").replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;") + "\" localidad=\"" + _rsEmpresa.getString("LOCALIDAD").replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;") + "\" municipio=\"" + _rsEmpresa.getString("MUNICIPIO").replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;") + "\" estado=\"" + _rsEmpresa.getString("ESTADO").replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;") + "\" pais=\"" + _rsEmpresa.getString("PAIS").replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;") + "\" codigoPostal=\"" + _escapaAtributo(_rsEmpresa.getString("CODIGO")) + "\"/>");     
                // Emisor closes right after DomicilioFiscal, so no ExpedidoEn child is ever
                // produced here, even though _creaCadenaOriginal accepts one.
                _Buffer.write("</cfdi:Emisor>");                    
            }                 
            //Se busca y se escribe el tag del Receptor            
            ResultSet _rsReceptor = DBconexion.exeQuery("SELECT TRIM(NOMBRE || ' ' || CASE WHEN PATERNO IS NULL THEN '' ELSE PATERNO END || ' ' || CASE WHEN MATERNO IS NULL THEN '' ELSE MATERNO END) AS NOMBRES, * FROM CLIENTE WHERE ID = " + _rsFactura.getInt("ID_CLIENTE") );
            // If the client row is missing, the whole Receptor element is omitted, not written
            // empty.
            if(_rsReceptor.next()){
                // NOMBRES is built in SQL from NOMBRE, PATERNO and MATERNO joined by single
                // spaces, with NULL surnames turned into empty text and the ends trimmed. For
                // example, NOMBRE "ANA" with both surnames NULL yields "ANA". A NULL PATERNO
                // between two present parts leaves two inner spaces.
                _Buffer.write("<cfdi:Receptor rfc=\"" + _escapaAtributo(_rsReceptor.getString("RFC")) + "\" nombre=\""+_rsReceptor.getString("NOMBRES").replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;") + "\" >");
                // The address comes from the header's ID_CLIENTE_DOMICILIO, not from the client
                // row. Municipality and state names come through the joins. NUM_INT is COALESCEd
                // to '' so the equals("") test below never sees NULL.
                ResultSet _rsReceptorDomicilio = DBconexion.exeQuery(" SELECT CLIENTE_DOMICILIO.ID, ID_CLIENTE, TRIM(CALLE) AS CALLE, TRIM(COLONIA) AS COLONIA, TRIM(NUM_EXT) AS NUM_EXT, COALESCE(TRIM(NUM_INT), '') AS NUM_INT, CLIENTE_DOMICILIO.ID_MUNICIPIO, MUNICIPIO.ID_ESTADO, TRIM(CP) AS CP, TRIM(NOMBRE) AS NOMBRE, ID_RH_EMPLEADO, TRIM(PAIS) AS PAIS, TRIM(MUNICIPIO.DESCRIPCION) AS MUNICIPIOS,  TRIM(ESTADO.DESCRIPCION) AS ESTADOS " +
                                                                     " FROM CLIENTE_DOMICILIO INNER JOIN MUNICIPIO ON MUNICIPIO.ID = CLIENTE_DOMICILIO.ID_MUNICIPIO INNER JOIN ESTADO ON ESTADO.ID = MUNICIPIO.ID_ESTADO WHERE CLIENTE_DOMICILIO.ID = " + _rsFactura.getInt("ID_CLIENTE_DOMICILIO") );      
                // When the address row is missing, Receptor is still opened and closed but has no
                // Domicilio child.
                if(_rsReceptorDomicilio.next()){
                  // Unlike the Emisor version, this noInterior fragment opens and closes its own
                  // quotes, so removing it leaves the neighbouring attributes intact. No localidad
                  // attribute is written for the receptor.
                  _Buffer.write("<cfdi:Domicilio calle=\"" + _rsReceptorDomicilio.getString("CALLE").replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;") + "\" noExterior=\"" + _rsReceptorDomicilio.getString("NUM_EXT").replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;") + "\"" + (_rsReceptorDomicilio.getString("NUM_INT").equals("") ? "" : " noInterior=\"" + _escapaAtributo(_rsReceptorDomicilio.getString("NUM_INT")) + "\"" ) +" colonia=\"" + _rsReceptorDomicilio.getString("COLONIA").replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;") + "\" municipio=\"" + _escapaAtributo(_rsReceptorDomicilio.getString("MUNICIPIOS")) + "\" estado=\"" + _rsReceptorDomicilio.getString("ESTADOS").replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;") + "\" pais=\"" + _rsReceptorDomicilio.getString("PAIS").replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;") +"\" codigoPostal=\"" + _escapaAtributo(_rsReceptorDomicilio.getString("CP"))  +"\"/>");         
                }
                // The closing tag sits inside the same if as the opening tag, so Receptor is
                // written either complete or not at all.
                _Buffer.write("</cfdi:Receptor>");                    
            }                     

            //Se buscan y se escriben todos los tags de los Conceptos
            ResultSet _rsConceptos = DBconexion.exeQuery(" SELECT ID_DOC_VENTA_ENCABEZADO, ID_INV_PRODUCTO, TRUNC(DOC_VENTA_DETALLE.CANTIDAD::NUMERIC, 2) AS CANTIDAD, DESCUENTO, TRUNC(PRECIO::NUMERIC, 2) AS PRECIO, DOC_VENTA_DETALLE.ID, TRUNC(IMPORTE::NUMERIC, 2 ) AS IMPORTE, TRIM(CODIGO) AS CODIGO, TRIM(DOC_VENTA_DETALLE.OBSERVACIONES) AS OBSERVACIONES,  TRIM(CASE WHEN DOC_VENTA_DETALLE.DESCRIPCION IS NOT NULL THEN  DOC_VENTA_DETALLE.DESCRIPCION  ELSE  INV_PRODUCTO.DESCRIPCION  END) AS DESCRIPCION, ID_INV_PRODUCTO_EXTRA, DESCUENTO_GENERAL,  CASE WHEN PED_NUMERO IS NULL THEN '' ELSE PED_NUMERO END AS PEDI_NUMERO,  CASE WHEN PED_FECHA IS NULL THEN '' ELSE TO_CHAR(PED_FECHA, 'yyyy-MM-dd') END AS PEDI_FECHA,  CASE WHEN PED_ADUANA IS NULL THEN '' ELSE PED_ADUANA END AS PEDI_ADUANA  FROM DOC_VENTA_DETALLE INNER JOIN INV_PRODUCTO ON INV_PRODUCTO.ID = DOC_VENTA_DETALLE.ID_INV_PRODUCTO WHERE ID_DOC_VENTA_ENCABEZADO = " + _ID);    
            // The Conceptos wrapper is always written. With no detail rows it stays empty, and
            // _creaCadenaOriginal then adds nothing for it.
            _Buffer.write("<cfdi:Conceptos>");                
            while (_rsConceptos.next()){
                // DESCRIPCION is the line's own text when present, otherwise the product's text.
                // Jsoup.parse(...).text() drops HTML tags, decodes HTML entities and collapses
                // whitespace, so "<b>Tornillo</b> &amp; tuerca" becomes "Tornillo & tuerca", which
                // is then re-escaped for XML on the next line.
                String StrDescripcion = Jsoup.parse(_rsConceptos.getString("DESCRIPCION")).text();
                // CANTIDAD, PRECIO and IMPORTE were already cut to two decimals by TRUNC in the
                // query. Only cantidad, descripcion, valorUnitario and importe are written, so
                // each concept adds four fields to the original string.
                _Buffer.write("<cfdi:Concepto cantidad=\"" + _rsConceptos.getString("CANTIDAD") + "\" descripcion=\"" + StrDescripcion.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;")  + "\" valorUnitario=\"" + _rsConceptos.getString("PRECIO") + "\" importe=\"" + _rsConceptos.getString("IMPORTE") + "\">");
                // PEDI_NUMERO is '' when PED_NUMERO is NULL, so InformacionAduanera appears only
                // for lines that carry a customs document number.
                if (!_rsConceptos.getString("PEDI_NUMERO").equals("")){                    
                    // Blank fecha or aduana values are still written as empty attributes, not left
                    // out. PEDI_FECHA was formatted as yyyy-MM-dd by TO_CHAR in the query.
                    _Buffer.write("<cfdi:InformacionAduanera" + (_rsConceptos.getString("PEDI_NUMERO").equals("") ? " numero=\"\"" : " numero=\"" + _escapaAtributo(_rsConceptos.getString("PEDI_NUMERO")) + "\"") + (_rsConceptos.getString("PEDI_FECHA").equals("") ? " fecha=\"\"" : " fecha=\"" + _escapaAtributo(_rsConceptos.getString("PEDI_FECHA")) + "\"") + (_rsConceptos.getString("PEDI_ADUANA").equals("") ? " aduana=\"\"" : " aduana=\"" + _escapaAtributo(_rsConceptos.getString("PEDI_ADUANA")) + "\"") + "/>");                    
                }                    
                // Each Concepto is closed inside the loop, so one open and one close tag are
                // written per detail row.
                _Buffer.write("</cfdi:Concepto>");
            }
            // The wrapper is closed after the loop, so it wraps every concept written above.
            _Buffer.write("</cfdi:Conceptos>");

            // The overall transferred-tax total comes from its own stored procedure, cut to two
            // decimals. It is not computed from the Traslado rows written below.
            _Buffer.write("<cfdi:Impuestos totalImpuestosTrasladados=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_DETALLE_IMPUESTO_SELECT("+_ID+")::NUMERIC, 2)")  +    "\">");                                
            // Only Traslados is ever written. No Retenciones block is produced, although
            // _creaCadenaOriginal accepts one.
            _Buffer.write("<cfdi:Traslados>");                
            //Se buscan y se escriben todos los traslados de impuesto
            ResultSet _rsImpuestos = DBconexion.exeQuery("SELECT DOC_IMPUESTO.DESCRIPCION, TRUNC(DOC_IMPUESTO.TASA, 2) AS TASA, TRUNC(SUM(DOC_VENTA_DETALLE_IMPUESTO.IMPORTE), 2) AS IMPORTES FROM DOC_VENTA_DETALLE_IMPUESTO INNER JOIN DOC_IMPUESTO ON DOC_IMPUESTO.ID = DOC_VENTA_DETALLE_IMPUESTO.ID_DOC_IMPUESTO WHERE ID_DOC_VENTA_DETALLE IN( SELECT ID FROM DOC_VENTA_DETALLE WHERE ID_DOC_VENTA_ENCABEZADO = " + _ID + " ) GROUP BY DOC_IMPUESTO.DESCRIPCION, DOC_IMPUESTO.TASA");    
            // The query groups by tax description and rate, so lines that share both collapse into
            // one Traslado. For example, two lines with 16.00 and 8.00 of the same tax and rate
            // give a single importe of 24.00. TRUNC is applied to the sum, not to each line.
            while (_rsImpuestos.next()){
                // impuesto and tasa are written without escaping. The attribute order here
                // (importe before tasa) does not matter for the original string, which fixes its
                // own field order.
                _Buffer.write("<cfdi:Traslado impuesto=\"" + _rsImpuestos.getString("DESCRIPCION") + "\" importe=\"" + _rsImpuestos.getString("IMPORTES") + "\" tasa=\"" + _rsImpuestos.getString("TASA") +"\"/>");
            }
            _Buffer.write("</cfdi:Traslados>");                
            _Buffer.write("</cfdi:Impuestos>");
            _Buffer.write("</cfdi:Comprobante>");
            // Closing the BufferedWriter also closes the OutputStreamWriter and the underlying
            // FileOutputStream beneath it. These closes run only on the success path.
            _Buffer.flush();
            _Buffer.close();               
            salida.close();
        }
    }
    
    // ***********************************************************************************************************
    // Metodo CadenaOriginal
    // ***********************************************************************************************************
    public static String _creaCadenaOriginal(String _NombreArchivo) throws ParserConfigurationException, SAXException, IOException, JDOMException {
        // The result starts with "||". Each field appends its value plus "|", and the final "|"
        // added before returning ends the string with "||". For example, version 3.0, serie A and
        // folio 7 begin "||3.0|A|7|".
        String _CadenaOriginal = "||";
        SAXBuilder builder =new SAXBuilder();
        // No se resuelven entidades externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // Together with the previous line, this keeps the parser from loading external general or
        // parameter entities while it reads the invoice file.
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Parses the file from the given path; a missing or malformed file surfaces as IOException
        // or JDOMException.
        Document bd_xml=builder.build(_NombreArchivo);
        Element raiz=bd_xml.getRootElement();
        //Se incluyen cada uno de los atributos de la raiz
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("version").getValue() + "|";
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("serie").getValue() + "|";
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("folio").getValue() + "|";
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("fecha").getValue() + "|";
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("tipoDeComprobante").getValue() + "|";
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("formaDePago").getValue() + "|";
        // condicionesDePago is the only optional root attribute. When it is missing it adds
        // nothing, not even an empty field.
        if (raiz.getAttribute("condicionesDePago") != null){
            _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("condicionesDePago").getValue() + "|";
        }
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("subTotal").getValue() + "|";            
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("total").getValue() + "|";            
        //Se obtienen los hijos de la raiz para recorrer cada uno            
        List _Lista = raiz.getChildren();
        // Children are visited in document order, so the string follows the order in which
        // _creaXML writes them. getName gives the local name without the cfdi prefix, so "Emisor"
        // matches cfdi:Emisor. getValue returns the parsed value, so &amp; in the file becomes &
        // in the string.
        Iterator i = _Lista.iterator();
        // Root children other than Emisor, Receptor, Conceptos and Impuestos are skipped without
        // contributing anything.
        while(i.hasNext()){
            Element _Elemento = (Element)i.next();
            // rfc and nombre are read without a null check, so an Emisor missing either throws.
            // Every other emisor field is optional.
            if(_Elemento.getName().equals("Emisor")){                
                _CadenaOriginal = _CadenaOriginal + _Elemento.getAttribute("rfc").getValue() + "|";
                _CadenaOriginal = _CadenaOriginal + _Elemento.getAttribute("nombre").getValue() + "|";                    
                List _Emisor = _Elemento.getChildren();
                Iterator iEmisor = _Emisor.iterator();
                while(iEmisor.hasNext()){
                    Element _ElementoEmisor = (Element)iEmisor.next();                        
                    if(_ElementoEmisor.getName().equals("DomicilioFiscal")){
                        // Each optional attribute adds its value and "|" only when present, and
                        // adds nothing when absent. An attribute that is present but empty still
                        // adds a bare "|", which shows up as "||" inside the string. The field
                        // order calle, noExterior, noInterior, colonia, localidad, referencia,
                        // municipio, estado, pais, codigoPostal is fixed here.
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("calle") != null ? _ElementoEmisor.getAttribute("calle").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("noExterior") != null ? _ElementoEmisor.getAttribute("noExterior").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("noInterior") != null ? _ElementoEmisor.getAttribute("noInterior").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("colonia") != null ? _ElementoEmisor.getAttribute("colonia").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("localidad") != null ? _ElementoEmisor.getAttribute("localidad").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("referencia") != null ? _ElementoEmisor.getAttribute("referencia").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("municipio") != null ? _ElementoEmisor.getAttribute("municipio").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("estado") != null ? _ElementoEmisor.getAttribute("estado").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("pais") != null ? _ElementoEmisor.getAttribute("pais").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("codigoPostal") != null ? _ElementoEmisor.getAttribute("codigoPostal").getValue() + "|" : "");                            
                    }
                    else if(_ElementoEmisor.getName().equals("ExpedidoEn")){
                        // ExpedidoEn uses the same ten address fields in the same order as
                        // DomicilioFiscal. Its fields appear wherever the element sits among the
                        // Emisor children.
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("calle") != null ? _ElementoEmisor.getAttribute("calle").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("noExterior") != null ? _ElementoEmisor.getAttribute("noExterior").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("noInterior") != null ? _ElementoEmisor.getAttribute("noInterior").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("colonia") != null ? _ElementoEmisor.getAttribute("colonia").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("localidad") != null ? _ElementoEmisor.getAttribute("localidad").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("referencia") != null ? _ElementoEmisor.getAttribute("referencia").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("municipio") != null ? _ElementoEmisor.getAttribute("municipio").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("estado") != null ? _ElementoEmisor.getAttribute("estado").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("pais") != null ? _ElementoEmisor.getAttribute("pais").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("codigoPostal") != null ? _ElementoEmisor.getAttribute("codigoPostal").getValue() + "|" : "");                        
                    }                        
                }
            }    
            else if(_Elemento.getName().equals("Receptor")){
                // As with the emisor, rfc and nombre are required, and an absent one throws
                // NullPointerException.
                _CadenaOriginal = _CadenaOriginal + _Elemento.getAttribute("rfc").getValue() + "|";
                _CadenaOriginal = _CadenaOriginal + _Elemento.getAttribute("nombre").getValue() + "|";                    
                List _Receptor = _Elemento.getChildren();
                Iterator iReceptor = _Receptor.iterator();
                while(iReceptor.hasNext()){
                    Element _ElementoReceptor = (Element)iReceptor.next(); 
                    if(_ElementoReceptor.getName().equals("Domicilio")) {
                        // Same ten-field address order as the emisor. The Domicilio from _creaXML
                        // has no localidad or referencia, so those two add nothing.
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("calle") != null ? _ElementoReceptor.getAttribute("calle").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("noExterior") != null ? _ElementoReceptor.getAttribute("noExterior").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("noInterior") != null ? _ElementoReceptor.getAttribute("noInterior").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("colonia") != null ? _ElementoReceptor.getAttribute("colonia").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("localidad") != null ? _ElementoReceptor.getAttribute("localidad").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("referencia") != null ? _ElementoReceptor.getAttribute("referencia").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("municipio") != null ? _ElementoReceptor.getAttribute("municipio").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("estado") != null ? _ElementoReceptor.getAttribute("estado").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("pais") != null ? _ElementoReceptor.getAttribute("pais").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("codigoPostal") != null ? _ElementoReceptor.getAttribute("codigoPostal").getValue() + "|" : "");                            
                    }
                }
            }
            else if(_Elemento.getName().equals("Conceptos")){
                List _Conceptos = _Elemento.getChildren();
                Iterator iConceptos = _Conceptos.iterator();
                while(iConceptos.hasNext()){
                    Element _ElementoConceptos = (Element)iConceptos.next();
                    // Fields are taken in the order cantidad, unidad, noIdentificacion,
                    // descripcion, valorUnitario, importe, skipping absent ones. A concept from
                    // _creaXML with cantidad 2.00, descripcion Tornillo, valorUnitario 5.00 and
                    // importe 10.00 adds "2.00|Tornillo|5.00|10.00|".
                    if(_ElementoConceptos.getName().equals("Concepto")){
                        _CadenaOriginal = _CadenaOriginal + (_ElementoConceptos.getAttribute("cantidad") != null ? _ElementoConceptos.getAttribute("cantidad").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoConceptos.getAttribute("unidad") != null ? _ElementoConceptos.getAttribute("unidad").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoConceptos.getAttribute("noIdentificacion") != null ? _ElementoConceptos.getAttribute("noIdentificacion").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoConceptos.getAttribute("descripcion") != null ? _ElementoConceptos.getAttribute("descripcion").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoConceptos.getAttribute("valorUnitario") != null ? _ElementoConceptos.getAttribute("valorUnitario").getValue() + "|" : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoConceptos.getAttribute("importe") != null ? _ElementoConceptos.getAttribute("importe").getValue() + "|" : "");
                        List _Concepto = _ElementoConceptos.getChildren();
                        Iterator iConcepto = _Concepto.iterator();
                        while (iConcepto.hasNext()){
                            Element _ElementoConcepto = (Element)iConcepto.next();
                            if(_ElementoConcepto.getName().equals("InformacionAduanera")){
                                // The fecha="" and aduana="" attributes that _creaXML writes for
                                // blank values are present, so each still adds an empty field.
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("numero") != null ? _ElementoConcepto.getAttribute("numero").getValue() + "|" : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("fecha") != null ? _ElementoConcepto.getAttribute("fecha").getValue() + "|" : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("aduana") != null ? _ElementoConcepto.getAttribute("aduana").getValue() + "|" : "");
                            }
                            else if(_ElementoConcepto.getName().equals("CuentaPredial")){
                                // CuentaPredial contributes only its numero.
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("numero") != null ? _ElementoConcepto.getAttribute("numero").getValue() + "|" : "");
                            }
                            else if(_ElementoConcepto.getName().equals("ComplementoConcepto")){
                                // El complemento de concepto no se incluye en la cadena
                            }
                            else if(_ElementoConcepto.getName().equals("Parte")){
                                // Parte repeats the six concept fields in the same order, then its
                                // own nested InformacionAduanera entries.
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("cantidad") != null ? _ElementoConcepto.getAttribute("cantidad").getValue() + "|" : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("unidad") != null ? _ElementoConcepto.getAttribute("unidad").getValue() + "|" : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("noIdentificacion") != null ? _ElementoConcepto.getAttribute("noIdentificacion").getValue() + "|" : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("descripcion") != null ? _ElementoConcepto.getAttribute("descripcion").getValue() + "|" : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("valorUnitario") != null ? _ElementoConcepto.getAttribute("valorUnitario").getValue() + "|" : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("importe") != null ? _ElementoConcepto.getAttribute("importe").getValue() + "|" : "");
                                List _Parte = _ElementoConcepto.getChildren();
                                Iterator iParte = _Parte.iterator();
                                while (iParte.hasNext()){
                                    Element _ElementoParte = (Element)iParte.next();
                                    if(_ElementoParte.getName().equals("InformacionAduanera")){
                                        _CadenaOriginal = _CadenaOriginal + (_ElementoParte.getAttribute("numero") != null ? _ElementoParte.getAttribute("numero").getValue() + "|" : "");
                                        _CadenaOriginal = _CadenaOriginal + (_ElementoParte.getAttribute("fecha") != null ? _ElementoParte.getAttribute("fecha").getValue() + "|" : "");
                                        _CadenaOriginal = _CadenaOriginal + (_ElementoParte.getAttribute("aduana") != null ? _ElementoParte.getAttribute("aduana").getValue() + "|" : "");
                                    }                            
                                }
                            }
                        }
                    }            
                }
            }
            else if(_Elemento.getName().equals("Impuestos")){
                List _Impuestos = _Elemento.getChildren();
                Iterator iImpuestos = _Impuestos.iterator();
                while(iImpuestos.hasNext()){
                    Element _ElementoImpuestos = (Element)iImpuestos.next();
                    // Each Retencion adds impuesto then importe, which is two fields, while each
                    // Traslado adds three.
                    if(_ElementoImpuestos.getName().equals("Retenciones")){
                        List _Retenciones = _ElementoImpuestos.getChildren();
                        Iterator iRetenciones = _Retenciones.iterator();
                        while (iRetenciones.hasNext()){
                            Element _ElementoRetenciones = (Element)iRetenciones.next();
                            if(_ElementoRetenciones.getName().equals("Retencion")){
                                _CadenaOriginal = _CadenaOriginal + (_ElementoRetenciones.getAttribute("impuesto") != null ? _ElementoRetenciones.getAttribute("impuesto").getValue() + "|" : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoRetenciones.getAttribute("importe") != null ? _ElementoRetenciones.getAttribute("importe").getValue() + "|" : "");
                            }
                        }
                    }
                    else if(_ElementoImpuestos.getName().equals("Traslados")){
                        List _Traslados = _ElementoImpuestos.getChildren();
                        Iterator iTraslados = _Traslados.iterator();
                        while (iTraslados.hasNext()){
                            Element _ElementoTraslados = (Element)iTraslados.next();
                            // The string order is impuesto, tasa, importe, even though _creaXML
                            // writes importe before tasa in the attribute list.
                            if(_ElementoTraslados.getName().equals("Traslado")){
                                _CadenaOriginal = _CadenaOriginal + (_ElementoTraslados.getAttribute("impuesto") != null ? _ElementoTraslados.getAttribute("impuesto").getValue() + "|" : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoTraslados.getAttribute("tasa") != null ? _ElementoTraslados.getAttribute("tasa").getValue() + "|" : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoTraslados.getAttribute("importe") != null ? _ElementoTraslados.getAttribute("importe").getValue() + "|" : "");
                            }
                        }
                    }                        
                }
                // The totals are appended only after every Retencion and Traslado entry, with
                // retained before transferred. One Traslado with importe 24.00 and
                // totalImpuestosTrasladados 24.00 therefore ends the section with
                // "...|24.00|24.00|".
                _CadenaOriginal = _CadenaOriginal + (_Elemento.getAttribute("totalImpuestosRetenidos") != null ? _Elemento.getAttribute("totalImpuestosRetenidos").getValue() + "|" : "");
                _CadenaOriginal = _CadenaOriginal + (_Elemento.getAttribute("totalImpuestosTrasladados") != null ? _Elemento.getAttribute("totalImpuestosTrasladados").getValue() + "|" : "");
            }
        }            
        // This extra "|" after the last field's own "|" produces the closing "||".
        _CadenaOriginal = _CadenaOriginal + "|";        
        return _CadenaOriginal;
    } 
    
    // ***********************************************************************************************************
    // Metodo AgregaSelloDigital
    // ***********************************************************************************************************
    public static void _AgregaSelloDigital(String _NombreArchivo, String _Sello, String _Folio, String _Certificado) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException{        
        // Parses with the same external-entity settings that _creaCadenaOriginal uses.
        SAXBuilder builder = new SAXBuilder();
        // No se resuelven entidades externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document Doc = builder.build(_NombreArchivo);
        Element raiz = Doc.getRootElement();        
        // Se agregan el sello y el certificado a la raiz y se escribe el archivo sellado
        raiz.setAttribute("sello",_Sello);
        raiz.setAttribute("certificado",_Certificado);
        // A default XMLOutputter is used, so the layout of the sealed copy follows JDOM's default
        // output format, not the single-line text _creaXML wrote.
        XMLOutputter xml_out = new XMLOutputter();
        // The target is resolved against the working directory, and FileOutputStream fails if the
        // Facturas directory does not exist. The source file is left unchanged, and
        // try-with-resources closes the stream even when output throws.
        try (FileOutputStream file_os = new FileOutputStream("Facturas/FacturaSelladaCFDi" + _Folio + ".xml")) {
            xml_out.output(Doc, file_os);
        }
    } 
    
    // ***********************************************************************************************************
    // Metodo getBytes
    // ***********************************************************************************************************
    public static byte [] getBytes(InputStream _In, char[] _Password) throws GeneralSecurityException, IOException{
        // PKCS8Key reads the key from the stream and decrypts it with the password. The stream is
        // not closed here, so the caller must close it.
        PKCS8Key _pkcs = new PKCS8Key(_In, _Password);
        // Returns the decrypted private key bytes, which are not protected by the password any
        // more.
        return _pkcs.getDecryptedBytes();
    }      
    
    // ***********************************************************************************************************
    // Metodo escapaAtributo
    // ***********************************************************************************************************
    private static String _escapaAtributo(String _Valor){
        // A null value comes back as null instead of throwing, unlike the inline replaceAll chains
        // in _creaXML, which fail on a null column.
        if (_Valor == null){
            return null;
        }
        // & is replaced first; if it were replaced later, the & inside &lt; would become &amp;lt;.
        // replace works on literal text, so no character here is read as a regex.
        return _Valor.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
    }
}
