/*
 * Covers clsComprobante's writers for 3.3 and 4.0 invoices, carta porte 2.0, payroll 1.2 and
 * asimilados, retenciones 1.0 and payment receipts 1.0. Each test builds the XML at a fixed path
 * in a folder PruebaBase creates and reads fields back through clsGenerador's parser or as raw
 * text. It then calls the matching seal method and checks the sealed copy written next to the
 * original. Documents 700–730 keep each test's inserted rows apart.
 */
package xook.sia.cfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.Test;

public class clsComprobanteTest extends PruebaBase {

    /**
     * JDOM's getChild finds nothing when the namespace differs, so every lookup below passes this
     * 4.0 namespace.
     */
    private static final Namespace CFDI = Namespace.getNamespace("http://www.sat.gob.mx/cfd/4");

    private static Element raiz(String _Archivo) throws Exception {
        // Parses through clsGenerador._GetXML, which turns off external entities, and keeps only
        // the root.
        return new clsGenerador()._GetXML(new File(_Archivo)).getRootElement();
    }

    /**
     * The file is parsed once per check. The certificate attribute's name differs by document
     * type, hence the parameter: Cert for retenciones, Certificado elsewhere.
     */
    private static void sellado(String _Archivo, String _Certificado) throws Exception {
        assertEquals("U0VMTE8=", raiz(_Archivo).getAttributeValue("Sello"));
        assertEquals("Q0VSVA==", raiz(_Archivo).getAttributeValue(_Certificado));
    }

    @Test
    public void factura33y40() throws Exception {
        documento(700, 1, 1);
        clsComprobante._creaXML33(DBconexion, 700);
        clsComprobante._creaXML40(DBconexion, 700);
        // For this document the 3.3 and 4.0 writers are expected to produce identical text, so the
        // checks on the 4.0 file cover both.
        assertEquals(lee("Facturas33/Factura.xml"), lee("Facturas40/Factura.xml"));
        Element raiz = raiz("Facturas40/Factura.xml");
        // Folio is 700 + 1000 = 1700, and Total is 250.50 + 40.08 − 20.00 = 270.58.
        assertEquals("1700|250.50|0.00|270.58|I|03|44100", raiz.getAttributeValue("Folio") + "|" + raiz.getAttributeValue("SubTotal") + "|" + raiz.getAttributeValue("Descuento") + "|" + raiz.getAttributeValue("Total")
                + "|" + raiz.getAttributeValue("TipoDeComprobante") + "|" + raiz.getAttributeValue("FormaPago") + "|" + raiz.getAttributeValue("LugarExpedicion"));
        assertEquals("JUAN PEREZ", raiz.getChild("Receptor", CFDI).getAttributeValue("Nombre"));
        assertEquals(2, raiz.getChild("Conceptos", CFDI).getChildren().size());
        Element _Impuestos = raiz.getChild("Impuestos", CFDI);
        // TasaOCuota is expected with six decimals (0.160000), while amounts keep two.
        assertEquals("20.00|40.08|ISR|20.00|IVA|0.160000|40.08", _Impuestos.getAttributeValue("TotalImpuestosRetenidos") + "|" + _Impuestos.getAttributeValue("TotalImpuestosTrasladados")
                + "|" + _Impuestos.getChild("Retenciones", CFDI).getChild("Retencion", CFDI).getAttributeValue("Impuesto") + "|" + _Impuestos.getChild("Retenciones", CFDI).getChild("Retencion", CFDI).getAttributeValue("Importe")
                + "|" + _Impuestos.getChild("Traslados", CFDI).getChild("Traslado", CFDI).getAttributeValue("Impuesto") + "|" + _Impuestos.getChild("Traslados", CFDI).getChild("Traslado", CFDI).getAttributeValue("TasaOCuota")
                + "|" + _Impuestos.getChild("Traslados", CFDI).getChild("Traslado", CFDI).getAttributeValue("Importe"));
        clsComprobante._AgregaSelloDigital33("Facturas33/Factura.xml", "U0VMTE8=", "Q0VSVA==");
        clsComprobante._AgregaSelloDigital40("Facturas40/Factura.xml", "U0VMTE8=", "Q0VSVA==");
        sellado("Facturas33/FacturaSellada.xml", "Certificado");
        sellado("Facturas40/FacturaSellada.xml", "Certificado");
    }

