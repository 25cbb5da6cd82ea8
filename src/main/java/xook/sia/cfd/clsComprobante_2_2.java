/*
 * Generates a version 2.2 comprobante XML for one sales document, then completes it in separate
 * steps that all work on the file named by the caller. _creaXML reads the header, issuer,
 * customer, line and tax rows through the conexion object and writes the XML as plain text,
 * leaving the sello and certificado attributes empty. _creaCadenaOriginal parses that file with
 * JDOM and joins selected attribute values into a pipe-delimited string in a fixed order.
 * _AgregaSelloDigital and _AgregaSelloDigital_CE write caller-supplied seal and certificate values
 * into the root, and _AgregaAddenda appends an Addenda tree built from configuration tables.
 * _creaXML must have finished writing the file before any later step parses it.
 */
package xook.sia.cfd;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jsoup.Jsoup;
import org.xml.sax.SAXException;

import xook.sia.basedatos.conexion;

/**
 * Holds only static methods; its one piece of shared state is _ID, which _creaXML writes and no
 * other method here reads.
 */
public class clsComprobante_2_2 
{
    /**
     * Document id for the current _creaXML call, -1 until the first call; being static, each call
     * replaces the value left by the previous one.
     */
    private static int _ID = -1;
    /**
     * Writes the whole comprobante for the DOC_VENTA_ENCABEZADO row with id ID into
     * _NombreArchivo, in the order root attributes, Emisor, Receptor, Conceptos, Impuestos. Values
     * come from the header row fetched first plus many single-value lookups through strSP and
     * intSP. Strings are concatenated straight into the output, so escaping is done inline, value
     * by value, with chained replaceAll calls.
     */
    public static void _creaXML(conexion DBconexion, int ID, String _NombreArchivo) throws IOException, SQLException
    {
        _ID = ID;
        // Fetches the header row. FECHA is reformatted to 'YYYY-MM-DD HH24:MI:SS' text, and
        // CONDICIONES_PAGO becomes 'CONTADO' when DIAS is 0 and 'CREDITO' otherwise. The LEFT
        // JOINs with COALESCE turn a missing bank account or payment method into '' instead of
        // dropping the header row.
        ResultSet _rsFactura = DBconexion.exeQuery(" SELECT TO_CHAR(DOC_VENTA_ENCABEZADO.FECHA, 'YYYY-MM-DD HH24:MI:SS')::TIMESTAMP AS FECHA, DOC_VENTA_ENCABEZADO.FOLIO, TRIM(DOC_TIPO.PREFIJO) AS PREFIJO, DOC_VENTA_ENCABEZADO.ID_CLIENTE, ID_CLIENTE_DOMICILIO, COALESCE(CLIENTE_BANCO.CUENTA, '') AS CUENTA, COALESCE(DOC_COBRO.DESCRIPCION_SAT, '') AS METODO_PAGO, CASE WHEN DOC_VENTA_ENCABEZADO.DIAS = 0 THEN 'CONTADO' ELSE 'CREDITO' END AS CONDICIONES_PAGO, PARCIALIDAD FROM DOC_VENTA_ENCABEZADO INNER JOIN DOC_TIPO ON DOC_TIPO.ID = DOC_VENTA_ENCABEZADO.ID_DOC_TIPO LEFT JOIN CLIENTE_BANCO ON CLIENTE_BANCO.ID = DOC_VENTA_ENCABEZADO.ID_CLIENTE_BANCO LEFT JOIN DOC_COBRO ON DOC_COBRO.ID = DOC_VENTA_ENCABEZADO.ID_DOC_COBRO WHERE DOC_VENTA_ENCABEZADO.ID = " + _ID);
        // With no header row the method returns without creating or touching the output file.
        if(_rsFactura.next()) {
            // Opening the stream creates or truncates the file; the UTF8 charset matches the
            // encoding declared in the prolog written below.
            OutputStreamWriter _ArchivoFinal = new OutputStreamWriter(new FileOutputStream(new File(_NombreArchivo)), "UTF8");
            BufferedWriter _Buffer = new BufferedWriter(_ArchivoFinal);
            // The document type drives the serie, the approval data, the certificate number, the
            // comprobante type and, through ID_CONF_EMPRESA, which company is the issuer.
            int _ID_DOC_TIPO = DBconexion.intSP("SELECT ID_DOC_TIPO FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID);
            int _ID_CLIENTE = _rsFactura.getInt("ID_CLIENTE");
            _Buffer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            String _MotivoDescuento = DBconexion.strSP("SELECT MOTIVODESCUENTO FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID);
            // A null reason becomes "" so that the equals test in the root element omits
            // motivoDescuento instead of throwing.
            if(_MotivoDescuento == null) _MotivoDescuento = "";
            // Builds the root element in one expression. serie is written only when PREFIJO is
            // non-empty. The space in FECHA becomes "T", so "YYYY-MM-DD HH:MM:SS" turns into
            // "YYYY-MM-DDTHH:MM:SS". PARCIALIDAD "0" gives "Pago en una sola exhibicion" and "3"
            // gives "Parcialidad 3". An empty METODO_PAGO or CUENTA gives "NO IDENTIFICADO".
            // Amounts use TRUNC to two places, so 10.456 is written as 10.45, not 10.46. sello and
            // certificado stay empty for the sealing step.
            _Buffer.write("<Comprobante version=\"2.2\"" + (DBconexion.strSP("SELECT PREFIJO FROM DOC_TIPO WHERE ID = " + _ID_DOC_TIPO).equals("") ? "" : " serie=\"" + DBconexion.strSP("SELECT PREFIJO FROM DOC_TIPO WHERE ID = " + _ID_DOC_TIPO) + "\"") + " folio=\"" + _rsFactura.getString("FOLIO") + "\" fecha=\"" + _rsFactura.getString("FECHA").replaceAll(" ", "T") + "\" sello=\"\" noAprobacion=\"" + DBconexion.strSP("SELECT NUMERO_APROBACION FROM DOC_TIPO WHERE ID = " + _ID_DOC_TIPO) + "\" anoAprobacion=\"" + DBconexion.strSP("SELECT ANIO_APROBACION FROM DOC_TIPO WHERE ID = " + _ID_DOC_TIPO) + "\"" + (_rsFactura.getString("PARCIALIDAD").equals("0") ? " formaDePago=\"Pago en una sola exhibicion\"" : " formaDePago=\"Parcialidad " + _rsFactura.getString("PARCIALIDAD") + "\"") + (_rsFactura.getString("METODO_PAGO").equals("") ? " metodoDePago=\"NO IDENTIFICADO\"" : " metodoDePago=\"" + _rsFactura.getString("METODO_PAGO") + "\"") + " noCertificado=\"" + DBconexion.strSP("SELECT NUMERO_CERTIFICADO FROM DOC_TIPO WHERE ID = " + _ID_DOC_TIPO) + "\" certificado=\"\"" + (_rsFactura.getString("CONDICIONES_PAGO").equals("") ? " condicionesDePago=\"CONTADO\"" : " condicionesDePago=\"" + _rsFactura.getString("CONDICIONES_PAGO") + "\"") + " subTotal=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_ENCABEZADO_SELECT_SUBTOTAL(" + _ID + ")::NUMERIC, 2)") + "\" descuento=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_ENCABEZADO_SELECT_DESCUENTO(" + _ID + ")::NUMERIC, 2)") + "\"" + (_MotivoDescuento.equals("") ? "" : " motivoDescuento=\"" + _MotivoDescuento + "\"") + " TipoCambio=\"" + DBconexion.strSP("SELECT TRUNC(TC_GENERAL::NUMERIC, 2) FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID) + "\" Moneda=\"" + DBconexion.strSP("SELECT SIMBOLO2 FROM FIN_MONEDA WHERE ID = (SELECT ID_FIN_MONEDA FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID + ")") + "\" total=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_ENCABEZADO_TOTAL_SELECT(" + _ID + ")::NUMERIC, 2)") + "\" tipoDeComprobante=\"" + DBconexion.strSP("SELECT DESCRIPCION FROM DOC_TIPO_COMPROBANTE_SAT WHERE ID = (SELECT ID_DOC_TIPO_COMPROBANTE_SAT FROM DOC_TIPO WHERE ID = " + _ID_DOC_TIPO + ")") + "\" LugarExpedicion=\"" + DBconexion.strSP("SELECT ESTADO FROM CONF_EMPRESA WHERE ID = (SELECT ID_CONF_EMPRESA FROM DOC_TIPO WHERE ID = " + _ID_DOC_TIPO + ")") + "\"" + (_rsFactura.getString("CUENTA").equals("") ? " NumCtaPago=\"NO IDENTIFICADO\"" : " NumCtaPago=\"" + _rsFactura.getString("CUENTA") + "\"") + " xsi:schemaLocation=\"http://www.sat.gob.mx/cfd/2 http://www.sat.gob.mx/sitio_internet/cfd/2/cfdv22.xsd \" xmlns=\"http://www.sat.gob.mx/cfd/2\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
            
            // Issuer data is the CONF_EMPRESA row linked from the document type; if no such row
            // exists, the Emisor element is skipped entirely.
            ResultSet _rsEmpresa = DBconexion.exeQuery("SELECT * FROM CONF_EMPRESA WHERE ID = (SELECT ID_CONF_EMPRESA FROM DOC_TIPO WHERE ID = " + _ID_DOC_TIPO + ")");
            if(_rsEmpresa.next()) {
                // Escaping replaces "&" first, so the "&" inside the entities added by later
                // replacements is not escaped again: "A&B <x>" becomes "A&amp;B &lt;x&gt;". For
                // the rfc, only "&" is replaced.
                _Buffer.write("<Emisor rfc=\"" + _rsEmpresa.getString("RFC").replaceAll("&", "&amp;") + "\" nombre=\"" + _rsEmpresa.getString("NOMBRE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\">");
                // noInterior appears only when NUM_INT is non-empty. The closing quote of
                // noExterior is emitted by whichever piece follows it. The noInterior fragment
                // starts with that quote and so does the colonia fragment, so both branches leave
                // the quotes balanced.
                _Buffer.write("<DomicilioFiscal calle=\"" + _rsEmpresa.getString("CALLE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" noExterior=\"" + _rsEmpresa.getString("NUM_EXT").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + (_rsEmpresa.getString("NUM_INT").equals("") ? "" : "\" noInterior=\"" + _rsEmpresa.getString("NUM_INT")) + "\" colonia=\"" + _rsEmpresa.getString("COLONIA").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" localidad=\"" + _rsEmpresa.getString("LOCALIDAD").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" municipio=\"" + _rsEmpresa.getString("MUNICIPIO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" estado=\"" + _rsEmpresa.getString("ESTADO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" pais=\"" + _rsEmpresa.getString("PAIS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" codigoPostal=\"" + _rsEmpresa.getString("CODIGO") + "\"/>");
                // ExpedidoEn is filled from the same CONF_EMPRESA row, so its address matches
                // DomicilioFiscal.
                _Buffer.write("<ExpedidoEn calle=\"" + _rsEmpresa.getString("CALLE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" noExterior=\"" + _rsEmpresa.getString("NUM_EXT").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + (_rsEmpresa.getString("NUM_INT").equals("") ? "" : "\" noInterior=\"" + _rsEmpresa.getString("NUM_INT")) + "\" colonia=\"" + _rsEmpresa.getString("COLONIA").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" localidad=\"" + _rsEmpresa.getString("LOCALIDAD").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" municipio=\"" + _rsEmpresa.getString("MUNICIPIO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" estado=\"" + _rsEmpresa.getString("ESTADO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" pais=\"" + _rsEmpresa.getString("PAIS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" codigoPostal=\"" + _rsEmpresa.getString("CODIGO") + "\"/>");
                // Regimen is written as an attribute of an explicitly closed, empty RegimenFiscal
                // element.
                _Buffer.write("<RegimenFiscal Regimen=\"" + _rsEmpresa.getString("REGIMEN") + "\"></RegimenFiscal>");
                _Buffer.write("</Emisor>");
            }
            
            // NOMBRES joins the name and both surnames, and the CASEs turn a null surname into ''
            // because concatenating NULL in SQL yields NULL. TRIM then removes the trailing
            // blanks, so "Ana" with no surnames gives "Ana". The * adds every CLIENTE column,
            // including RFC.
            ResultSet _rsReceptor = DBconexion.exeQuery("SELECT TRIM(NOMBRE || ' ' || CASE WHEN PATERNO IS NULL THEN '' ELSE PATERNO END || ' ' || CASE WHEN MATERNO IS NULL THEN '' ELSE MATERNO END) AS NOMBRES, * FROM CLIENTE WHERE ID = " + _ID_CLIENTE);
            if(_rsReceptor.next()) {
                // Receptor is opened here and closed after the optional Domicilio.
                _Buffer.write("<Receptor rfc=\"" + _rsReceptor.getString("RFC").replaceAll("&", "&amp;") + "\" nombre=\"" + _rsReceptor.getString("NOMBRES").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" >");
                // The address is the one chosen on the header (ID_CLIENTE_DOMICILIO), not looked
                // up by customer. The INNER JOINs to MUNICIPIO and ESTADO supply the municipality
                // and state names, and a domicile without a matching municipality or state yields
                // no row.
                ResultSet _rsReceptorDomicilio = DBconexion.exeQuery(" SELECT CLIENTE_DOMICILIO.ID, ID_CLIENTE, TRIM(CALLE) AS CALLE, TRIM(COLONIA) AS COLONIA, TRIM(LOCALIDAD) AS LOCALIDAD, TRIM(NUM_EXT) AS NUM_EXT, COALESCE(TRIM(NUM_INT), '') AS NUM_INT, CLIENTE_DOMICILIO.ID_MUNICIPIO, MUNICIPIO.ID_ESTADO, TRIM(CP) AS CP, TRIM(NOMBRE) AS NOMBRE, ID_RH_EMPLEADO, TRIM(PAIS) AS PAIS, TRIM(MUNICIPIO.DESCRIPCION) AS MUNICIPIOS,  TRIM(ESTADO.DESCRIPCION) AS ESTADOS FROM CLIENTE_DOMICILIO INNER JOIN MUNICIPIO ON MUNICIPIO.ID = CLIENTE_DOMICILIO.ID_MUNICIPIO INNER JOIN ESTADO ON ESTADO.ID = MUNICIPIO.ID_ESTADO WHERE CLIENTE_DOMICILIO.ID = " + _rsFactura.getInt("ID_CLIENTE_DOMICILIO") );
                // Written only when the address row exists. NUM_INT was coalesced to '' in the
                // query, so the equals test decides whether noInterior appears.
                if(_rsReceptorDomicilio.next()) _Buffer.write("<Domicilio calle=\"" + _rsReceptorDomicilio.getString("CALLE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" noExterior=\"" + _rsReceptorDomicilio.getString("NUM_EXT").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\"" + (_rsReceptorDomicilio.getString("NUM_INT").equals("") ? "" : " noInterior=\"" + _rsReceptorDomicilio.getString("NUM_INT") + "\"") + " colonia=\"" + _rsReceptorDomicilio.getString("COLONIA").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" localidad=\"" + _rsReceptorDomicilio.getString("LOCALIDAD").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" municipio=\"" + _rsReceptorDomicilio.getString("MUNICIPIOS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;")  + "\" estado=\"" + _rsReceptorDomicilio.getString("ESTADOS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" pais=\"" + _rsReceptorDomicilio.getString("PAIS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;")  + "\" codigoPostal=\"" + _rsReceptorDomicilio.getString("CP") + "\"/>");
                // Closed even when no Domicilio was written, which leaves a Receptor with
                // attributes only.
                _Buffer.write("</Receptor>");
            }
            
            // Returns one row per detail line. The line's own DESCRIPCION wins over the product
            // description plus INFORMACION, and the PED_ columns are mapped from NULL to '' so the
            // tests below can use equals. The INNER JOINs keep only lines that have a product and
            // an output unit.
            ResultSet _rsConceptos = DBconexion.exeQuery(" SELECT ID_DOC_VENTA_ENCABEZADO, ID_INV_PRODUCTO, TRUNC(DOC_VENTA_DETALLE.CANTIDAD::NUMERIC, 2) AS CANTIDAD, DESCUENTO, TRUNC(PRECIO::NUMERIC, 2) AS PRECIO, DOC_VENTA_DETALLE.ID, TRUNC(IMPORTE::NUMERIC, 2 ) AS IMPORTE, TRIM(CODIGO) AS CODIGO, PRODUCTO_UNIDAD.DESCRIPCION AS UNIDAD, TRIM(DOC_VENTA_DETALLE.OBSERVACIONES) AS OBSERVACIONES,  TRIM(CASE WHEN DOC_VENTA_DETALLE.DESCRIPCION IS NOT NULL THEN  DOC_VENTA_DETALLE.DESCRIPCION  ELSE  INV_PRODUCTO.DESCRIPCION || ' ' || COALESCE(INV_PRODUCTO.INFORMACION, '') END) AS DESCRIPCION, ID_INV_PRODUCTO_EXTRA, DESCUENTO_GENERAL,  CASE WHEN PED_NUMERO IS NULL THEN '' ELSE PED_NUMERO END AS PEDI_NUMERO,  CASE WHEN PED_FECHA IS NULL THEN '' ELSE TO_CHAR(PED_FECHA, 'yyyy-MM-dd') END AS PEDI_FECHA,  CASE WHEN PED_ADUANA IS NULL THEN '' ELSE PED_ADUANA END AS PEDI_ADUANA  FROM DOC_VENTA_DETALLE INNER JOIN INV_PRODUCTO ON INV_PRODUCTO.ID = DOC_VENTA_DETALLE.ID_INV_PRODUCTO INNER JOIN PRODUCTO_UNIDAD ON PRODUCTO_UNIDAD.ID = ID_PRODUCTO_UNIDAD_SALIDA WHERE ID_DOC_VENTA_ENCABEZADO = " + _ID);
            // The Conceptos wrapper is written even when the query returns no lines.
            _Buffer.write("<Conceptos>");
            while(_rsConceptos.next())
            {
                // Jsoup parses the stored description as HTML, and text() keeps only its plain
                // text with entities decoded. The result is escaped again below, so "<b>Item</b>
                // &amp; more" ends up as "Item &amp; more" in the file.
                String StrDescripcion = Jsoup.parse(_rsConceptos.getString("DESCRIPCION")).text();
                // cantidad, valorUnitario and importe were already truncated to two places by the
                // query.
                _Buffer.write("<Concepto cantidad=\"" + _rsConceptos.getString("CANTIDAD") + "\" unidad=\"" + _rsConceptos.getString("UNIDAD") + "\" noIdentificacion=\"" + _rsConceptos.getString("CODIGO") + "\" descripcion=\"" +  StrDescripcion.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\" valorUnitario=\"" + _rsConceptos.getString("PRECIO") + "\" importe=\"" + _rsConceptos.getString("IMPORTE") + "\">");
                
                // InformacionAduanera is added only for lines with a PEDI_NUMERO. Once it is
                // added, an empty PEDI_FECHA or PEDI_ADUANA is still written as an empty
                // attribute, fecha="" or aduana="".
                if(!_rsConceptos.getString("PEDI_NUMERO").equals("")) {
                    _Buffer.write("<InformacionAduanera" + (_rsConceptos.getString("PEDI_NUMERO").equals("") ? " numero=\"\"" : " numero=\"" + _rsConceptos.getString("PEDI_NUMERO") + "\"") + (_rsConceptos.getString("PEDI_FECHA").equals("") ? " fecha=\"\"" : " fecha=\"" + _rsConceptos.getString("PEDI_FECHA") + "\"") + (_rsConceptos.getString("PEDI_ADUANA").equals("") ? " aduana=\"\"" : " aduana=\"" + _rsConceptos.getString("PEDI_ADUANA") + "\"") + "/>");
                }
                _Buffer.write("</Concepto>");
            }
            _Buffer.write("</Conceptos>");
            // totalImpuestosTrasladados comes from a stored function over the whole document,
            // truncated to two places, and is computed separately from the per-tax sums written
            // below.
            _Buffer.write("<Impuestos totalImpuestosTrasladados=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_DETALLE_IMPUESTO_SELECT(" + _ID + ")::NUMERIC, 2)") + "\">");
            _Buffer.write("<Traslados>");
            // Taxes are grouped by DESCRIPCION_SAT and TASA across all detail lines of this
            // document. Two lines with the same tax at rate 16.00 and amounts 8.00 and 4.00
            // therefore produce a single Traslado with importe 12.00.
            ResultSet _rsImpuestos = DBconexion.exeQuery("SELECT DOC_IMPUESTO.DESCRIPCION_SAT, TRUNC(DOC_IMPUESTO.TASA, 2) AS TASA, TRUNC(SUM(DOC_VENTA_DETALLE_IMPUESTO.IMPORTE), 2) AS IMPORTES FROM DOC_VENTA_DETALLE_IMPUESTO INNER JOIN DOC_IMPUESTO ON DOC_IMPUESTO.ID = DOC_VENTA_DETALLE_IMPUESTO.ID_DOC_IMPUESTO WHERE ID_DOC_VENTA_DETALLE IN( SELECT ID FROM DOC_VENTA_DETALLE WHERE ID_DOC_VENTA_ENCABEZADO = " + _ID + " ) GROUP BY DOC_IMPUESTO.DESCRIPCION_SAT, DOC_IMPUESTO.TASA");
            while(_rsImpuestos.next()) _Buffer.write("<Traslado impuesto=\"" + _rsImpuestos.getString("DESCRIPCION_SAT") + "\" importe=\"" + _rsImpuestos.getString("IMPORTES") + "\" tasa=\"" + _rsImpuestos.getString("TASA") + "\"/>");
            _Buffer.write("</Traslados>");
            _Buffer.write("</Impuestos>");
            _Buffer.write("</Comprobante>");
            // The XML is complete on disk only after this flush and close, so _creaCadenaOriginal
            // and the sealing methods must not read the file before _creaXML returns.
            _Buffer.flush();
            _Buffer.close();
        }
    }
        
    /**
     * Builds the cadena original from a saved comprobante. It starts with "||", appends each
     * selected value followed by "|", and ends with one more "|", giving a result like
     * "||2.2|A|15|...|16.00||". Root attributes are read in a fixed order whatever their order in
     * the file. Then the Emisor, Receptor, Conceptos and Impuestos children are visited in
     * document order, and any other root child, such as an Addenda, contributes nothing.
     */
    public static String _creaCadenaOriginal(String _NombreArchivo) throws ParserConfigurationException, SAXException, IOException, JDOMException
    {
        // The opening "||"; every field below adds its own trailing "|".
        String _CadenaOriginal = "||";
        
        SAXBuilder builder = new SAXBuilder();
        // This parser feature makes the parse fail on any DOCTYPE declaration, so no DTD is read
        // or applied before the attributes are taken.
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // The argument is passed as a system id and the document is parsed in full into an
        // in-memory JDOM tree.
        Document bd_xml = builder.build(_NombreArchivo);
        
        // Obtenemos la raiz
        Element raiz = bd_xml.getRootElement();
        
        // Attributes read without a null check must be present: getAttribute returns null for a
        // missing one, and getValue then throws NullPointerException. _creaXML writes each of
        // these on every root it produces. getValue returns the unescaped text, so "&amp;" in the
        // file contributes "&".
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("version").getValue() + "|"; //version
        // serie is optional. When it is absent, neither the value nor its "|" is appended, so no
        // empty field is left between version and folio.
        _CadenaOriginal = _CadenaOriginal + (raiz.getAttribute("serie") == null ? "" : raiz.getAttribute("serie").getValue() + "|"); // serie
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("folio").getValue() + "|"; // folio
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("fecha").getValue() + "|"; // fecha
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("noAprobacion").getValue() + "|"; // noAprobacion
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("anoAprobacion").getValue() + "|"; // anoAprobacion
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("tipoDeComprobante").getValue() + "|"; //tipoDeComprobante
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("formaDePago").getValue() + "|"; //formaDePago
        // condicionesDePago follows the same optional rule as serie.
        if( raiz.getAttribute("condicionesDePago") !=null ) _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("condicionesDePago").getValue() + "|"; //optional
        // From here the order departs from the attribute order in the file: subTotal, descuento,
        // TipoCambio, Moneda and total follow formaDePago, and metodoDePago, LugarExpedicion and
        // NumCtaPago close the root part. noCertificado, certificado, sello and motivoDescuento
        // are never included. Reordering any of these lines changes the string.
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("subTotal").getValue() + "|"; //subTotal
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("descuento").getValue() + "|"; // descuento
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("TipoCambio").getValue() + "|"; //optional
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("Moneda").getValue() + "|"; //optional
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("total").getValue() + "|"; //total
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("metodoDePago").getValue() + "|"; //metodoDePago
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("LugarExpedicion").getValue() + "|"; //LugarExpedicion
        _CadenaOriginal = _CadenaOriginal + raiz.getAttribute("NumCtaPago").getValue() + "|"; //optional
        // getChildren() with no argument returns every child element whatever its namespace, and
        // getName() is the local name, so the default namespace on these elements does not affect
        // the name tests.
        List _Lista = raiz.getChildren();
        Iterator i = _Lista.iterator();
        while(i.hasNext()) // Recorre cada hijo.
        {
            Element _Elemento = (Element) i.next();
            if(_Elemento.getName().equals("Emisor")) // Emisor
            {
                // Emisor requires rfc and nombre, while its address parts are optional.
                _CadenaOriginal = _CadenaOriginal + _Elemento.getAttribute("rfc").getValue() + "|"; // rfc emisor
                _CadenaOriginal = _CadenaOriginal + _Elemento.getAttribute("nombre").getValue() + "|"; // NOMBRE
                // _creaXML writes DomicilioFiscal, ExpedidoEn and RegimenFiscal in that order, so
                // the issuer address appears twice in the string before the regime.
                List _Emisor = _Elemento.getChildren();
                Iterator iEmisor = _Emisor.iterator();
                while(iEmisor.hasNext()) {
                    Element _ElementoEmisor = (Element) iEmisor.next();
                        if(_ElementoEmisor.getName().equals("DomicilioFiscal")) {
                            // Each optional address attribute adds its value and "|", or nothing
                            // when it is missing. referencia is never written by _creaXML but is
                            // still taken if present in the file.
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("calle")        != null ? _ElementoEmisor.getAttribute("calle").getValue() + "|"        : "");    // calle
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("noExterior")   != null ? _ElementoEmisor.getAttribute("noExterior").getValue() + "|"   : "");    // noExterior
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("noInterior")   != null ? _ElementoEmisor.getAttribute("noInterior").getValue() + "|"   : "");    // noInterior
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("colonia")      != null ? _ElementoEmisor.getAttribute("colonia").getValue() + "|"      : "");    // colonia
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("localidad")    != null ? _ElementoEmisor.getAttribute("localidad").getValue() + "|"    : "");    // localidad
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("referencia")   != null ? _ElementoEmisor.getAttribute("referencia").getValue() + "|"   : "");    // referencia
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("municipio")    != null ? _ElementoEmisor.getAttribute("municipio").getValue() + "|"    : "");    // municipio
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("estado")       != null ? _ElementoEmisor.getAttribute("estado").getValue() + "|"       : "");    // estado
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("pais")         != null ? _ElementoEmisor.getAttribute("pais").getValue() + "|"         : "");    // pais
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("codigoPostal") != null ? _ElementoEmisor.getAttribute("codigoPostal").getValue() + "|" : "");    // codigoPostal
                        } // DomicilioFiscal
                        if( _ElementoEmisor.getName().equals("ExpedidoEn") ) {
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("calle")        != null ? _ElementoEmisor.getAttribute("calle").getValue() + "|"        : "");        // calle
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("noExterior")   != null ? _ElementoEmisor.getAttribute("noExterior").getValue() + "|"   : "");        // noExterior
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("noInterior")   != null ? _ElementoEmisor.getAttribute("noInterior").getValue() + "|"   : "");        // noInterior
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("colonia")      != null ? _ElementoEmisor.getAttribute("colonia").getValue() + "|"      : "");        // colonia
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("localidad")    != null ? _ElementoEmisor.getAttribute("localidad").getValue() + "|"    : "");        // localidad
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("referencia")   != null ? _ElementoEmisor.getAttribute("referencia").getValue() + "|"   : "");        // referencia
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("municipio")    != null ? _ElementoEmisor.getAttribute("municipio").getValue() + "|"    : "");        // municipio
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("estado")       != null ? _ElementoEmisor.getAttribute("estado").getValue() + "|"       : "");        // estado
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("pais")         != null ? _ElementoEmisor.getAttribute("pais").getValue() + "|"         : "");        // pais
                            _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("codigoPostal") != null ? _ElementoEmisor.getAttribute("codigoPostal").getValue() + "|" : "");        // codigoPostal
                        }
                        // Regimen is appended only if RegimenFiscal carries it.
                        if( _ElementoEmisor.getName().equals("RegimenFiscal") )  _CadenaOriginal = _CadenaOriginal + (_ElementoEmisor.getAttribute("Regimen") != null ? _ElementoEmisor.getAttribute("Regimen").getValue() + "|" : "");                        // Regimen
                }
            } // Emisor
            if(_Elemento.getName().equals("Receptor")) // Receptor
            {
                // The Receptor's rfc and nombre are required like the root attributes, while its
                // Domicilio parts use the optional rule.
                _CadenaOriginal = _CadenaOriginal + _Elemento.getAttribute("rfc").getValue() + "|"; // rfc
                _CadenaOriginal = _CadenaOriginal + _Elemento.getAttribute("nombre").getValue() + "|"; // nombre
                List _Receptor = _Elemento.getChildren();
                Iterator iReceptor = _Receptor.iterator();
                while(iReceptor.hasNext()) {
                    Element _ElementoReceptor = (Element) iReceptor.next();
                    // Field order matches the issuer address, with referencia between localidad
                    // and municipio.
                    if(_ElementoReceptor.getName().equals("Domicilio")) {
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("calle")        != null ? _ElementoReceptor.getAttribute("calle").getValue() + "|"        : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("noExterior")   != null ? _ElementoReceptor.getAttribute("noExterior").getValue() + "|"   : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("noInterior")   != null ? _ElementoReceptor.getAttribute("noInterior").getValue() + "|"   : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("colonia")      != null ? _ElementoReceptor.getAttribute("colonia").getValue() + "|"      : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("localidad")    != null ? _ElementoReceptor.getAttribute("localidad").getValue() + "|"    : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("referencia")   != null ? _ElementoReceptor.getAttribute("referencia").getValue() + "|"   : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("municipio")    != null ? _ElementoReceptor.getAttribute("municipio").getValue() + "|"    : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("estado")       != null ? _ElementoReceptor.getAttribute("estado").getValue() + "|"       : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("pais")         != null ? _ElementoReceptor.getAttribute("pais").getValue() + "|"         : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoReceptor.getAttribute("codigoPostal") != null ? _ElementoReceptor.getAttribute("codigoPostal").getValue() + "|" : "");
                    }
                }
            } // Receptor
            if(_Elemento.getName().equals("Conceptos")) // Conceptos
            {
                List _Conceptos = _Elemento.getChildren();
                Iterator iConceptos = _Conceptos.iterator();
                while(iConceptos.hasNext()) {
                    Element _ElementoConceptos = (Element) iConceptos.next();
                    // Each Concepto contributes its six attributes, then the fields of its
                    // children in document order.
                    if(_ElementoConceptos.getName().equals("Concepto")) { // Lista de Conceptos
                        _CadenaOriginal = _CadenaOriginal + (_ElementoConceptos.getAttribute("cantidad")        != null ? _ElementoConceptos.getAttribute("cantidad").getValue() + "|"        : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoConceptos.getAttribute("unidad")          != null ? _ElementoConceptos.getAttribute("unidad").getValue() + "|"          : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoConceptos.getAttribute("noIdentificacion")!= null ? _ElementoConceptos.getAttribute("noIdentificacion").getValue() + "|": "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoConceptos.getAttribute("descripcion")     != null ? _ElementoConceptos.getAttribute("descripcion").getValue() + "|"     : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoConceptos.getAttribute("valorUnitario")   != null ? _ElementoConceptos.getAttribute("valorUnitario").getValue() + "|"   : "");
                        _CadenaOriginal = _CadenaOriginal + (_ElementoConceptos.getAttribute("importe")         != null ? _ElementoConceptos.getAttribute("importe").getValue() + "|"         : "");
                        List _Concepto = _ElementoConceptos.getChildren();
                        Iterator iConcepto = _Concepto.iterator();
                        while(iConcepto.hasNext()) {
                            Element _ElementoConcepto = (Element) iConcepto.next();
                            // An attribute that is present but empty is not null, so it still adds
                            // a lone "|". numero="N", fecha="" and aduana="X" therefore add
                            // "N||X|".
                            if(_ElementoConcepto.getName().equals("InformacionAduanera")) { // Aduana
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("numero") != null ? _ElementoConcepto.getAttribute("numero").getValue() + "|" : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("fecha")  != null ? _ElementoConcepto.getAttribute("fecha").getValue()  + "|" : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("aduana") != null ? _ElementoConcepto.getAttribute("aduana").getValue() + "|" : "");
                            } else if(_ElementoConcepto.getName().equals("CuentaPredial")) {
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("numero") != null ? _ElementoConcepto.getAttribute("numero").getValue() + "|" : "");
                            } else if(_ElementoConcepto.getName().equals("ComplementoConcepto")) {
                                // ComplementoConcepto no aporta a la cadena original
                            } else if(_ElementoConcepto.getName().equals("Parte")) {
                                // Parte repeats the Concepto fields, and the values of its own
                                // InformacionAduanera children are appended right after them.
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("cantidad")        != null ? _ElementoConcepto.getAttribute("cantidad").getValue() + "|"        : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("unidad")          != null ? _ElementoConcepto.getAttribute("unidad").getValue() + "|"          : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("noIdentificacion")!= null ? _ElementoConcepto.getAttribute("noIdentificacion").getValue() + "|": "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("descripcion")     != null ? _ElementoConcepto.getAttribute("descripcion").getValue() + "|"     : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("valorUnitario")   != null ? _ElementoConcepto.getAttribute("valorUnitario").getValue() + "|"   : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoConcepto.getAttribute("importe")         != null ? _ElementoConcepto.getAttribute("importe").getValue() + "|"         : "");
                                List _Parte = _ElementoConcepto.getChildren();
                                Iterator iParte = _Parte.iterator();
                                while(iParte.hasNext()) {
                                    Element _ElementoParte = (Element) iParte.next();
                                    if(_ElementoParte.getName().equals("InformacionAduanera")) { // Aduana
                                        _CadenaOriginal = _CadenaOriginal + (_ElementoParte.getAttribute("numero") != null ? _ElementoParte.getAttribute("numero").getValue() + "|" : "");
                                        _CadenaOriginal = _CadenaOriginal + (_ElementoParte.getAttribute("fecha")  != null ? _ElementoParte.getAttribute("fecha").getValue()  + "|" : "");
                                        _CadenaOriginal = _CadenaOriginal + (_ElementoParte.getAttribute("aduana") != null ? _ElementoParte.getAttribute("aduana").getValue() + "|" : "");
                                    }
                                }
                            }
                        }
                    } // Lista de Conceptos
                }
            } // Conceptos
            // The children come first, Retenciones and Traslados in document order, and the totals
            // on Impuestos are appended only after all of them.
            if(_Elemento.getName().equals("Impuestos")) // Impuestos
            {
                List _Impuestos = _Elemento.getChildren();
                Iterator iImpuestos = _Impuestos.iterator();
                while(iImpuestos.hasNext()) {
                    Element _ElementoImpuestos = (Element) iImpuestos.next();
                    if(_ElementoImpuestos.getName().equals("Retenciones")) {
                        List _Retenciones = _ElementoImpuestos.getChildren();
                        Iterator iRetenciones = _Retenciones.iterator();
                        while(iRetenciones.hasNext()) {
                            Element _ElementoRetenciones = (Element) iRetenciones.next();
                            // A Retencion contributes impuesto and importe, in that order.
                            if(_ElementoRetenciones.getName().equals("Retencion")) {
                                _CadenaOriginal = _CadenaOriginal + (_ElementoRetenciones.getAttribute("impuesto")    != null ? _ElementoRetenciones.getAttribute("impuesto").getValue() + "|"    : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoRetenciones.getAttribute("importe")     != null ? _ElementoRetenciones.getAttribute("importe").getValue() + "|"     : "");
                            
                            }
                        }
                    } else if(_ElementoImpuestos.getName().equals("Traslados")) {
                        List _Traslados = _ElementoImpuestos.getChildren();
                        Iterator iTraslados = _Traslados.iterator();
                        while(iTraslados.hasNext())
                        {
                            Element _ElementoTraslados = (Element) iTraslados.next();
                            if(_ElementoTraslados.getName().equals("Traslado"))
                            {
                                // The Traslado order here is impuesto, tasa, importe, while
                                // _creaXML writes impuesto, importe, tasa; the string follows this
                                // code, not the file.
                                _CadenaOriginal = _CadenaOriginal + (_ElementoTraslados.getAttribute("impuesto")    != null ? _ElementoTraslados.getAttribute("impuesto").getValue() + "|"    : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoTraslados.getAttribute("tasa")        != null ? _ElementoTraslados.getAttribute("tasa").getValue() + "|"       : "");
                                _CadenaOriginal = _CadenaOriginal + (_ElementoTraslados.getAttribute("importe")     != null ? _ElementoTraslados.getAttribute("importe").getValue() + "|"     : "");
                            }
                        }
                    }
                }
                // totalImpuestosRetenidos precedes totalImpuestosTrasladados. _creaXML writes only
                // the latter, so a file it generated adds just one total here.
                _CadenaOriginal = _CadenaOriginal + (_Elemento.getAttribute("totalImpuestosRetenidos")      != null ? _Elemento.getAttribute("totalImpuestosRetenidos").getValue()      + "|" : "");
                _CadenaOriginal = _CadenaOriginal + (_Elemento.getAttribute("totalImpuestosTrasladados")    != null ? _Elemento.getAttribute("totalImpuestosTrasladados").getValue()    + "|" : "");
            } // fin Impuestos 
        } // fin while recorrido
        // The extra "|" after the last field's own "|" closes the string with "||".
        return _CadenaOriginal + "|" ;
    }
    
    /**
     * Parses the comprobante and fills the root's sello and certificado attributes, which _creaXML
     * left empty; setAttribute replaces an existing attribute of the same name. The result goes to
     * Facturas/FacturaSellada<_Folio>.xml relative to the working directory, and the input file
     * stays unchanged. FileOutputStream throws FileNotFoundException if the Facturas directory
     * does not exist.
     */
    public static void _AgregaSelloDigital(String _NombreArchivo, String _Sello, String _Folio, String _Certificado) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException
    {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document Doc = builder.build(_NombreArchivo);
        Element raiz = Doc.getRootElement();
        raiz.setAttribute("sello", _Sello);
        raiz.setAttribute("certificado", _Certificado);
        XMLOutputter xml_out = new XMLOutputter();
        // try-with-resources closes the stream even if output throws.
        try (FileOutputStream file_os = new FileOutputStream("Facturas/FacturaSellada" + _Folio + ".xml")) {
            xml_out.output(Doc, file_os);
        }
    }
    
    /**
     * Works like _AgregaSelloDigital but also sets noCertificado and writes back over
     * _NombreArchivo itself.
     */
    public static void _AgregaSelloDigital_CE(String _NombreArchivo, String _Sello, String _Certificado, String _NoCertificado) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // The whole file is parsed into memory before the stream below is opened; opening the
        // stream first would truncate the file being read.
        Document Doc = builder.build(_NombreArchivo);
        Element raiz = Doc.getRootElement();
        raiz.setAttribute("noCertificado", _NoCertificado);
        raiz.setAttribute("sello", _Sello);
        raiz.setAttribute("certificado", _Certificado);
        XMLOutputter xml_out = new XMLOutputter();
        // Overwrites the input file with the updated tree held in memory.
        try (FileOutputStream file_os = new FileOutputStream(_NombreArchivo)) {
            xml_out.output(Doc, file_os);
        }
    }
    
    /******************************************** FORMATO DE ADDENDA ********************************************/
    private static Element _Addenda(conexion DBconexion, int _ID_DOC_VENTA_ENCABEZADO, int _ID_CLIENTE_ADDENDA) throws IOException, SQLException {
        // Addenda is created in the same namespace URI that the root declares as its default, so
        // on output it inherits that default and needs no prefix.
        Element _Addenda = new Element("Addenda", "http://www.sat.gob.mx/cfd/2");
        // Each matching CLIENTE_ADDENDA row starts a tree walk from the elements whose ID_PADRE is
        // 0. With no row, an empty Addenda is returned.
        ResultSet _rsAddenda = DBconexion.exeQuery("SELECT ID, DESCRIPCION FROM CLIENTE_ADDENDA WHERE ID = " + _ID_CLIENTE_ADDENDA);
        while(_rsAddenda.next()) _Elemento(DBconexion, _Addenda, _rsAddenda.getInt("ID"), 0, _ID_DOC_VENTA_ENCABEZADO);
        return _Addenda;
    }
    
    /**
     * Builds the addenda tree depth first. Every CLIENTE_ADDENDA_ELEMENTO row whose ID_PADRE is
     * _Padre becomes a child of _Elemento named DESCRIPCION and gets its header-level attributes.
     * It then receives its own children by recursing with its ID as the new parent, and the
     * recursion stops only at a level whose query returns no rows. A row flagged RECURSIVO is
     * handed to _ElementoRecursivo instead.
     */
    private static void _Elemento(conexion DBconexion, Element _Elemento, int _ID_CLIENTE_ADDENDA, int _Padre, int _ID_DOC_VENTA_ENCABEZADO) throws IOException, SQLException
    {
        ResultSet _rs = DBconexion.exeQuery("SELECT ID, DESCRIPCION, RECURSIVO, ID_PADRE, IDENTIFICADOR, NAMESPACE, NAMESPACE2, SCHEMALOCATION FROM CLIENTE_ADDENDA_ELEMENTO WHERE ID_PADRE = " + _Padre + " AND ID_CLIENTE_ADDENDA = " + _ID_CLIENTE_ADDENDA);
        while(_rs.next()) {
            // The row's ID_PADRE equals _Padre, so _ElementoRecursivo re-reads this whole level
            // and emits it once per detail line. With two rows at the level and three lines, that
            // call emits six elements, none of which gets children of its own.
            if(_rs.getBoolean("RECURSIVO")) _ElementoRecursivo(DBconexion, _Elemento, _ID_CLIENTE_ADDENDA, _rs.getInt("ID_PADRE"), _ID_DOC_VENTA_ENCABEZADO);
            else {
                Element _NuevoElemento = new Element(_rs.getString("DESCRIPCION"));
                // IDENTIFICADOR is the prefix and NAMESPACE the URI of the new element.
                _NuevoElemento.setNamespace(Namespace.getNamespace(_rs.getString("IDENTIFICADOR"), _rs.getString("NAMESPACE")));
                // A non-empty NAMESPACE2 is declared under the prefix xsi and used for a
                // schemaLocation attribute holding SCHEMALOCATION.
                if(!_rs.getString("NAMESPACE2").equals("")) {
                    Namespace xsi = Namespace.getNamespace("xsi", _rs.getString("NAMESPACE2"));
                    _NuevoElemento.addNamespaceDeclaration(xsi);
                    _NuevoElemento.setAttribute("schemaLocation", _rs.getString("SCHEMALOCATION"), xsi);
                }
                // Passing -1 as the detail id makes _Atributo resolve ":"-prefixed contents
                // against the document header.
                _Atributo(DBconexion, _NuevoElemento, _rs.getInt("ID"), -1, _ID_DOC_VENTA_ENCABEZADO);
                // The element is attached before its children are built, so the recursive call
                // below fills a node that is already in the tree.
                _Elemento.addContent(_NuevoElemento);
                _Elemento(DBconexion, _NuevoElemento, _ID_CLIENTE_ADDENDA, _rs.getInt("ID"), _ID_DOC_VENTA_ENCABEZADO);
            }
        }
    }
    
    /**
     * Repeats the elements at level _Padre once per detail line of the document. It uses the same
     * joins as the Conceptos query in _creaXML, so the same lines are counted. Each copy gets
     * attributes resolved against its own detail line, and no deeper level is built.
     */
    private static void _ElementoRecursivo(conexion DBconexion, Element _Elemento, int _ID_CLIENTE_ADDENDA, int _Padre, int _ID_DOC_VENTA_ENCABEZADO) throws IOException, SQLException {
        ResultSet _rsConceptos = DBconexion.exeQuery(" SELECT DOC_VENTA_DETALLE.ID FROM DOC_VENTA_DETALLE INNER JOIN INV_PRODUCTO ON INV_PRODUCTO.ID = DOC_VENTA_DETALLE.ID_INV_PRODUCTO INNER JOIN PRODUCTO_UNIDAD ON PRODUCTO_UNIDAD.ID = ID_PRODUCTO_UNIDAD_SALIDA WHERE ID_DOC_VENTA_ENCABEZADO = " + _ID_DOC_VENTA_ENCABEZADO);
        while(_rsConceptos.next()) {
            // The element query is re-run for every detail line, so the configuration is read once
            // per line rather than once in total.
            ResultSet _rs = DBconexion.exeQuery("SELECT ID, DESCRIPCION, RECURSIVO, ID_PADRE, IDENTIFICADOR, NAMESPACE, NAMESPACE2, SCHEMALOCATION FROM CLIENTE_ADDENDA_ELEMENTO WHERE ID_PADRE = " + _Padre + " AND ID_CLIENTE_ADDENDA = " + _ID_CLIENTE_ADDENDA);
            while(_rs.next()) {
                Element _NuevoElemento = new Element(_rs.getString("DESCRIPCION"));
                _NuevoElemento.setNamespace(Namespace.getNamespace(_rs.getString("IDENTIFICADOR"), _rs.getString("NAMESPACE")));
                if(!_rs.getString("NAMESPACE2").equals("")) {
                    Namespace xsi = Namespace.getNamespace("xsi", _rs.getString("NAMESPACE2"));
                    _NuevoElemento.addNamespaceDeclaration(xsi);
                    _NuevoElemento.setAttribute("schemaLocation", _rs.getString("SCHEMALOCATION"), xsi);
                }
                // The detail line's ID sends _Atributo to its per-line branch whenever that ID is
                // greater than 0.
                _Atributo(DBconexion, _NuevoElemento, _rs.getInt("ID"), _rsConceptos.getInt("ID"), _ID_DOC_VENTA_ENCABEZADO);
                _Elemento.addContent(_NuevoElemento);
            }
        }
    }
    
    /**
     * Sets one attribute per CLIENTE_ADDENDA_ATRIBUTO row of the element, named by DESCRIPCION. A
     * CONTENIDO without a leading ":" is copied as literal text. With ":", the rest is evaluated
     * as an SQL expression through strSP: per detail line when _ID_DETALLE is positive, and
     * against the header otherwise. For example, ":expr" on a line-level element runs SELECT expr
     * over that line's joined rows.
     */
    private static void _Atributo(conexion DBconexion, Element _AddElemento, int _Elemento, int _ID_DETALLE, int _ID_DOC_VENTA_ENCABEZADO) throws IOException, SQLException {
        ResultSet _rs = DBconexion.exeQuery("SELECT ID, DESCRIPCION, CONTENIDO FROM CLIENTE_ADDENDA_ATRIBUTO WHERE ID_CLIENTE_ADDENDA_ELEMENTO = " + _Elemento);
        while(_rs.next()) {
            if(_ID_DETALLE > 0) {
                if(_rs.getString("CONTENIDO").startsWith(":")) {
                    // If the joins yield several rows for one line, LIMIT 1 keeps only one, so the
                    // attribute gets a single value.
                    _AddElemento.setAttribute(_rs.getString("DESCRIPCION"), DBconexion.strSP("SELECT " + _rs.getString("CONTENIDO").substring(1) + " FROM DOC_VENTA_DETALLE INNER JOIN INV_PRODUCTO ON INV_PRODUCTO.ID = DOC_VENTA_DETALLE.ID_INV_PRODUCTO INNER JOIN INV_PRODUCTO_CODIGO ON INV_PRODUCTO_CODIGO.ID_INV_PRODUCTO = INV_PRODUCTO.ID INNER JOIN PRODUCTO_UNIDAD ON PRODUCTO_UNIDAD.ID = INV_PRODUCTO.ID_PRODUCTO_UNIDAD_SALIDA WHERE DOC_VENTA_DETALLE.ID = " + _ID_DETALLE + " LIMIT 1"));
                } else _AddElemento.setAttribute(_rs.getString("DESCRIPCION"), _rs.getString("CONTENIDO"));
            } else {
                if(_rs.getString("CONTENIDO").startsWith(":")) {
                    // The keywords TOTAL, IMPUESTO, SUBTOTAL, IMPORTECONLETRA and ORDENCOMPRA map
                    // to computed values, with numeric ones truncated to two places, and any other
                    // text is used as the expression in the ELSE branch. The derived tables TEMPO1
                    // to TEMPO4 define empty columns named after the first four keywords, so ELSE,
                    // which embeds the same word, still resolves when a keyword is used. ":TOTAL"
                    // yields the truncated document total.
                    _AddElemento.setAttribute(_rs.getString("DESCRIPCION"), DBconexion.strSP("SELECT  CASE WHEN '" + _rs.getString("CONTENIDO").substring(1) + "' = 'TOTAL' THEN TRUNC(SP_DOC_VENTA_ENCABEZADO_TOTAL_SELECT(DOC_VENTA_ENCABEZADO.ID)::NUMERIC, 2)::VARCHAR WHEN '" + _rs.getString("CONTENIDO").substring(1) + "' = 'IMPUESTO' THEN TRUNC(sp_doc_venta_detalle_impuesto_select(DOC_VENTA_ENCABEZADO.ID)::NUMERIC, 2)::VARCHAR WHEN '" + _rs.getString("CONTENIDO").substring(1) + "' = 'SUBTOTAL' THEN TRUNC(sp_doc_venta_encabezado_select_subtotal(DOC_VENTA_ENCABEZADO.ID)::NUMERIC, 2)::VARCHAR WHEN '" + _rs.getString("CONTENIDO").substring(1) + "' = 'IMPORTECONLETRA' THEN cantidadconletra_moneda(TRUNC(SP_DOC_VENTA_ENCABEZADO_TOTAL_SELECT(DOC_VENTA_ENCABEZADO.ID)::NUMERIC, 2), DOC_VENTA_ENCABEZADO.ID_FIN_MONEDA)::VARCHAR WHEN '" + _rs.getString("CONTENIDO").substring(1) + "' = 'ORDENCOMPRA' THEN (CASE WHEN DOC_VENTA_ENCABEZADO.ORDENCOMPRA IS NULL THEN '' ELSE DOC_VENTA_ENCABEZADO.ORDENCOMPRA END)::VARCHAR ELSE " + _rs.getString("CONTENIDO").substring(1) + "::VARCHAR END FROM DOC_VENTA_ENCABEZADO INNER JOIN CLIENTE ON CLIENTE.ID = DOC_VENTA_ENCABEZADO.ID_CLIENTE INNER JOIN FIN_MONEDA ON FIN_MONEDA.ID = DOC_VENTA_ENCABEZADO.ID_FIN_MONEDA, (SELECT '' AS IMPORTECONLETRA) AS TEMPO1, (SELECT '' AS SUBTOTAL) AS TEMPO2, (SELECT '' AS IMPUESTO) AS TEMPO3, (SELECT '' AS TOTAL) AS TEMPO4 WHERE DOC_VENTA_ENCABEZADO.ID = " + _ID_DOC_VENTA_ENCABEZADO + " LIMIT 1"));
                } else _AddElemento.setAttribute(_rs.getString("DESCRIPCION"), _rs.getString("CONTENIDO"));
            }
        }
    }
    
    /**
     * Parses the file, appends the generated Addenda as the last child of the root and writes back
     * over the same file. _creaCadenaOriginal reads only Emisor, Receptor, Conceptos and Impuestos
     * among root children, so adding an Addenda does not change the cadena original.
     */
    public static void _AgregaAddenda(conexion DBconexion, String _NombreArchivo, String _Folio, int _ID_DOC_VENTA_ENCABEZADO, int _ID_CLIENTE_ADDENDA) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException, SQLException {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Parsing completes before the output stream below truncates the file.
        Document Doc = builder.build(_NombreArchivo);
        Element raiz = Doc.getRootElement();
        raiz.addContent(_Addenda(DBconexion, _ID_DOC_VENTA_ENCABEZADO, _ID_CLIENTE_ADDENDA));
        XMLOutputter xml_out = new XMLOutputter();
        try (FileOutputStream file_os = new FileOutputStream(_NombreArchivo)) {
            xml_out.output(Doc, file_os);
        }
    }
}
