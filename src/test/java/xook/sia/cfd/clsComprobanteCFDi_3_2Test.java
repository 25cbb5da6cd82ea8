/*
 * Exercises the 3.2 writer on invoices (a local tax, grouped kit lines, output held in memory) and
 * on payroll receipts. The tests check exact attribute text, the original chain and the sealed
 * copies. Payroll runs use the nómina rows already in the database, while the invoice tests insert
 * documents 400 and 410.
 */
package xook.sia.cfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import org.junit.Test;

public class clsComprobanteCFDi_3_2Test extends PruebaBase {

    /** documento 400 plus a 6.00 local tax on its first line and a kit of two lines (10.00 each). */
    private static void documentoConKitEImpuestoLocal() throws Exception {
        documento(400, 1, 1);
        // Detail IDs 4005 and 4006 and tax ID 4004 sit above the 4001–4003 rows that
        // documento(400) already wrote.
        ejecuta("INSERT INTO DOC_VENTA_DETALLE_AGRUPA VALUES (400, 400, 'KIT-1', 'KIT DE ARMADO');"
                + "INSERT INTO DOC_VENTA_DETALLE (ID, ID_DOC_VENTA_ENCABEZADO, ID_INV_PRODUCTO, ID_DOC_VENTA_DETALLE_AGRUPA, CANTIDAD, PRECIO, IMPORTE)"
                + " VALUES (4005, 400, 1, 400, 1, 10, 10), (4006, 400, 2, 400, 2, 5, 10);"
                + "INSERT INTO DOC_VENTA_DETALLE_IMPUESTO (ID, ID_DOC_VENTA_DETALLE, ID_DOC_IMPUESTO, IMPORTE) VALUES (4004, 4001, 3, 6)");
    }

    @Test
    public void facturaConImpuestoLocalYConceptosAgrupados() throws Exception {
        documentoConKitEImpuestoLocal();
        clsComprobanteCFDi_3_2._creaXML(DBconexion, 400, "cfdi32.xml", 0, 0);
        String _Archivo = lee("cfdi32.xml");
        // The local tax forms a block of its own. Its 6.0 is written with one decimal as
        // TotaldeTraslados and stays out of the 40.08 IVA total.
        assertTrue(_Archivo.contains("TotaldeRetenciones=\"0.0\" TotaldeTraslados=\"6.0\" ><implocal:TrasladosLocales ImpLocTrasladado=\"ISH\" TasadeTraslado=\"0.03\" Importe=\"6.0\" />"));
        String _Cadena = clsComprobanteCFDi_3_2._creaCadenaOriginal("cfdi32.xml");
        // The kit becomes one concept of quantity 1, with unit value 10 + 5 = 15.00 and amount 10
        // + 10 = 20.00. Subtotal is 250.50 + 20.00 = 270.50, and total is 270.50 + 40.08 − 20.00 +
        // 6.00 = 296.58.
        assertEquals("||3.2|2026-05-04T10:30:15|ingreso|Pago en una sola exhibicion|CONTADO|270.50|0.00|1.00|MXN|296.58|03|JALISCO|4321|"
                + "EKU9003173C9|ESCUELA KEMPER URGATE|AV. JUAREZ|100|CENTRO|GUADALAJARA|GUADALAJARA|JALISCO|MEXICO|44100|"
                + "AV. JUAREZ|100|CENTRO|GUADALAJARA|GUADALAJARA|JALISCO|MEXICO|44100|601|"
                + "XAXX010101000|JUAN PEREZ|HIDALGO|5|B|ARCOS|ZAPOPAN|GUADALAJARA|JALISCO|MEXICO|45000|"
                + "1|NO APLICA|KIT-1|KIT DE ARMADO|15.00|20.00|2.00|PIEZA|TOR-1|TORNILLO|100.00|200.00|1.00|PIEZA|TUE-2|TUERCA|50.50|50.50|"
                + "ISR|20.00|20.00|IVA|0.16|40.08|40.08||", _Cadena);
        clsComprobanteCFDi_3_2._AgregaSelloDigital("cfdi32.xml", "U0VMTE8=", "1400", "Q0VSVA==");
        // Unlike the other sealed files, this copy has a fixed name under Facturas33 rather than
        // one that includes the folio.
        assertTrue(lee("Facturas33/FacturaSelladaCFDi.xml").matches("(?s).*sello=\"U0VMTE8=\".*certificado=\"Q0VSVA==\".*"));
    }

