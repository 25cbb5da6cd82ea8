package xook.sia.cfd;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/**
 * Reads a stamped CFDI and builds the original chain of its stamp, the TimbreFiscalDigital inside
 * cfdi:Complemento.
 */
public class clsGenerador {

    public Document _GetXML(File _Archivo) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        // no resolver entidades externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder.build(_Archivo);
    }

    /**
     * "||", then each field of the stamp followed by "|", then one closing "|". Leyenda is added
     * only when present. A document without TimbreFiscalDigital gives "".
     */
    public String _GeneraCadenaOriginalComplemeto(Document _Documento) {
        Element raiz = _Documento.getRootElement();
        Element _Complemento = raiz.getChild("Complemento", raiz.getNamespace());
        Element _Timbre = _Complemento == null ? null : _Complemento.getChild("TimbreFiscalDigital", Namespace.getNamespace("http://www.sat.gob.mx/TimbreFiscalDigital"));
        if (_Timbre == null) {
            return "";
        }
        String _CadenaOriginal = "||";
        _CadenaOriginal += _Timbre.getAttribute("Version").getValue() + "|";
        _CadenaOriginal += _Timbre.getAttribute("UUID").getValue() + "|";
        _CadenaOriginal += _Timbre.getAttribute("FechaTimbrado").getValue() + "|";
        _CadenaOriginal += _Timbre.getAttribute("RfcProvCertif").getValue() + "|";
        _CadenaOriginal += _Timbre.getAttribute("Leyenda") != null ? _Timbre.getAttribute("Leyenda").getValue() + "|" : "";
        _CadenaOriginal += _Timbre.getAttribute("SelloCFD").getValue() + "|";
        _CadenaOriginal += _Timbre.getAttribute("NoCertificadoSAT").getValue() + "|";
        return _CadenaOriginal + "|";
    }
}
