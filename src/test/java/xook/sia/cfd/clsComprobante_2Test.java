/*
 * Generates a CFD 2.0 invoice from document 100 with address 3 and checks its original chain and
 * the folio-named sealed copy. It also checks that an unknown document writes no file.
 */
package xook.sia.cfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class clsComprobante_2Test extends PruebaBase {

    @Test
    public void facturaCadenaYSello() throws Exception {
        documento(100, 1, 3);
        clsComprobante_2._creaXML(null, null, DBconexion, 100, "cfd2.xml");
        assertTrue(lee("cfd2.xml").contains("<Comprobante serie=\"A\" version=\"2.0\" folio=\"1100\" fecha=\"2026-05-04T10:30:15\""));
        String _Cadena = clsComprobante_2._creaCadenaOriginal("cfd2.xml");
        // Address 3's street contains a non-ASCII letter, and the chain is expected to carry it as
        // the plain character.
        assertEquals("||2.0|A|1100|2026-05-04T10:30:15|12345|2010|ingreso|UNA SOLA EXHIBICION|250.50|0.00|270.58|"
                + "EKU9003173C9|ESCUELA KEMPER URGATE|AV. JUAREZ|100|CENTRO|GUADALAJARA|GUADALAJARA|JALISCO|MEXICO|44100|"
                + "XAXX010101000|JUAN PEREZ|Peña|5|B|ARCOS|GUADALAJARA|JALISCO|MEXICO|45000|"
                + "2.00|TORNILLO|100.00|200.00|1.00|TUERCA|50.50|50.50|"
                + "ISR RETENIDO|10.00|20.00|IVA 16%|16.00|40.08|40.08||", _Cadena);
        // The third argument, 1100, names the output file Facturas/FacturaSellada1100.xml.
        clsComprobante_2._AgregaSelloDigital("cfd2.xml", "U0VMTE8=", "1100");
        assertTrue(lee("Facturas/FacturaSellada1100.xml").contains("sello=\"U0VMTE8=\""));
    }

    @Test
    public void unDocumentoQueNoExisteNoEscribeArchivo() throws Exception {
        // 99999 matches no document row, so the test expects cfd2_no.xml not to be created.
        clsComprobante_2._creaXML(null, null, DBconexion, 99999, "cfd2_no.xml");
        assertFalse(new File("cfd2_no.xml").exists());
    }
}
