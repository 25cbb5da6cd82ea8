/*
 * Generates a version 3.0 invoice for document 300, checks its full original chain and then the
 * sealed copy, which is written under Facturas with the folio in its name.
 */
package xook.sia.cfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class clsComprobanteCFDi_3Test extends PruebaBase {

    @Test
    public void facturaCadenaYSello() throws Exception {
        documento(300, 1, 2);
        clsComprobanteCFDi_3._creaXML(DBconexion, 300, "cfdi3.xml");
        // Address 2 has no interior number, so the attribute is expected to be absent and the
        // chain has no empty field for it.
        assertFalse(lee("cfdi3.xml").contains("noInterior"));
        String _Cadena = clsComprobanteCFDi_3._creaCadenaOriginal("cfdi3.xml");
        // IVA is 32.00 + 8.08 = 40.08 at rate 16.00, and ISR is 10.00% of 200.00 = 20.00, so the
        // total is 250.50 + 40.08 − 20.00 = 270.58.
        assertEquals("||3.0|A|1300|2026-05-04T10:30:15|ingreso|EFECTIVO|CONTADO|250.50|270.58|"
                + "EKU9003173C9|ESCUELA KEMPER URGATE|AV. JUAREZ|100|CENTRO|GUADALAJARA|GUADALAJARA|JALISCO|MEXICO|44100|"
                + "XAXX010101000|JUAN PEREZ|Cañada|8|CENTRO|GUADALAJARA|JALISCO|MEXICO|45010|"
                + "2.00|TORNILLO|100.00|200.00|1.00|TUERCA|50.50|50.50|"
                + "ISR RETENIDO|10.00|20.00|IVA 16%|16.00|40.08|40.08||", _Cadena);
        clsComprobanteCFDi_3._AgregaSelloDigital("cfdi3.xml", "U0VMTE8=", "1300", "Q0VSVA==");
        // (?s) lets . cross line breaks, and the pattern also requires sello to come before
        // certificado.
        assertTrue(lee("Facturas/FacturaSelladaCFDi1300.xml").matches("(?s).*sello=\"U0VMTE8=\".*certificado=\"Q0VSVA==\".*"));
    }
}
