/*
 * Builds a 3.2 invoice for sample document 500, runs the addenda builder on it and checks the
 * exact addenda text that each kind of CONTENIDO produces: literal text, f{v}= document variables,
 * :CONTADOR counters, :TOTAL, :IMPORTECONLETRA, embedded SELECTs with __ID_…__ placeholders and
 * per-line RECURSIVO elements. A second test calls the database amount-in-words function directly.
 */
package xook.sia.cfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class clsAddendaTest extends PruebaBase {

    @Test
    public void addendaConCadaFormaDeContenido() throws Exception {
        documento(500, 1, 1);
        // Only variable 1 (ORDEN) gets a value. Referencia, which is not OBLIGATORIO, is therefore
        // expected to vanish, while Contrato, which is, stays as an empty element. The Folio
        // SELECT returns 1500, the folio documento derives from ID 500 (500 + 1000).
        ejecuta("INSERT INTO DOC_VENTA_VARIABLE VALUES (1, 'ORDEN'), (2, 'REFERENCIA'), (3, 'CONTRATO');"
                + "INSERT INTO DOC_VENTA_ENCABEZADO_VAR VALUES (1, 500, 1, 'OC-555');"
                + "INSERT INTO CLIENTE_ADDENDA VALUES (1, 'PRUEBA', '');"
                + "INSERT INTO CLIENTE_ADDENDA_ELEMENTO (ID, ID_CLIENTE_ADDENDA, ID_PADRE, ORDEN, DESCRIPCION, IDENTIFICADOR, CONTENIDO, RECURSIVO, OBLIGATORIO) VALUES"
                + " (1, 1, 0, 1, 'Pedido', 'pm', '', FALSE, FALSE),"
                + " (2, 1, 1, 1, 'Proveedor', 'pm', 'PROV-77', FALSE, FALSE),"
                + " (3, 1, 1, 2, 'OrdenCompra', 'pm', 'f{v}=ORDEN', FALSE, FALSE),"
                + " (4, 1, 1, 3, 'Referencia', 'pm', 'f{v}=REFERENCIA', FALSE, FALSE),"
                + " (5, 1, 1, 4, 'Contrato', 'pm', 'f{v}=CONTRATO', FALSE, TRUE),"
                + " (6, 1, 1, 5, 'Consecutivo', 'pm', ':CONTADOR', FALSE, FALSE),"
                + " (7, 1, 1, 6, 'Rfc', 'pm', ':SELECT RFC FROM CLIENTE WHERE ID = (SELECT ID_CLIENTE FROM DOC_VENTA_ENCABEZADO WHERE ID = __ID_DOC_VENTA_ENCABEZADO__)', FALSE, FALSE),"
                + " (8, 1, 1, 7, 'Partida', 'pm', '', TRUE, FALSE),"
                + " (9, 1, 8, 1, 'Linea', 'pm', ':CONTADOR,D5', FALSE, FALSE),"
                + " (10, 1, 8, 2, 'Importe', 'pm', ':SELECT IMPORTE FROM DOC_VENTA_DETALLE WHERE ID = __ID_DOC_VENTA_DETALLE__', FALSE, FALSE);"
                + "INSERT INTO CLIENTE_ADDENDA_ATRIBUTO (ID, ID_CLIENTE_ADDENDA_ELEMENTO, ORDEN, DESCRIPCION, CONTENIDO) VALUES"
                + " (1, 1, 1, 'xmlns:pm', 'http://prueba/pm'), (2, 1, 2, 'Total', ':TOTAL'), (3, 1, 3, 'Letra', ':IMPORTECONLETRA'),"
                + " (4, 1, 4, 'Folio', 'f{x}=SELECT FOLIO FROM DOC_VENTA_ENCABEZADO WHERE ID = __ID_DOC_VENTA_ENCABEZADO__'),"
                + " (5, 8, 1, 'Codigo', ':INV_PRODUCTO_CODIGO.CODIGO')");
        clsComprobanteCFDi_3_2._creaXML(DBconexion, 500, "addenda.xml", 0, 0);
        // The second call checks that running the builder again does not add a second addenda.
        clsAddenda._AgregaAddenda(DBconexion, "addenda.xml", "1500", 500, 1);
        clsAddenda._AgregaAddenda(DBconexion, "addenda.xml", "1500", 500, 1);
        String _Archivo = lee("addenda.xml");
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts every occurrence, even when the tag ends the text.
        assertEquals(1, _Archivo.split("<cfdi:Addenda>", -1).length - 1);
        // Total is 250.50 + 40.08 IVA − 20.00 ISR = 270.58. The test expects one counter shared by
        // the whole addenda: Consecutivo takes 1, and the two Linea values continue at 2 and 3,
        // padded to five digits by D5. Importe is the raw database text, hence 200 and 50.5.
        assertTrue(_Archivo.contains("<cfdi:Addenda><pm:Pedido xmlns:pm=\"http://prueba/pm\" Folio=\"1500\" Letra=\"DOSCIENTOS SETENTA PESOS 58/100 M.N.\" Total=\"270.58\">"
                + "<pm:Proveedor>PROV-77</pm:Proveedor><pm:OrdenCompra>OC-555</pm:OrdenCompra><pm:Contrato/><pm:Consecutivo>1</pm:Consecutivo><pm:Rfc>XAXX010101000</pm:Rfc>"
                + "<pm:Partida Codigo=\"7501000000011\"><pm:Linea>00002</pm:Linea><pm:Importe>200</pm:Importe></pm:Partida>"
                + "<pm:Partida Codigo=\"7501000000028\"><pm:Linea>00003</pm:Linea><pm:Importe>50.5</pm:Importe></pm:Partida></pm:Pedido></cfdi:Addenda>"));
    }

    @Test
    public void importeConLetra() throws Exception {
        // strSP prefixes SELECT, so each line runs the function on its own. The second argument is
        // the same 1 that documento stores as ID_FIN_MONEDA.
        assertEquals("MIL DOSCIENTOS CINCUENTA PESOS 50/100 M.N.", DBconexion.strSP("cantidadconletra_moneda(1250.50, 1)"));
        // The cases below cover zero pesos, a round hundred written CIEN, VEINTIUN before PESOS,
        // UN MILLON DE, the largest nine-digit amount and a thousand written MIL without UN.
        assertEquals("CERO PESOS 05/100 M.N.", DBconexion.strSP("cantidadconletra_moneda(0.05, 1)"));
        assertEquals("CIEN PESOS 00/100 M.N.", DBconexion.strSP("cantidadconletra_moneda(100, 1)"));
        assertEquals("CIENTO QUINCE MIL VEINTIUN PESOS 00/100 M.N.", DBconexion.strSP("cantidadconletra_moneda(115021, 1)"));
        assertEquals("UN MILLON DE PESOS 00/100 M.N.", DBconexion.strSP("cantidadconletra_moneda(1000000, 1)"));
        assertEquals("NOVECIENTOS NOVENTA Y NUEVE MILLONES NOVECIENTOS NOVENTA Y NUEVE MIL NOVECIENTOS NOVENTA Y NUEVE PESOS 99/100 M.N.",
                DBconexion.strSP("cantidadconletra_moneda(999999999.99, 1)"));
        assertEquals("DOS MILLONES MIL TREINTA PESOS 00/100 M.N.", DBconexion.strSP("cantidadconletra_moneda(2001030, 1)"));
    }
}