    @Test
    public void facturaEnMemoria() throws Exception {
        documento(410, 1, 1);
        // _creaXMLWeb hands back the XML text instead of writing a file; only toString and length
        // are used on it.
        String _Factura = clsComprobanteCFDi_3_2._creaXMLWeb(DBconexion, 410).toString();
        assertTrue(_Factura.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><cfdi:Comprobante "));
        assertTrue(_Factura.contains(" folio=\"1410\"") && _Factura.contains(" total=\"270.58\""));
        assertTrue(_Factura.contains("<cfdi:Retencion impuesto=\"ISR\" importe=\"20.00\"/></cfdi:Retenciones><cfdi:Traslados><cfdi:Traslado impuesto=\"IVA\" tasa=\"0.16\" importe=\"40.08\" ></cfdi:Traslado></cfdi:Traslados>"));
        // A document ID with no row is expected to give empty text, not an exception.
        assertEquals(0, clsComprobanteCFDi_3_2._creaXMLWeb(DBconexion, 99999).length());
    }

    /**
     * Employee 1 in nómina 1, sealed with certificate 2: 2453.50 taxed and 100.00 exempt salary, 50.00 exempt of type 017,
     * 180.25 ISR and 61.34 IMSS deducted.
     */
    @Test
    public void reciboDeNomina() throws Exception {
        clsComprobanteCFDi_3_2._creaXML(DBconexion, 0, "nomina.xml", 1, 1);
        String _Recibo = lee("nomina.xml");
        assertTrue(_Recibo.contains(" serie=\"R\" folio=\"501\"") && _Recibo.contains(" noCertificado=\"30001000000400002495\"") && _Recibo.contains(" tipoDeComprobante=\"egreso\""));
        // Subtotal is 2453.50 + 100.00 + 50.00 = 2603.50 and the discount is 180.25 + 61.34 =
        // 241.59, so the total is 2603.50 − 241.59 = 2361.91.
        assertTrue(_Recibo.contains(" folio=\"501\"") && _Recibo.contains(" subTotal=\"2603.50\" descuento=\"241.59\"") && _Recibo.contains(" total=\"2361.91\""));
        // Only the 180.25 ISR counts as retained tax. The 61.34 IMSS enters the discount but not
        // totalImpuestosRetenidos.
        assertTrue(_Recibo.contains("<cfdi:Impuestos totalImpuestosRetenidos=\"180.25\" totalImpuestosTrasladados=\"0\">"));
        assertTrue(_Recibo.contains("Version=\"1.1\" RegistroPatronal=\"B5510768108\" NumEmpleado=\"1\" CURP=\"PEGJ800101HJCRMS09\"  TipoRegimen=\"2\" NumSeguridadSocial=\"12345678901\""));
        assertTrue(_Recibo.contains("Antiguedad=\"329\"") && _Recibo.contains("SalarioBaseCotApor=\"350.50\"") && _Recibo.contains("SalarioDiarioIntegrado=\"366.41\""));
        assertTrue(_Recibo.contains("<nomina:Percepciones TotalGravado=\"2453.50\" TotalExento=\"100.00\">"));
        assertTrue(_Recibo.contains("<nomina:Percepcion TipoPercepcion=\"017\" Clave=\"00002\" Concepto=\"SUBSIDIO PARA EL EMPLEO\" ImporteGravado=\"0.00\" ImporteExento=\"50.00\"/>"));
        assertTrue(_Recibo.contains("<nomina:Deducciones TotalGravado=\".00\" TotalExento=\"241.59\">"));
        // Both payroll seal methods read the same nomina.xml and write to separate folders, each
        // file named with folio 501.
        clsComprobanteCFDi_3_2._AgregaSelloDigitalNomina("nomina.xml", "U0VMTE8=", "501", "Q0VSVA==");
        clsComprobanteCFDi_3_2._AgregaSelloDigitalNomina12("nomina.xml", "U0VMTE8=", "501", "Q0VSVA==");
        assertTrue(lee("Nominas/ReciboSelladoCFDi501.xml").matches("(?s).*sello=\"U0VMTE8=\".*certificado=\"Q0VSVA==\".*"));
        assertTrue(lee("Nominas12/ReciboSelladoCFDi501.xml").matches("(?s).*sello=\"U0VMTE8=\".*certificado=\"Q0VSVA==\".*"));
    }

    @Test(expected = SQLException.class)
    public void empleadoSinPercepcionesEnLaNomina() throws Exception {
        // With 2 instead of 1 as the last argument, the test expects an SQLException instead of a
        // receipt.
        clsComprobanteCFDi_3_2._creaXML(DBconexion, 0, "nomina_sin_percepciones.xml", 1, 2);
    }
}
