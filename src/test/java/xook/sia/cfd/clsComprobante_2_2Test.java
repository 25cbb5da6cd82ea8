/*
 * Exercises the 2.2 writer: the original chain, two ways of sealing, a document type without a
 * series, and an addenda built from a definition that has its own namespace and schema location.
 */
package xook.sia.cfd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class clsComprobante_2_2Test extends PruebaBase {

    @Test
    public void facturaCadenaYSellos() throws Exception {
        documento(200, 1, 1);
        clsComprobante_2_2._creaXML(DBconexion, 200, "cfd22.xml");
        String _Cadena = clsComprobante_2_2._creaCadenaOriginal("cfd22.xml");
        // Only the two ends of the chain are checked: from the start through the issuer's RFC, and
        // from the receptor to the end.
        assertTrue(_Cadena.startsWith("||2.2|A|1200|2026-05-04T10:30:15|12345|2010|ingreso|Pago en una sola exhibicion|CONTADO|250.50|0.00|1.00|MXN|270.58|TRANSFERENCIA|JALISCO|4321|EKU9003173C9|"));
        assertTrue(_Cadena.endsWith("|XAXX010101000|JUAN PEREZ|HIDALGO|5|B|ARCOS|ZAPOPAN|GUADALAJARA|JALISCO|MEXICO|45000|2.00|PIEZA|TOR-1|TORNILLO|100.00|200.00|1.00|PIEZA|TUE-2|TUERCA|50.50|50.50|ISR|10.00|20.00|IVA|16.00|40.08|40.08||"));
        clsComprobante_2_2._AgregaSelloDigital("cfd22.xml", "U0VMTE8=", "1200", "Q0VSVA==");
        assertTrue(lee("Facturas/FacturaSellada1200.xml").matches("(?s).*sello=\"U0VMTE8=\".*certificado=\"Q0VSVA==\".*"));
        // _AgregaSelloDigital_CE writes into cfd22.xml itself, not into a copy, and adds
        // noCertificado alongside the seal.
        clsComprobante_2_2._AgregaSelloDigital_CE("cfd22.xml", "U0VMTE8=", "Q0VSVA==", "30001000000400002495");
        String _Archivo = lee("cfd22.xml");
        assertTrue(_Archivo.contains("noCertificado=\"30001000000400002495\"") && _Archivo.contains(" sello=\"U0VMTE8=\"") && _Archivo.contains(" certificado=\"Q0VSVA==\""));
        // The leading space keeps noCertificado= from matching Certificado=, so only a separate
        // capitalized attribute fails the test.
        assertFalse(_Archivo.contains(" Sello=") || _Archivo.contains(" Certificado="));
    }

    @Test
    public void sinPrefijoNoHaySerie() throws Exception {
        // Document type 2 has no series prefix, so serie is expected to be absent and the chain to
        // go straight from version 2.2 to folio 1201.
        documento(201, 2, 1);
        clsComprobante_2_2._creaXML(DBconexion, 201, "cfd22_sin_serie.xml");
        assertFalse(lee("cfd22_sin_serie.xml").contains("serie="));
        assertTrue(clsComprobante_2_2._creaCadenaOriginal("cfd22_sin_serie.xml").startsWith("||2.2|1201|"));
    }

    @Test
    public void addendaConNamespaceYUnaLineaPorConcepto() throws Exception {
        documento(202, 1, 1);
        // Element 30 sets its namespace, the schema-instance namespace and a schemaLocation. Linea
        // is RECURSIVO, so the test expects one per concept.
        ejecuta("INSERT INTO CLIENTE_ADDENDA VALUES (3, 'DOCUMENTO', '');"
                + "INSERT INTO CLIENTE_ADDENDA_ELEMENTO (ID, ID_CLIENTE_ADDENDA, ID_PADRE, DESCRIPCION, IDENTIFICADOR, NAMESPACE, NAMESPACE2, SCHEMALOCATION, RECURSIVO) VALUES"
                + " (30, 3, 0, 'Documento', 'ad', 'http://prueba/ad', 'http://www.w3.org/2001/XMLSchema-instance', 'http://prueba/ad ad.xsd', FALSE),"
                + " (31, 3, 30, 'Linea', 'ad', 'http://prueba/ad', '', '', TRUE);"
                + "INSERT INTO CLIENTE_ADDENDA_ATRIBUTO (ID, ID_CLIENTE_ADDENDA_ELEMENTO, DESCRIPCION, CONTENIDO) VALUES"
                + " (30, 30, 'Total', ':TOTAL'), (31, 30, 'Tipo', 'FACTURA'), (32, 31, 'Codigo', ':INV_PRODUCTO_CODIGO.CODIGO')");
        clsComprobante_2_2._creaXML(DBconexion, 202, "cfd22_addenda.xml");
        clsComprobante_2_2._AgregaAddenda(DBconexion, "cfd22_addenda.xml", "1202", 202, 3);
        // The expected text puts xmlns:ad and xsi:schemaLocation before the defined attributes,
        // gives each Linea its line's barcode, and places Addenda last inside Comprobante.
        assertTrue(lee("cfd22_addenda.xml").contains("<Addenda><ad:Documento xmlns:ad=\"http://prueba/ad\" xsi:schemaLocation=\"http://prueba/ad ad.xsd\" Total=\"270.58\" Tipo=\"FACTURA\">"
                + "<ad:Linea Codigo=\"7501000000011\" /><ad:Linea Codigo=\"7501000000028\" /></ad:Documento></Addenda></Comprobante>"));
    }
}
