/*
 * Exercises the strSP, intSP and doubleSP helpers of DBconexion against data prepared by
 * PruebaBase. Each helper returns the first column of the first row.
 */
package xook.sia.cfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class conexionTest extends PruebaBase {

    @Test
    public void leeElPrimerValorDeUnaConsultaODeUnaLlamada() throws Exception {
        // The leading space before SELECT still counts as a full query.
        assertEquals("JUAN", DBconexion.strSP(" SELECT NOMBRE FROM CLIENTE WHERE ID = 1"));
        assertEquals(16, DBconexion.intSP("SELECT TASA FROM DOC_IMPUESTO WHERE ID = 1"));
        assertEquals(0.16, DBconexion.doubleSP("SELECT TASA_SAT FROM DOC_IMPUESTO WHERE ID = 1"), 0);
        // Text without SELECT, such as a function call or arithmetic on a stored routine, is
        // evaluated as an expression.
        assertEquals("007", DBconexion.strSP("lpad('7', 3, '0')"));
        assertEquals(20, DBconexion.intSP("_SP_NOM_RECIBO_TOTAL_PERCEPCION(0, 0) + 20"));
    }

    @Test
    public void sinRenglonDaVacioOCeroYUnNuloDaNull() throws Exception {
        // A query with no row gives "" or 0. A SQL NULL in a row that exists comes back from strSP
        // as null.
        assertEquals("", DBconexion.strSP("SELECT NOMBRE FROM CLIENTE WHERE ID = -1"));
        assertEquals(0, DBconexion.intSP("SELECT ID FROM CLIENTE WHERE ID = -1"));
        assertEquals(0, DBconexion.doubleSP("SELECT TASA FROM DOC_IMPUESTO WHERE ID = -1"), 0);
        assertNull(DBconexion.strSP("SELECT MATERNO FROM CLIENTE WHERE ID = 1"));
    }
}
