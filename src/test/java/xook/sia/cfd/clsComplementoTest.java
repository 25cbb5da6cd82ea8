package xook.sia.cfd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class clsComplementoTest extends PruebaBase {

    @Test
    public void agregaLosElementosYQuitaElDetallista() throws Exception {
        documento(600, 1, 1);
        ejecuta("INSERT INTO CLIENTE_ADDENDA VALUES (2, 'LEYENDAS', '');"
                + "INSERT INTO CLIENTE_ADDENDA_ELEMENTO (ID, ID_CLIENTE_ADDENDA, ID_PADRE, ORDEN, DESCRIPCION, IDENTIFICADOR, CONTENIDO) VALUES"
                + " (20, 2, 0, 1, 'LeyendasFiscales', 'leyendasFisc', ''), (21, 2, 20, 1, 'Leyenda', 'leyendasFisc', 'Pago en parcialidades');"
                + "INSERT INTO CLIENTE_ADDENDA_ATRIBUTO (ID, ID_CLIENTE_ADDENDA_ELEMENTO, DESCRIPCION, CONTENIDO) VALUES"
                + " (20, 20, 'xmlns:leyendasFisc', 'http://www.sat.gob.mx/leyendasFiscales'), (21, 20, 'version', '1.0')");
        clsComprobanteCFDi_3_2._creaXML(DBconexion, 600, "complemento.xml", 0, 0);
        Files.write(Paths.get("complemento.xml"), lee("complemento.xml").replace("<cfdi:Complemento></cfdi:Complemento>",
                "<cfdi:Complemento><detallista:detallista documentStatus=\"ORIGINAL\"/></cfdi:Complemento>").getBytes(StandardCharsets.UTF_8));
        clsComplemento.Agrega(DBconexion, "complemento.xml", "1600", 600, 2);
        String _Archivo = lee("complemento.xml");
        assertFalse(_Archivo.contains("detallista:detallista"));
        assertTrue(_Archivo.contains("<cfdi:Complemento><leyendasFisc:LeyendasFiscales xmlns:leyendasFisc=\"http://www.sat.gob.mx/leyendasFiscales\" version=\"1.0\">"
                + "<leyendasFisc:Leyenda>Pago en parcialidades</leyendasFisc:Leyenda></leyendasFisc:LeyendasFiscales></cfdi:Complemento>"));
    }
}
