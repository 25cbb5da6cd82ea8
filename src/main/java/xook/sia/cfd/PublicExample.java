/*
 * Loads the XML file named by the first argument, or a fixed path when none is given, passes it
 * through clsGenerador and prints the returned string.
 */
package xook.sia.cfd;

import java.io.File;

public class PublicExample {	
    public static void main(String[] args) throws Exception {
	clsGenerador _Generador=new clsGenerador();
	String _CadenaOriginalComplemento=_Generador._GeneraCadenaOriginalComplemeto(_Generador._GetXML(new File(args.length > 0 ? args[0] : "Z:\\ArcariusERP9\\ArcariusERP\\Facturas33\\XAXX010101000AC2827.xml")));
	System.out.println("Mensaje: "+_CadenaOriginalComplemento);
    }	
}
