/*
 * Builds a version 2.0 comprobante XML for one document header row and its detail lines, derives a
 * pipe-delimited string from such a file, and writes a copy of the file with its sello set.
 * _creaXML reads the header, company, client, address, lines and grouped taxes through the
 * conexion object and writes the XML by hand to the given file, with sello left empty.
 * _creaCadenaOriginal parses a file with JDOM and joins chosen attribute values in a fixed order.
 * _AgregaSelloDigital parses a file again, sets sello to the value passed in, and writes the
 * result under Facturas. The methods share no state and are linked only by file names, so the file
 * must exist before the other two read it; _creaXML is the method here that writes it.
 */
package xook.sia.cfd;

import arcarius.componentes.Tema;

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

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jsoup.Jsoup;
import org.xml.sax.SAXException;

import xook.componentes.exoDesktop;
import xook.sia.basedatos.conexion;

/**
 * Holds only static methods and no fields. Each call opens its own result sets, builder or
 * streams.
 */
public class clsComprobante_2 {

    /**
     * Writes the XML in a fixed element order: Comprobante, Emisor, Receptor, Conceptos,
     * Impuestos. Each part comes from its own query, keyed by _ID or by ids read from the header
     * row. Every value is written as soon as it is read. A failure part way leaves a partial file
     * behind.
     */
    public static void _creaXML(exoDesktop Escritorio, Tema tema, conexion DBconexion, int _ID, String _NombreArchivo) throws IOException, SQLException {
        // _ID is concatenated into each query as a number. When no header row matches, the method
        // returns without creating or touching the file.
        ResultSet _rsFactura = DBconexion.exeQuery(" SELECT DOC_VENTA_ENCABEZADO.FECHA, "
                + "DOC_VENTA_ENCABEZADO.FOLIO, "
                + "TRIM(DOC_TIPO.PREFIJO) AS PREFIJO, "
                + "ID_CLIENTE, "
                + "ID_CLIENTE_DOMICILIO "
                + "FROM DOC_VENTA_ENCABEZADO "
                + "INNER JOIN DOC_TIPO ON DOC_TIPO.ID = DOC_VENTA_ENCABEZADO.ID_DOC_TIPO "
                + "WHERE DOC_VENTA_ENCABEZADO.ID = " + _ID);

        if (_rsFactura.next()) {
            // The file is created or truncated only after the header row is found. "UTF8" is
            // Java's alias for UTF-8, which matches the encoding named in the declaration written
            // next.
            OutputStreamWriter _ArchivoFinal = new OutputStreamWriter(new FileOutputStream(new File(_NombreArchivo)), "UTF8");
            BufferedWriter _Buffer = new BufferedWriter(_ArchivoFinal);
            // The document type id is read apart from the header query. It feeds the serie,
            // certificate number, approval fields and comprobante type below. serie comes from
            // this untrimmed PREFIJO lookup, not from the trimmed PREFIJO column of _rsFactura.
            int _ID_DOC_TIPO = DBconexion.intSP("SELECT ID_DOC_TIPO FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID);
            // No line breaks are written anywhere, so the declaration and the whole document end
            // up on a single line.
            _Buffer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // fecha turns each space into "T", so "2011-05-03 10:15:00" becomes
            // "2011-05-03T10:15:00". subTotal and total use TRUNC, which cuts without rounding:
            // 10.456 gives 10.45. sello is an empty placeholder that _AgregaSelloDigital later
            // fills. formaDePago, descuento and metodoDePago are constants. These values skip the
            // replacement chain used on the names and addresses below.
            _Buffer.write("<Comprobante "
                    + "serie=\"" + DBconexion.strSP("SELECT PREFIJO FROM DOC_TIPO WHERE ID = " + _ID_DOC_TIPO) + "\" "
                    + "version=\"2.0\" "
                    + "folio=\"" + _rsFactura.getString("FOLIO") + "\" "
                    + "fecha=\"" + _rsFactura.getString("FECHA").replaceAll(" ", "T") + "\" "
                    + "sello=\"\" "
                    + "noCertificado=\"" + DBconexion.strSP("SELECT NUMERO_CERTIFICADO FROM DOC_TIPO WHERE ID = " + _ID_DOC_TIPO) + "\" "
                    + "subTotal=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_ENCABEZADO_SELECT_SUBTOTAL(" + _ID + ")::NUMERIC, 2)") + "\" "
                    + "total=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_ENCABEZADO_TOTAL_SELECT(" + _ID + ")::NUMERIC, 2)") + "\" "
                    + "noAprobacion=\"" + DBconexion.strSP("SELECT NUMERO_APROBACION FROM DOC_TIPO WHERE ID = " + _ID_DOC_TIPO) + "\" "
                    + "anoAprobacion=\"" + DBconexion.strSP("SELECT ANIO_APROBACION FROM DOC_TIPO WHERE ID = " + _ID_DOC_TIPO) + "\" "
                    + "formaDePago=\"UNA SOLA EXHIBICION\" descuento=\"0.00\" metodoDePago=\"EFECTIVO\" "
                    + "tipoDeComprobante=\"" + DBconexion.strSP("SELECT DESCRIPCION FROM DOC_TIPO_COMPROBANTE_SAT WHERE ID = "
                            + "(SELECT ID_DOC_TIPO_COMPROBANTE_SAT FROM DOC_TIPO WHERE ID = " + _ID_DOC_TIPO + ")") + "\" "
                    + "xsi:schemaLocation=\"http://www.sat.gob.mx/cfd/2 http://www.sat.gob.mx/sitio_internet/cfd/2/cfdv2.xsd \" "
                    + "xmlns=\"http://www.sat.gob.mx/cfd/2\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

            // Only the first CONF_EMPRESA row is read. With no rows, no Emisor element is written,
            // and the document still continues with Receptor.
            ResultSet _rsEmpresa = DBconexion.exeQuery("SELECT * FROM CONF_EMPRESA");
            if (_rsEmpresa.next()) {
                // "&" must be replaced first. Otherwise the "&" in the entities produced by the
                // later replacements would be escaped again. "A&B<C" becomes "A&amp;B&lt;C". A
                // NULL column makes getString return null, and the chained replaceAll then throws.
                // By that point earlier elements are already in the buffer.
                _Buffer.write("<Emisor rfc=\"" + _rsEmpresa.getString("RFC") + "\" "
                        + "nombre=\"" + _rsEmpresa.getString("NOMBRE").replaceAll("&", "&amp;")
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&apos;")
                        + "\">");

                // The noInterior branch starts with the quote that closes noExterior. Its own
                // closing quote comes from the colonia piece that follows. NUM_EXT "12" with
                // NUM_INT "B" gives noExterior="12" noInterior="B" colonia=". With NUM_INT "" it
                // gives noExterior="12" colonia=".
                _Buffer.write("<DomicilioFiscal "
                        + "calle=\"" + _rsEmpresa.getString("CALLE").replaceAll("&", "&amp;")
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&apos;")
                        + "\" noExterior=\"" + _rsEmpresa.getString("NUM_EXT").replaceAll("&", "&amp;")
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&apos;")
                        + (_rsEmpresa.getString("NUM_INT").equals("") ? "" : "\" noInterior=\"" + _rsEmpresa.getString("NUM_INT"))
                        + "\" colonia=\"" + _rsEmpresa.getString("COLONIA").replaceAll("&", "&amp;")
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&apos;")
                        + "\" localidad=\"" + _rsEmpresa.getString("LOCALIDAD").replaceAll("&", "&amp;")
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&apos;")
                        + "\" municipio=\"" + _rsEmpresa.getString("MUNICIPIO").replaceAll("&", "&amp;")
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&apos;")
                        + "\" estado=\"" + _rsEmpresa.getString("ESTADO").replaceAll("&", "&amp;")
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&apos;")
                        + "\" pais=\"" + _rsEmpresa.getString("PAIS").replaceAll("&", "&amp;")
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&apos;")
                        + "\" codigoPostal=\"" + _rsEmpresa.getString("CODIGO") + "\"/>");

                // Emisor is closed inside the same if that opened it, so the tags stay paired when
                // the company row is missing.
                _Buffer.write("</Emisor>");
            }

            // The name is NOMBRE, PATERNO and MATERNO joined by single spaces, with a NULL surname
            // taken as "". TRIM only cuts the ends, so "Ana", NULL, "Ruiz" gives "Ana  Ruiz" with
            // two inner spaces. The client is the one named by the header's ID_CLIENTE.
            ResultSet _rsReceptor = DBconexion.exeQuery("SELECT TRIM(NOMBRE || ' ' || CASE WHEN PATERNO IS NULL THEN '' ELSE PATERNO END "
                    + "|| ' ' || CASE WHEN MATERNO IS NULL THEN '' ELSE MATERNO END) AS NOMBRES, "
                    + "* FROM CLIENTE WHERE ID = " + _rsFactura.getInt("ID_CLIENTE"));
            if (_rsReceptor.next()) {
                // rfc is written as read. Only the name goes through the replacement chain.
                _Buffer.write("<Receptor rfc=\"" + _rsReceptor.getString("RFC") + "\" nombre=\""
                        + _rsReceptor.getString("NOMBRES")
                        .replaceAll("&", "&amp;")
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&apos;")
                        + "\" >");

                // The address is the one named by the header's ID_CLIENTE_DOMICILIO, not any
                // address of the client. The inner joins return no row when its municipio or
                // estado is missing. In that case Domicilio is left out, but Receptor is still
                // written and closed. A NULL or blank NUM_INT becomes "".
                ResultSet _rsReceptorDomicilio = DBconexion.exeQuery(" SELECT CLIENTE_DOMICILIO.ID, "
                        + "ID_CLIENTE, "
                        + "TRIM(CALLE) AS CALLE, "
                        + "TRIM(COLONIA) AS COLONIA, "
                        + "TRIM(NUM_EXT) AS NUM_EXT, "
                        + "COALESCE(TRIM(NUM_INT), '') AS NUM_INT, "
                        + "CLIENTE_DOMICILIO.ID_MUNICIPIO, "
                        + "MUNICIPIO.ID_ESTADO, "
                        + "TRIM(CP) AS CP, "
                        + "TRIM(NOMBRE) AS NOMBRE, "
                        + "ID_RH_EMPLEADO, "
                        + "TRIM(PAIS) AS PAIS, "
                        + "TRIM(MUNICIPIO.DESCRIPCION) AS MUNICIPIOS, "
                        + " TRIM(ESTADO.DESCRIPCION) AS ESTADOS "
                        + "FROM CLIENTE_DOMICILIO "
                        + "INNER JOIN MUNICIPIO ON MUNICIPIO.ID = CLIENTE_DOMICILIO.ID_MUNICIPIO "
                        + "INNER JOIN ESTADO ON ESTADO.ID = MUNICIPIO.ID_ESTADO "
                        + "WHERE CLIENTE_DOMICILIO.ID = " + _rsFactura.getInt("ID_CLIENTE_DOMICILIO"));

                if (_rsReceptorDomicilio.next()) {
                    // Unlike in DomicilioFiscal, the noInterior branch here carries both of its
                    // quotes, and noExterior is closed before it. No localidad is written for this
                    // address.
                    _Buffer.write("<Domicilio calle=\"" + _rsReceptorDomicilio.getString("CALLE")
                            .replaceAll("&", "&amp;")
                            .replaceAll("<", "&lt;")
                            .replaceAll(">", "&gt;")
                            .replaceAll("\"", "&quot;")
                            .replaceAll("'", "&apos;")
                            + "\" noExterior=\"" + _rsReceptorDomicilio.getString("NUM_EXT").replaceAll("&", "&amp;")
                            .replaceAll("<", "&lt;")
                            .replaceAll(">", "&gt;")
                            .replaceAll("\"", "&quot;")
                            .replaceAll("'", "&apos;")
                            + "\""
                            + (_rsReceptorDomicilio.getString("NUM_INT").equals("") ? "" : " noInterior=\"" + _rsReceptorDomicilio.getString("NUM_INT") + "\"")
                            + " colonia=\"" + _rsReceptorDomicilio.getString("COLONIA")
                            .replaceAll("&", "&amp;")
                            .replaceAll("<", "&lt;")
                            .replaceAll(">", "&gt;")
                            .replaceAll("\"", "&quot;")
                            .replaceAll("'", "&apos;")
                            + "\" municipio=\"" + _rsReceptorDomicilio.getString("MUNICIPIOS")
                            .replaceAll("&", "&amp;")
                            .replaceAll("<", "&lt;")
                            .replaceAll(">", "&gt;")
                            .replaceAll("\"", "&quot;")
                            .replaceAll("'", "&apos;")
                            + "\" estado=\"" + _rsReceptorDomicilio.getString("ESTADOS")
                            .replaceAll("&", "&amp;")
                            .replaceAll("<", "&lt;")
                            .replaceAll(">", "&gt;")
                            .replaceAll("\"", "&quot;")
                            .replaceAll("'", "&apos;")
                            + "\" pais=\"" + _rsReceptorDomicilio.getString("PAIS")
                            .replaceAll("&", "&amp;")
                            .replaceAll("<", "&lt;")
                            .replaceAll(">", "&gt;")
                            .replaceAll("\"", "&quot;")
                            .replaceAll("'", "&apos;")
                            + "\" codigoPostal=\"" + _rsReceptorDomicilio.getString("CP") + "\"/>");
                }

                // Receptor is closed whether or not a Domicilio was written. This keeps the
                // element well formed when the address query returns no row.
                _Buffer.write("</Receptor>");

            }

            // The inner join with INV_PRODUCTO leaves out detail lines whose product row is
            // missing. cantidad, precio and importe are cut to two decimals. PED_NUMERO, PED_FECHA
            // and PED_ADUANA become "" when NULL, so the equals tests below never see null. A
            // PED_FECHA of 3 May 2011 is formatted as "2011-05-03".
            ResultSet _rsConceptos = DBconexion.exeQuery(" SELECT ID_DOC_VENTA_ENCABEZADO, "
                    + "ID_INV_PRODUCTO, "
                    + "TRUNC(DOC_VENTA_DETALLE.CANTIDAD::NUMERIC, 2) AS CANTIDAD, "
                    + "DESCUENTO, "
                    + "TRUNC(PRECIO::NUMERIC, 2) AS PRECIO, "
                    + "DOC_VENTA_DETALLE.ID, "
                    + "TRUNC(IMPORTE::NUMERIC, 2 ) AS IMPORTE, "
                    + "TRIM(CODIGO) AS CODIGO, "
                    + "TRIM(DOC_VENTA_DETALLE.OBSERVACIONES) AS OBSERVACIONES, "
                    + " TRIM(CASE WHEN DOC_VENTA_DETALLE.DESCRIPCION IS NOT NULL THEN "
                    + " DOC_VENTA_DETALLE.DESCRIPCION "
                    + " ELSE "
                    + " INV_PRODUCTO.DESCRIPCION "
                    + " END) AS DESCRIPCION, "
                    + "ID_INV_PRODUCTO_EXTRA, "
                    + "DESCUENTO_GENERAL, "
                    + " CASE WHEN PED_NUMERO IS NULL THEN '' ELSE PED_NUMERO END AS PEDI_NUMERO, "
                    + " CASE WHEN PED_FECHA IS NULL THEN '' ELSE TO_CHAR(PED_FECHA, 'yyyy-MM-dd') END AS PEDI_FECHA, "
                    + " CASE WHEN PED_ADUANA IS NULL THEN '' ELSE PED_ADUANA END AS PEDI_ADUANA "
                    + " FROM DOC_VENTA_DETALLE "
                    + "INNER JOIN INV_PRODUCTO ON INV_PRODUCTO.ID = DOC_VENTA_DETALLE.ID_INV_PRODUCTO "
                    + "WHERE ID_DOC_VENTA_ENCABEZADO = " + _ID);

            // Conceptos is written even when the query returns no rows. The result is then an
            // empty <Conceptos></Conceptos>.
            _Buffer.write("<Conceptos>");
            while (_rsConceptos.next()) {
                // The description may hold HTML. text() strips the tags and decodes entities, and
                // the result is escaped again below. For example, "<b>Tornillo</b> &amp; tuerca"
                // becomes "Tornillo & tuerca" and is written as "Tornillo &amp; tuerca".
                String StrDescripcion = Jsoup.parse(_rsConceptos.getString("DESCRIPCION")).text();
                
                // cantidad, valorUnitario and importe are the truncated text from the query,
                // written without escaping. A line of 2 at 1.50 gives cantidad="2.00"
                // valorUnitario="1.50".
                _Buffer.write("<Concepto cantidad=\"" + _rsConceptos.getString("CANTIDAD") + "\" "
                        + "descripcion=\"" + StrDescripcion
                        .replaceAll("&", "&amp;")
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&apos;")
                        + "\" valorUnitario=\"" + _rsConceptos.getString("PRECIO") + "\" "
                        + "importe=\"" + _rsConceptos.getString("IMPORTE") + "\">");

                // The element is written only when PEDI_NUMERO is non-empty, so the numero test
                // inside always takes its second branch. fecha and aduana can still come out as
                // empty attributes.
                if (!_rsConceptos.getString("PEDI_NUMERO").equals("")) {
                    _Buffer.write("<InformacionAduanera"
                            + (_rsConceptos.getString("PEDI_NUMERO").equals("") ? " numero=\"\"" : " numero=\"" + _rsConceptos.getString("PEDI_NUMERO") + "\"")
                            + (_rsConceptos.getString("PEDI_FECHA").equals("") ? " fecha=\"\"" : " fecha=\"" + _rsConceptos.getString("PEDI_FECHA") + "\"")
                            + (_rsConceptos.getString("PEDI_ADUANA").equals("") ? " aduana=\"\"" : " aduana=\"" + _rsConceptos.getString("PEDI_ADUANA") + "\"")
                            + "/>");

                }

                _Buffer.write("</Concepto>");
            }

            _Buffer.write("</Conceptos>");

            // The total comes from its own stored function, truncated to two decimals. It is not
            // summed from the Traslado rows written below.
            _Buffer.write("<Impuestos totalImpuestosTrasladados=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_DETALLE_IMPUESTO_SELECT(" + _ID + ")::NUMERIC, 2)") + "\">");
            _Buffer.write("<Traslados>");

            // Tax rows for all lines of this header are grouped by description and rate. Two IVA
            // rows at 16.00 with importes 1.60 and 3.20 give one group with IMPORTES 4.80. SUM
            // runs before TRUNC, so only the group total is cut.
            ResultSet _rsImpuestos = DBconexion.exeQuery("SELECT DOC_IMPUESTO.DESCRIPCION, "
                    + "TRUNC(DOC_IMPUESTO.TASA, 2) AS TASA, "
                    + "TRUNC(SUM(DOC_VENTA_DETALLE_IMPUESTO.IMPORTE), 2) AS IMPORTES "
                    + "FROM DOC_VENTA_DETALLE_IMPUESTO "
                    + "INNER JOIN DOC_IMPUESTO ON DOC_IMPUESTO.ID = DOC_VENTA_DETALLE_IMPUESTO.ID_DOC_IMPUESTO "
                    + "WHERE ID_DOC_VENTA_DETALLE IN("
                    + " SELECT ID FROM DOC_VENTA_DETALLE WHERE ID_DOC_VENTA_ENCABEZADO = " + _ID
                    + " ) GROUP BY DOC_IMPUESTO.DESCRIPCION, DOC_IMPUESTO.TASA");

            while (_rsImpuestos.next()) {
                // The attribute order here is impuesto, importe, tasa. _creaCadenaOriginal reads
                // them as impuesto, tasa, importe, and its order is what counts.
                _Buffer.write("<Traslado impuesto=\"" + _rsImpuestos.getString("DESCRIPCION") + "\" "
                        + "importe=\"" + _rsImpuestos.getString("IMPORTES") + "\" "
                        + "tasa=\"" + _rsImpuestos.getString("TASA") + "\"/>");
            }

            _Buffer.write("</Traslados>");
            _Buffer.write("</Impuestos>");
            // The root is closed only after every section has been written.
            _Buffer.write("</Comprobante>");

            // The writer is flushed and closed only on this success path, after the last closing
            // tag.
            _Buffer.flush();
            _Buffer.close();
        }
    }

    /**
     * Builds the pipe-delimited original string from an XML file already on disk. It starts with
     * "||", then adds each field followed by "|", and ends with one more "|". For example, version
     * 2.0, serie A, folio 10 start as "||2.0|A|10|", and the string ends in "...|16.00||". The
     * order of the fields is fixed by these calls, not by the order of the attributes in the file.
     * Children are taken in document order. The values are the parsed attribute values, so an
     * attribute written as "A&amp;B" is added as "A&B". Neither sello nor noCertificado is part of
     * the string.
     */
    public static String _creaCadenaOriginal(String _NombreArchivo) throws ParserConfigurationException, SAXException, IOException, JDOMException {
        // The string starts with two pipes. Each field then adds its value and one pipe.
        String _CadenaOriginal = "||";
        SAXBuilder builder = new SAXBuilder();
        // Sin entidades externas al leer el XML
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Each call parses the file anew, so the result reflects the file as it is on disk at that
        // moment.
        Document bd_xml = builder.build(_NombreArchivo);
        Element raiz = bd_xml.getRootElement();
        // JDOM's getAttribute returns null for a missing attribute. These required root fields
        // therefore throw NullPointerException if absent, before any child is read.
        _CadenaOriginal += raiz.getAttribute("version").getValue() + "|";
        _CadenaOriginal += raiz.getAttribute("serie").getValue() + "|";
        _CadenaOriginal += raiz.getAttribute("folio").getValue() + "|";
        _CadenaOriginal += raiz.getAttribute("fecha").getValue() + "|";
        _CadenaOriginal += raiz.getAttribute("noAprobacion").getValue() + "|";
        _CadenaOriginal += raiz.getAttribute("anoAprobacion").getValue() + "|";
        _CadenaOriginal += raiz.getAttribute("tipoDeComprobante").getValue() + "|";
        _CadenaOriginal += raiz.getAttribute("formaDePago").getValue() + "|";
        // condicionesDePago is the one optional root field. _creaXML never writes it, so for its
        // files this step adds nothing.
        if (raiz.getAttribute("condicionesDePago") != null) {
            _CadenaOriginal += raiz.getAttribute("condicionesDePago").getValue() + "|";
        }
        // metodoDePago is never read here. A file from _creaXML gives descuento "0.00" in every
        // case, because that value is a constant there.
        _CadenaOriginal += raiz.getAttribute("subTotal").getValue() + "|";
        _CadenaOriginal += raiz.getAttribute("descuento").getValue() + "|";
        _CadenaOriginal += raiz.getAttribute("total").getValue() + "|";

        // Children other than Emisor, Receptor, Conceptos and Impuestos are skipped. getAttribute
        // with a plain name finds the unprefixed attributes, because unprefixed attributes take no
        // namespace even under the root's default xmlns.
        List _Lista = raiz.getChildren();
        Iterator i = _Lista.iterator();
        while (i.hasNext()) {
            Element _Elemento = (Element) i.next();
            if (_Elemento.getName().equals("Emisor")) {
                // rfc and nombre of Emisor are required in the same way as the root fields.
                _CadenaOriginal += _Elemento.getAttribute("rfc").getValue() + "|";
                _CadenaOriginal += _Elemento.getAttribute("nombre").getValue() + "|";
                List _Emisor = _Elemento.getChildren();
                Iterator iEmisor = _Emisor.iterator();
                while (iEmisor.hasNext()) {
                    Element _ElementoEmisor = (Element) iEmisor.next();
                    if (_ElementoEmisor.getName().equals("DomicilioFiscal")) {
                        // Optional attributes add nothing when absent. When present, they add
                        // their value plus "|", even if the value is empty. An empty fecha=""
                        // written by _creaXML therefore adds a bare "|", so "numero|" becomes
                        // "numero||aduana|".
                        _CadenaOriginal += _ElementoEmisor.getAttribute("calle") != null ? _ElementoEmisor.getAttribute("calle").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("noExterior") != null ? _ElementoEmisor.getAttribute("noExterior").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("noInterior") != null ? _ElementoEmisor.getAttribute("noInterior").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("colonia") != null ? _ElementoEmisor.getAttribute("colonia").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("localidad") != null ? _ElementoEmisor.getAttribute("localidad").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("referencia") != null ? _ElementoEmisor.getAttribute("referencia").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("municipio") != null ? _ElementoEmisor.getAttribute("municipio").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("estado") != null ? _ElementoEmisor.getAttribute("estado").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("pais") != null ? _ElementoEmisor.getAttribute("pais").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("codigoPostal") != null ? _ElementoEmisor.getAttribute("codigoPostal").getValue() + "|" : "";
                    } else if (_ElementoEmisor.getName().equals("ExpedidoEn")) {
                        _CadenaOriginal += _ElementoEmisor.getAttribute("calle") != null ? _ElementoEmisor.getAttribute("calle").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("noExterior") != null ? _ElementoEmisor.getAttribute("noExterior").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("noInterior") != null ? _ElementoEmisor.getAttribute("noInterior").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("colonia") != null ? _ElementoEmisor.getAttribute("colonia").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("localidad") != null ? _ElementoEmisor.getAttribute("localidad").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("referencia") != null ? _ElementoEmisor.getAttribute("referencia").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("municipio") != null ? _ElementoEmisor.getAttribute("municipio").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("estado") != null ? _ElementoEmisor.getAttribute("estado").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("pais") != null ? _ElementoEmisor.getAttribute("pais").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoEmisor.getAttribute("codigoPostal") != null ? _ElementoEmisor.getAttribute("codigoPostal").getValue() + "|" : "";
                    }
                }
            } else if (_Elemento.getName().equals("Receptor")) {
                // Receptor's rfc and nombre are required. Its only child that is read is
                // Domicilio.
                _CadenaOriginal += _Elemento.getAttribute("rfc").getValue() + "|";
                _CadenaOriginal += _Elemento.getAttribute("nombre").getValue() + "|";
                List _Receptor = _Elemento.getChildren();
                Iterator iReceptor = _Receptor.iterator();
                while (iReceptor.hasNext()) {
                    Element _ElementoReceptor = (Element) iReceptor.next();
                    if (_ElementoReceptor.getName().equals("Domicilio")) {
                        // A Domicilio from _creaXML has no localidad or referencia, so those two
                        // add nothing. calle "Juarez", noExterior "5", no noInterior gives
                        // "Juarez|5|" before colonia.
                        _CadenaOriginal += _ElementoReceptor.getAttribute("calle") != null ? _ElementoReceptor.getAttribute("calle").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoReceptor.getAttribute("noExterior") != null ? _ElementoReceptor.getAttribute("noExterior").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoReceptor.getAttribute("noInterior") != null ? _ElementoReceptor.getAttribute("noInterior").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoReceptor.getAttribute("colonia") != null ? _ElementoReceptor.getAttribute("colonia").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoReceptor.getAttribute("localidad") != null ? _ElementoReceptor.getAttribute("localidad").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoReceptor.getAttribute("referencia") != null ? _ElementoReceptor.getAttribute("referencia").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoReceptor.getAttribute("municipio") != null ? _ElementoReceptor.getAttribute("municipio").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoReceptor.getAttribute("estado") != null ? _ElementoReceptor.getAttribute("estado").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoReceptor.getAttribute("pais") != null ? _ElementoReceptor.getAttribute("pais").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoReceptor.getAttribute("codigoPostal") != null ? _ElementoReceptor.getAttribute("codigoPostal").getValue() + "|" : "";
                    }
                }
            } else if (_Elemento.getName().equals("Conceptos")) {
                List _Conceptos = _Elemento.getChildren();
                Iterator iConceptos = _Conceptos.iterator();
                while (iConceptos.hasNext()) {
                    Element _ElementoConceptos = (Element) iConceptos.next();
                    if (_ElementoConceptos.getName().equals("Concepto")) {
                        // unidad and noIdentificacion are not written by _creaXML and add nothing
                        // for its files. A line with cantidad 2.00, descripcion Tornillo,
                        // valorUnitario 1.50 and importe 3.00 adds "2.00|Tornillo|1.50|3.00|".
                        _CadenaOriginal += _ElementoConceptos.getAttribute("cantidad") != null ? _ElementoConceptos.getAttribute("cantidad").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoConceptos.getAttribute("unidad") != null ? _ElementoConceptos.getAttribute("unidad").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoConceptos.getAttribute("noIdentificacion") != null ? _ElementoConceptos.getAttribute("noIdentificacion").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoConceptos.getAttribute("descripcion") != null ? _ElementoConceptos.getAttribute("descripcion").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoConceptos.getAttribute("valorUnitario") != null ? _ElementoConceptos.getAttribute("valorUnitario").getValue() + "|" : "";
                        _CadenaOriginal += _ElementoConceptos.getAttribute("importe") != null ? _ElementoConceptos.getAttribute("importe").getValue() + "|" : "";
                        List _Concepto = _ElementoConceptos.getChildren();
                        Iterator iConcepto = _Concepto.iterator();
                        while (iConcepto.hasNext()) {
                            Element _ElementoConcepto = (Element) iConcepto.next();
                            if (_ElementoConcepto.getName().equals("InformacionAduanera")) {
                                // numero "123", fecha "2011-05-03" and aduana "Veracruz" add
                                // "123|2011-05-03|Veracruz|" after the fields of their Concepto.
                                _CadenaOriginal += _ElementoConcepto.getAttribute("numero") != null ? _ElementoConcepto.getAttribute("numero").getValue() + "|" : "";
                                _CadenaOriginal += _ElementoConcepto.getAttribute("fecha") != null ? _ElementoConcepto.getAttribute("fecha").getValue() + "|" : "";
                                _CadenaOriginal += _ElementoConcepto.getAttribute("aduana") != null ? _ElementoConcepto.getAttribute("aduana").getValue() + "|" : "";
                            } else if (_ElementoConcepto.getName().equals("CuentaPredial")) {
                                // CuentaPredial adds only its numero.
                                _CadenaOriginal += _ElementoConcepto.getAttribute("numero") != null ? _ElementoConcepto.getAttribute("numero").getValue() + "|" : "";
                            } else if (_ElementoConcepto.getName().equals("ComplementoConcepto")) {
                                // ComplementoConcepto no se agrega a la cadena
                            } else if (_ElementoConcepto.getName().equals("Parte")) {
                                // A Parte adds the same six fields as a Concepto. Its own
                                // InformacionAduanera children follow right after, before the next
                                // sibling of the Parte.
                                _CadenaOriginal += _ElementoConcepto.getAttribute("cantidad") != null ? _ElementoConcepto.getAttribute("cantidad").getValue() + "|" : "";
                                _CadenaOriginal += _ElementoConcepto.getAttribute("unidad") != null ? _ElementoConcepto.getAttribute("unidad").getValue() + "|" : "";
                                _CadenaOriginal += _ElementoConcepto.getAttribute("noIdentificacion") != null ? _ElementoConcepto.getAttribute("noIdentificacion").getValue() + "|" : "";
                                _CadenaOriginal += _ElementoConcepto.getAttribute("descripcion") != null ? _ElementoConcepto.getAttribute("descripcion").getValue() + "|" : "";
                                _CadenaOriginal += _ElementoConcepto.getAttribute("valorUnitario") != null ? _ElementoConcepto.getAttribute("valorUnitario").getValue() + "|" : "";
                                _CadenaOriginal += _ElementoConcepto.getAttribute("importe") != null ? _ElementoConcepto.getAttribute("importe").getValue() + "|" : "";
                                List _Parte = _ElementoConcepto.getChildren();
                                Iterator iParte = _Parte.iterator();
                                while (iParte.hasNext()) {
                                    Element _ElementoParte = (Element) iParte.next();
                                    if (_ElementoParte.getName().equals("InformacionAduanera")) {
                                        _CadenaOriginal += _ElementoParte.getAttribute("numero") != null ? _ElementoParte.getAttribute("numero").getValue() + "|" : "";
                                        _CadenaOriginal += _ElementoParte.getAttribute("fecha") != null ? _ElementoParte.getAttribute("fecha").getValue() + "|" : "";
                                        _CadenaOriginal += _ElementoParte.getAttribute("aduana") != null ? _ElementoParte.getAttribute("aduana").getValue() + "|" : "";
                                    }
                                }
                            }
                        }

                    }
                }
            } else if (_Elemento.getName().equals("Impuestos")) {
                // Only Retenciones and Traslados children are read. Each one is handled in
                // document order.
                List _Impuestos = _Elemento.getChildren();
                Iterator iImpuestos = _Impuestos.iterator();
                while (iImpuestos.hasNext()) {
                    Element _ElementoImpuestos = (Element) iImpuestos.next();
                    if (_ElementoImpuestos.getName().equals("Retenciones")) {
                        List _Retenciones = _ElementoImpuestos.getChildren();
                        Iterator iRetenciones = _Retenciones.iterator();
                        while (iRetenciones.hasNext()) {
                            Element _ElementoRetenciones = (Element) iRetenciones.next();
                            if (_ElementoRetenciones.getName().equals("Retencion")) {
                                // Each Retencion adds impuesto and importe. No rate is added.
                                _CadenaOriginal += _ElementoRetenciones.getAttribute("impuesto") != null ? _ElementoRetenciones.getAttribute("impuesto").getValue() + "|" : "";
                                _CadenaOriginal += _ElementoRetenciones.getAttribute("importe") != null ? _ElementoRetenciones.getAttribute("importe").getValue() + "|" : "";
                            }
                        }
                    } else if (_ElementoImpuestos.getName().equals("Traslados")) {
                        List _Traslados = _ElementoImpuestos.getChildren();
                        Iterator iTraslados = _Traslados.iterator();
                        while (iTraslados.hasNext()) {
                            Element _ElementoTraslados = (Element) iTraslados.next();
                            if (_ElementoTraslados.getName().equals("Traslado")) {
                                // A Traslado with impuesto IVA, tasa 16.00 and importe 4.80 adds
                                // "IVA|16.00|4.80|", whatever the attribute order in the file.
                                _CadenaOriginal += _ElementoTraslados.getAttribute("impuesto") != null ? _ElementoTraslados.getAttribute("impuesto").getValue() + "|" : "";
                                _CadenaOriginal += _ElementoTraslados.getAttribute("tasa") != null ? _ElementoTraslados.getAttribute("tasa").getValue() + "|" : "";
                                _CadenaOriginal += _ElementoTraslados.getAttribute("importe") != null ? _ElementoTraslados.getAttribute("importe").getValue() + "|" : "";
                            }
                        }
                    }
                }
                // The two totals are added after all Retencion and Traslado entries, not before
                // them. With one Traslado and a total of 4.80, this part reads
                // "IVA|16.00|4.80|4.80|".
                _CadenaOriginal += _Elemento.getAttribute("totalImpuestosRetenidos") != null ? _Elemento.getAttribute("totalImpuestosRetenidos").getValue() + "|" : "";
                _CadenaOriginal += _Elemento.getAttribute("totalImpuestosTrasladados") != null ? _Elemento.getAttribute("totalImpuestosTrasladados").getValue() + "|" : "";
            }
        }
        // The final pipe follows the last field's own pipe, so the string ends in "||". The
        // compound assignment returns the extended string.
        return _CadenaOriginal += "|";
    }

    /**
     * Sets sello on a parsed copy of the file and writes that copy under a new name. Because sello
     * is not part of the string from _creaCadenaOriginal, that string is the same before and after
     * this call. _Folio only shapes the output file name.
     */
    public static void _AgregaSelloDigital(String _NombreArchivo, String _Sello, String _Folio) throws FileNotFoundException, IOException, JDOMException {
        SAXBuilder builder = new SAXBuilder();
        // Sin entidades externas al leer el XML
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document Doc = builder.build(_NombreArchivo);
        Element raiz = Doc.getRootElement();
        // setAttribute replaces the empty sello written by _creaXML. A file without sello simply
        // gains the attribute. No other attribute changes.
        raiz.setAttribute("sello", _Sello);
        XMLOutputter xml_out = new XMLOutputter();
        // The output path is relative to the working directory, so folio 10 gives
        // Facturas/FacturaSellada10.xml. The Facturas directory must already exist, or the stream
        // throws FileNotFoundException. The input file is left as it was, and try-with-resources
        // closes the stream even when output fails.
        try (FileOutputStream file_os = new FileOutputStream("Facturas/FacturaSellada" + _Folio + ".xml")) {
            xml_out.output(Doc, file_os);
        }

    }

}
