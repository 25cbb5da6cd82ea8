/*
 * Runs clsComplemento.Agrega with addenda definition 2 on a 3.2 invoice and on a 4.0 invoice. It
 * checks where the generated LeyendasFiscales lands inside cfdi:Complemento and that an existing
 * detallista node is removed.
 */
package xook.sia.cfd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

public class clsComplementoTest extends PruebaBase {

    /** LeyendasFiscales with one Leyenda and, per invoice line, Partida/Detalle/Codigo with the line's barcode. */
    @BeforeClass
    public static void configura() throws Exception {
        // JUnit runs PruebaBase.conecta before this subclass method, so the connection already
        // exists here. The rows use IDs 2 and 20–24, apart from the definitions the other test
        // classes insert.
        ejecuta("INSERT INTO CLIENTE_ADDENDA VALUES (2, 'LEYENDAS', '');"
                + "INSERT INTO CLIENTE_ADDENDA_ELEMENTO (ID, ID_CLIENTE_ADDENDA, ID_PADRE, ORDEN, DESCRIPCION, IDENTIFICADOR, CONTENIDO, RECURSIVO) VALUES"
                + " (20, 2, 0, 1, 'LeyendasFiscales', 'leyendasFisc', '', FALSE), (21, 2, 20, 1, 'Leyenda', 'leyendasFisc', 'Pago en parcialidades', FALSE),"
                + " (22, 2, 20, 2, 'Partida', 'leyendasFisc', '', TRUE), (23, 2, 22, 1, 'Detalle', 'leyendasFisc', '', FALSE), (24, 2, 23, 1, 'Codigo', 'leyendasFisc', '', FALSE);"
                + "INSERT INTO CLIENTE_ADDENDA_ATRIBUTO (ID, ID_CLIENTE_ADDENDA_ELEMENTO, DESCRIPCION, CONTENIDO) VALUES"
                + " (20, 20, 'xmlns:leyendasFisc', 'http://www.sat.gob.mx/leyendasFiscales'), (21, 20, 'version', '1.0'), (22, 24, 'codigo', ':INV_PRODUCTO_CODIGO.CODIGO')");
    }

    @Test
    public void agregaLosElementosYQuitaElDetallista() throws Exception {
        documento(600, 1, 1);
        ejecuta("INSERT INTO DOC_VENTA_DETALLE_IMPUESTO (ID, ID_DOC_VENTA_DETALLE, ID_DOC_IMPUESTO, IMPORTE) VALUES (6004, 6001, 3, 6)");
        clsComprobanteCFDi_3_2._creaXML(DBconexion, 600, "complemento.xml", 0, 0);
        // Puts a detallista node first in cfdi:Complemento, so the assertion below can check that
        // Agrega removes it.
        Files.write(Paths.get("complemento.xml"), lee("complemento.xml").replace("<cfdi:Complemento>",
                "<cfdi:Complemento><detallista:detallista documentStatus=\"ORIGINAL\"/>").getBytes(StandardCharsets.UTF_8));
        // 1600 matches the folio documento derives, 600 + 1000.
        clsComplemento.Agrega(DBconexion, "complemento.xml", "1600", 600, 2);
        String _Archivo = lee("complemento.xml");
        assertFalse(_Archivo.contains("detallista:detallista"));
        // Partida is RECURSIVO, so it repeats once per invoice line, and each Codigo carries that
        // line's product barcode.
        assertTrue(_Archivo.contains("</implocal:ImpuestosLocales><leyendasFisc:LeyendasFiscales xmlns:leyendasFisc=\"http://www.sat.gob.mx/leyendasFiscales\" version=\"1.0\">"
                + "<leyendasFisc:Leyenda>Pago en parcialidades</leyendasFisc:Leyenda>"
                + "<leyendasFisc:Partida><leyendasFisc:Detalle><leyendasFisc:Codigo codigo=\"7501000000011\"/></leyendasFisc:Detalle></leyendasFisc:Partida>"
                + "<leyendasFisc:Partida><leyendasFisc:Detalle><leyendasFisc:Codigo codigo=\"7501000000028\"/></leyendasFisc:Detalle></leyendasFisc:Partida>"
                + "</leyendasFisc:LeyendasFiscales></cfdi:Complemento>"));
    }

    @Test
    public void agregaEnLaFactura40() throws Exception {
        documento(610, 1, 1);
        // _creaXML40 writes to the fixed path Facturas40/Factura.xml, whose folder PruebaBase
        // creates.
        clsComprobante._creaXML40(DBconexion, 610);
        clsComplemento.Agrega(DBconexion, "Facturas40/Factura.xml", "1610", 610, 2);
        assertTrue(lee("Facturas40/Factura.xml").contains("<cfdi:Complemento><leyendasFisc:LeyendasFiscales"));
    }
}