    @Test
    public void cartaPorte() throws Exception {
        documento(710, 1, 1);
        // The test expects a transfer-type (T) document whose CartaPorte20 complement lists one
        // Mercancia per invoice line.
        clsComprobante._creaXMLcartaporte20(DBconexion, 710);
        Element raiz = raiz("Carta20/Factura.xml");
        assertEquals("T", raiz.getAttributeValue("TipoDeComprobante"));
        Element _Mercancias = raiz.getChild("Complemento", CFDI).getChild("CartaPorte", Namespace.getNamespace("http://www.sat.gob.mx/CartaPorte20")).getChild("Mercancias", Namespace.getNamespace("http://www.sat.gob.mx/CartaPorte20"));
        assertEquals(2, _Mercancias.getChildren().size());
        // Index 1 is the second line, product 2 with quantity 1.
        Element _Mercancia = (Element) _Mercancias.getChildren().get(1);
        assertEquals("TUE-2|TUERCA|1.00|PIEZA", _Mercancia.getAttributeValue("BienesTransp") + "|" + _Mercancia.getAttributeValue("Descripcion") + "|" + _Mercancia.getAttributeValue("Cantidad") + "|" + _Mercancia.getAttributeValue("ClaveUnidad"));
        clsComprobante._AgregaSelloDigitalCarta20("Carta20/Factura.xml", "U0VMTE8=", "Q0VSVA==");
        sellado("Carta20/FacturaSellada.xml", "Certificado");
    }

    @Test
    public void reciboNomina12() throws Exception {
        // Both classes' payroll 1.2 writers get the same argument 1 and are expected to produce
        // byte-identical Recibo.xml and ReciboCFDi.xml.
        clsComprobante._creaXMLNomina12(DBconexion, 1);
        clsComprobanteCFDi_3_2._creaXML_Nomina12(DBconexion, 1);
        assertEquals(lee("Nominas12/Recibo.xml"), lee("Nominas12/ReciboCFDi.xml"));
        String _Recibo = lee("Nominas12/Recibo.xml");
        // Same totals as the 3.2 receipt: 2603.50 − 241.59 = 2361.91.
        assertTrue(_Recibo.contains(" Folio=\"501\"") && _Recibo.contains(" SubTotal=\"2603.50\" Descuento=\"241.59\"") && _Recibo.contains(" Total=\"2361.91\" TipoDeComprobante=\"N\""));
        assertTrue(_Recibo.contains("<nomina12:Emisor RegistroPatronal=\"B5510768108\"/>"));
        assertTrue(_Recibo.contains("<nomina12:Receptor Curp=\"PEGJ800101HJCRMS09\" NumSeguridadSocial=\"12345678901\" FechaInicioRelLaboral=\"2020-01-06\" TipoContrato=\"01\" TipoRegimen=\"02\""));
        // The 61.34 IMSS deduction is expected as TotalOtrasDeducciones and the 180.25 ISR as
        // TotalImpuestosRetenidos.
        assertTrue(_Recibo.contains("<nomina12:Deducciones TotalOtrasDeducciones=\"61.34\" TotalImpuestosRetenidos=\"180.25\">"));
        clsComprobante._AgregaSelloDigitalNomina12("Nominas12/Recibo.xml", "U0VMTE8=", "Q0VSVA==");
        sellado("Nominas12/ReciboSellado.xml", "Certificado");
    }

