/*
 * Checks the pipe-delimited string that clsGenerador builds from an invoice's digital stamp. Each
 * test reloads the sample stamped XML through _GetXML, may edit the parsed tree, and then compares
 * the output of _GeneraCadenaOriginalComplemeto with a literal.
 */
package xook.sia.cfd;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.Test;

public class clsGeneradorTest {

    private final clsGenerador _Generador = new clsGenerador();

    /**
     * Parses a new copy on each call, so a tree edited by one test never reaches another.
     */
    private Document muestra() throws Exception {
        return _Generador._GetXML(new File(getClass().getResource("/FacturaTimbrada.xml").toURI()));
    }

    @Test
    public void cadenaOriginalDelTimbre() throws Exception {
        assertEquals("||1.1|6F2B1C3A-0D4E-4A5B-9C8D-7E6F5A4B3C2D|2026-05-04T10:31:02|SPR190613I52|c2VsbG9DRkQ=|30001000000400002495||",
                _Generador._GeneraCadenaOriginalComplemeto(muestra()));
    }

    @Test
    public void laLeyendaVaAntesDelSello() throws Exception {
        Document _Documento = muestra();
        Element raiz = _Documento.getRootElement();
        // Leyenda is set on TimbreFiscalDigital in that element's own namespace, not the root's.
        // The expected string then gains this one field between the RFC and the sello value.
        raiz.getChild("Complemento", raiz.getNamespace()).getChild("TimbreFiscalDigital", Namespace.getNamespace("http://www.sat.gob.mx/TimbreFiscalDigital")).setAttribute("Leyenda", "Sin leyenda");
        assertEquals("||1.1|6F2B1C3A-0D4E-4A5B-9C8D-7E6F5A4B3C2D|2026-05-04T10:31:02|SPR190613I52|Sin leyenda|c2VsbG9DRkQ=|30001000000400002495||",
                _Generador._GeneraCadenaOriginalComplemeto(_Documento));
    }

    @Test
    public void sinTimbreLaCadenaEsVacia() throws Exception {
        Document _Documento = muestra();
        // With every Complemento removed there is no stamp to read, and the method returns an
        // empty string rather than failing.
        _Documento.getRootElement().removeChildren("Complemento", _Documento.getRootElement().getNamespace());
        assertEquals("", _Generador._GeneraCadenaOriginalComplemeto(_Documento));
    }
}