    @Test
    public void reciboAsimilado12() throws Exception {
        // Adds nómina 2, a NOM_NOMINA_SAT row with ID 3 whose 601 the test expects back as Folio,
        // and one 1800 perception. The writer is then called with 3.
        ejecuta("INSERT INTO NOM_NOMINA VALUES (2, 'ASIMILADOS SEMANA 18', 1, 1, 1, '2026-05-04');"
                + "INSERT INTO NOM_NOMINA_SAT VALUES (3, 2, 2, 601);"
                + "INSERT INTO NOM_PRENOMINA_PERCEPCION VALUES (3, 2, 2, 1, 1800, 0)");
        clsComprobante._creaXMLAsimilado12(DBconexion, 3);
        String _Recibo = lee("Nominas12/Recibo.xml");
        assertTrue(_Recibo.contains(" Folio=\"601\"") && _Recibo.contains("<nomina12:Receptor Curp=\"LOMA850505MJCPRR01\" TipoContrato=\"01\" TipoRegimen=\"09\" NumEmpleado=\"2\""));
        // An asimilado receipt is expected to leave out every social-security,
        // employer-registration, salary-base and deduction field, and to use TipoRegimen 09
        // instead of 02.
        assertFalse(_Recibo.contains("NumSeguridadSocial") || _Recibo.contains("RegistroPatronal") || _Recibo.contains("SalarioBaseCotApor") || _Recibo.contains("nomina12:Deducciones"));
        // This writes the same Nominas12/ReciboSellado.xml path as reciboNomina12, so each test
        // reads its file right after writing it.
        clsComprobante._AgregaSelloDigitalAsimilado12("Nominas12/Recibo.xml", "U0VMTE8=", "Q0VSVA==");
        sellado("Nominas12/ReciboSellado.xml", "Certificado");
    }

    @Test
    public void retencionIntereses() throws Exception {
        documento(720, 1, 1);
        clsComprobante._creaXMLRetencion10(DBconexion, 720);
        String _Recibo = lee("Retencion/Recibo.xml");
        assertTrue(_Recibo.contains(" FolioInt=\"1720\"") && _Recibo.contains(" CveRetenc=\"16\""));
        // MesIni and MesFin both come from the document's single date, so they are equal.
        assertTrue(_Recibo.contains("<retenciones:Periodo MesIni=\"5\" MesFin=\"5\" Ejerc=\"2026\"/>"));
        // The retained total is the document's 20.00 ISR, and it is expected as a definitive
        // payment.
        assertTrue(_Recibo.contains("montoTotRet=\"20.00\"><retenciones:ImpRetenidos Impuesto=\"ISR\" montoRet=\"20.00\" TipoPagoRet=\"Pago definitivo\"/>"));
        // Nominal and real interest are both expected to equal the subtotal, 250.50.
        assertTrue(_Recibo.contains("MontIntNominal=\"250.50\" MontIntReal=\"250.50\""));
        clsComprobante._AgregaSelloDigitalRetencion10("Retencion/Recibo.xml", "U0VMTE8=", "Q0VSVA==");
        sellado("Retencion/ReciboSellado.xml", "Cert");
    }

    @Test
    public void recepcionDePago() throws Exception {
        documento(730, 1, 1);
        clsComprobante._creaXMLRecepcionPago10(DBconexion, 730);
        String _Pago = lee("Recepcion/Pago.xml");
        // A payment receipt carries SubTotal and Total of 0 with currency XXX; the amount paid
        // sits in pago10:Pago instead.
        assertTrue(_Pago.contains(" Folio=\"1730\"") && _Pago.contains(" SubTotal=\"0\" Moneda=\"XXX\" Total=\"0\" TipoDeComprobante=\"P\""));
        // Monto is the document total, 270.58, and FechaPago is the document's date and time.
        assertTrue(_Pago.contains("<pago10:Pago FechaPago=\"2026-05-04T10:30:15\" FormaDePagoP=\"03\" MonedaP=\"MXN\" Monto=\"270.58\"/>"));
        clsComprobante._AgregaSelloDigitalRecepcionPago10("Recepcion/Pago.xml", "U0VMTE8=", "Q0VSVA==");
        sellado("Recepcion/PagoSellado.xml", "Certificado");
    }
}
