/*
 * Turns sales documents and payroll records read through a conexion into CFDI 3.2 XML, derives the
 * pipe-delimited original string from such a file, writes a sealed copy, and decrypts a PKCS#8
 * key. _creaXML writes an invoice or a payroll receipt to a named file, _creaXMLWeb builds the
 * invoice form in memory, and _creaXML_Nomina12 copies a whole document produced by a stored
 * procedure. _creaXML and _creaXMLWeb leave sello and certificado empty, and the
 * _AgregaSelloDigital methods parse a file back, fill both and write the result under a fixed
 * folder. _creaCadenaOriginal reads neither attribute, so its string is the same before and after
 * sealing.
 */
package xook.sia.cfd;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.ssl.PKCS8Key;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jsoup.Jsoup;
import org.xml.sax.SAXException;

import xook.sia.basedatos.conexion;

/**
 * All members are static methods and the class has no fields, so nothing carries over between
 * calls except the database behind the conexion and the files on disk, whose relative paths
 * resolve against the working directory.
 */
public class  clsComprobanteCFDi_3_2 {

	/**
	 * Writes the text returned by the stp_cfdi_nomina_xml stored procedure for one NOM_NOMINA_SAT
	 * id, unchanged, as the whole receipt file. No declaration or element is added here, so the
	 * procedure's output must already be the complete document.
	 */
	public static void _creaXML_Nomina12(conexion DBconexion , int _id_nom_nomina_sat) throws IOException, SQLException, GeneralSecurityException, TransformerConfigurationException {

		DecimalFormat df = new DecimalFormat("#.00");
		OutputStreamWriter _ArchivoFinal = new OutputStreamWriter(new FileOutputStream(new File("Nominas12/ReciboCFDi.xml")),"UTF8");
		// Closing the BufferedWriter at the end of the try block also closes the
		// OutputStreamWriter and file stream beneath it, including when write throws.
		try (BufferedWriter _Buffer = new BufferedWriter(_ArchivoFinal)) {
			// strSP receives the procedure call without a SELECT keyword, and its result is
			// written as is.
			_Buffer.write(  DBconexion.strSP("stp_cfdi_nomina_xml(" + _id_nom_nomina_sat + ")"));
			_Buffer.flush();
		}

	}
	
	/**
	 * Writes one CFDI 3.2 document to _NombreArchivo. A positive _ID selects the sales-invoice
	 * branch and wins even when _nomina is also positive; otherwise a positive _nomina together
	 * with _empleado selects the payroll branch. With neither, or when the header query of the
	 * chosen branch returns no row, the file holds only the XML declaration. Every value comes
	 * from SQL run through DBconexion, and text is written piece by piece as it is built, so an
	 * exception midway leaves a partial file.
	 */
	public static void _creaXML(conexion DBconexion , int _ID , String _NombreArchivo ,int _nomina, int _empleado  ) throws IOException, SQLException, GeneralSecurityException, TransformerConfigurationException {
		ResultSet _rsFactura = null;
		ResultSet _rsEmpresa = null;
		ResultSet _rsReceptorCliente = null;
		ResultSet _rsReceptorEmpleado = null;
		ResultSet _rsReceptorDomicilio = null;
		ResultSet _rsRetenciones = null;
		ResultSet _rsImpuestos = null;
		ResultSet _rsImpuestoLocal = null;
		ResultSet _rsConceptos = null;

		// Used only in the payroll branch. The pattern #.00 gives exactly two decimals and no
		// leading zero below one, so 0.5 becomes .50 and 1234.567 becomes 1234.57. There is no
		// grouping separator, and the decimal symbol follows the default locale.
		DecimalFormat df = new DecimalFormat("#.00");

		// Creates the file or truncates an existing one; the charset name UTF8 matches the
		// encoding declared on the next line.
		OutputStreamWriter _ArchivoFinal = new OutputStreamWriter(new FileOutputStream(new File(_NombreArchivo)),"UTF8");
		BufferedWriter _Buffer = new BufferedWriter(_ArchivoFinal);
		// Written before any branch is chosen, so even a call that produces no document leaves
		// this declaration in the file.
		_Buffer.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );

		if (_ID>0){

		// Header row of the invoice. FECHA is formatted down to seconds and cast back, which drops
		// fractions of a second. CONDICIONES_PAGO is CONTADO when DIAS is 0 and CREDITO otherwise.
		// The LEFT JOINs keep the row when there is no client bank record, in which case CUENTA is
		// the empty string.
		_rsFactura = DBconexion.exeQuery(" SELECT " +
				" TO_CHAR(DOC_VENTA_ENCABEZADO.FECHA, 'YYYY-MM-DD HH24:MI:SS')::TIMESTAMP AS FECHA, DOC_VENTA_ENCABEZADO.FOLIO, " +
				" TRIM(DOC_TIPO.PREFIJO) AS PREFIJO, DOC_VENTA_ENCABEZADO.ID_CLIENTE, ID_CLIENTE_DOMICILIO, " +
				" COALESCE(CLIENTE_BANCO.CUENTA, '') AS CUENTA, _SP_DOC_COBRO_SAT(DOC_VENTA_ENCABEZADO.ID) AS METODO_PAGO, " +
				" CASE WHEN DOC_VENTA_ENCABEZADO.DIAS = 0 THEN 'CONTADO' ELSE 'CREDITO' END AS CONDICIONES_PAGO, " +
				" PARCIALIDAD, DOC_VENTA_ENCABEZADO.ID_DOC_TIPO " +
				" FROM DOC_VENTA_ENCABEZADO " +
				" INNER JOIN DOC_TIPO ON DOC_TIPO.ID = DOC_VENTA_ENCABEZADO.ID_DOC_TIPO " +
				" LEFT JOIN CLIENTE_BANCO ON CLIENTE_BANCO.ID = DOC_VENTA_ENCABEZADO.ID_CLIENTE_BANCO " +
				" LEFT JOIN DOC_COBRO ON DOC_COBRO.ID = DOC_VENTA_ENCABEZADO.ID_DOC_COBRO " +
				" WHERE DOC_VENTA_ENCABEZADO.ID = " + _ID);

		// Read apart from the header query. A NULL column arrives as null and is turned into the
		// empty string so the equals check further on can decide whether motivoDescuento is
		// written.
		String _MotivoDescuento = DBconexion.strSP("SELECT MOTIVODESCUENTO FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID);
		if (_MotivoDescuento==null){
			_MotivoDescuento = "";
		}
		// Only the first header row is used; no row means no Comprobante element at all.
		if (_rsFactura.next()){
			// Root element with all header attributes. serie appears only when the document type
			// has a non-empty PREFIJO. fecha swaps the space for T, so YYYY-MM-DD HH:MM:SS becomes
			// YYYY-MM-DDTHH:MM:SS. sello and certificado start empty for the sealing step.
			// PARCIALIDAD 0 gives the single-payment text and 2 gives Parcialidad 2. descuento
			// adds the anticipo subtotal to the discount truncated to two places, so a discount of
			// 10.239 and an anticipo of 5 give 15.23. metodoDePago falls back to 99 and NumCtaPago
			// to NO IDENTIFICADO when empty.
			_Buffer.write( "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/3\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:detallista=\"http://www.sat.gob.mx/detallista\"  xsi:schemaLocation=\"http://www.sat.gob.mx/cfd/3 http://www.sat.gob.mx/sitio_internet/cfd/3/cfdv32.xsd http://www.sat.gob.mx/detallista http://www.sat.gob.mx/sitio_internet/cfd/detallista/detallista.xsd\" version=\"3.2\""+ ( DBconexion.strSP("SELECT PREFIJO FROM DOC_TIPO WHERE ID = (SELECT ID_DOC_TIPO FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID + ")").equals("") ? "" : " serie=\""+ DBconexion.strSP("SELECT PREFIJO FROM DOC_TIPO WHERE ID = (SELECT ID_DOC_TIPO FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID + ")")+"\"") +  " folio=\"" +  _rsFactura.getString("FOLIO") + "\"" +  " fecha=\"" +  _rsFactura.getString("FECHA").replaceAll(" ","T") + "\" sello=\"\"" + (_rsFactura.getString("PARCIALIDAD").equals("0") ? " formaDePago=\"Pago en una sola exhibicion\"" : " formaDePago=\"Parcialidad " + _rsFactura.getString("PARCIALIDAD") + "\"") + " noCertificado=\"" + DBconexion.strSP("SELECT NUMERO_CERTIFICADO FROM DOC_TIPO WHERE ID = (SELECT ID_DOC_TIPO FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID + ")") + "\"" + " certificado=\"\""+ (  _rsFactura.getString("CONDICIONES_PAGO").equals("") ? " condicionesDePago=\"CONTADO\"" : " condicionesDePago=\"" + _rsFactura.getString("CONDICIONES_PAGO") + "\"") + " subTotal=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_ENCABEZADO_SELECT(" + _ID + ")::NUMERIC, 2)") + "\" descuento=\"" +  DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_ENCABEZADO_SELECT_DESCUENTO(" + _ID + ")::NUMERIC, 2) + sp_doc_venta_encabezado_select_subtotal_anticipo(" + _ID +")") + "\""  +(_MotivoDescuento.equals("") ? "" :  " motivoDescuento=\""+_MotivoDescuento+"\"") + " TipoCambio=\"" + DBconexion.strSP("SELECT TRUNC(TC_GENERAL::NUMERIC, 2) FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID) + "\"" +  " Moneda=\"" +DBconexion.strSP("SELECT SIMBOLO2 FROM FIN_MONEDA WHERE ID = (SELECT ID_FIN_MONEDA FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID + ")") + "\"" + " total=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_ENCABEZADO_TOTAL_SELECT(" + _ID + ")::NUMERIC, 2)") + "\"" + " tipoDeComprobante=\"" + DBconexion.strSP("SELECT DESCRIPCION FROM DOC_TIPO_COMPROBANTE_SAT WHERE ID = (SELECT ID_DOC_TIPO_COMPROBANTE_SAT FROM DOC_TIPO WHERE ID = (SELECT ID_DOC_TIPO FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID + "))") + "\"" + (_rsFactura.getString("METODO_PAGO").equals("") ? " metodoDePago=\"99\"" : " metodoDePago=\"" + _rsFactura.getString("METODO_PAGO") + "\"") + " LugarExpedicion=\"" + DBconexion.strSP("SELECT ESTADO FROM CONF_EMPRESA  WHERE ID = (SELECT ID_CONF_EMPRESA FROM DOC_TIPO WHERE ID = "+_rsFactura.getInt("ID_DOC_TIPO")+")") + "\"" + (_rsFactura.getString("CUENTA").equals("")? " NumCtaPago=\"NO IDENTIFICADO\"" : " NumCtaPago=\"" + _rsFactura.getString("CUENTA") + "\"") + " >");

			// The issuing company is the CONF_EMPRESA row tied to the invoice's document type, the
			// same row that supplied LugarExpedicion above; if it is not found the whole Emisor
			// element is left out.
			_rsEmpresa = DBconexion.exeQuery("SELECT * FROM CONF_EMPRESA WHERE ID = (SELECT ID_CONF_EMPRESA FROM DOC_TIPO WHERE ID = "+_rsFactura.getInt("ID_DOC_TIPO")+")");

			if (_rsEmpresa.next()){
				// The & replacement must run first; otherwise the &lt; or &quot; produced by the
				// later steps would become &amp;lt; or &amp;quot;. The rfc value only has &
				// replaced.
				_Buffer.write( "<cfdi:Emisor rfc=\"" + _rsEmpresa.getString("RFC").replaceAll("&", "&amp;") + "\" nombre=\"" + _rsEmpresa.getString("NOMBRE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\">");

				// NUM_INT is spliced in a way that moves quotes. When it is present, its piece
				// closes noExterior and opens noInterior, and the following colonia piece supplies
				// the closing quote. With NUM_EXT 12 and NUM_INT B this yields noExterior="12"
				// noInterior="B"; with NUM_INT empty it yields noExterior="12" alone.
				_Buffer.write( "<cfdi:DomicilioFiscal calle=\"" + _rsEmpresa.getString("CALLE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" noExterior=\"" + _rsEmpresa.getString("NUM_EXT").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + (_rsEmpresa.getString("NUM_INT").equals("") ? "" : "\" noInterior=\"" + _rsEmpresa.getString("NUM_INT")) + "\" colonia=\"" + _rsEmpresa.getString("COLONIA").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" localidad=\"" + _rsEmpresa.getString("LOCALIDAD").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" municipio=\"" + _rsEmpresa.getString("MUNICIPIO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" estado=\"" + _rsEmpresa.getString("ESTADO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" pais=\"" + _rsEmpresa.getString("PAIS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" codigoPostal=\"" + _rsEmpresa.getString("CODIGO") + "\"/>");
				// ExpedidoEn repeats DomicilioFiscal from the same company row, so both carry
				// identical address values.
				_Buffer.write( "<cfdi:ExpedidoEn calle=\"" + _rsEmpresa.getString("CALLE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" noExterior=\"" + _rsEmpresa.getString("NUM_EXT").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + (_rsEmpresa.getString("NUM_INT").equals("") ? "" : "\" noInterior=\"" + _rsEmpresa.getString("NUM_INT")) + "\" colonia=\"" + _rsEmpresa.getString("COLONIA").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" localidad=\"" + _rsEmpresa.getString("LOCALIDAD").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" municipio=\"" + _rsEmpresa.getString("MUNICIPIO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" estado=\"" + _rsEmpresa.getString("ESTADO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" pais=\"" + _rsEmpresa.getString("PAIS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" codigoPostal=\"" + _rsEmpresa.getString("CODIGO") + "\"/>");

				// RegimenFiscal is written with an explicit closing tag rather than self-closing;
				// both forms parse to the same element.
				_Buffer.write( "<cfdi:RegimenFiscal Regimen=\"" + _rsEmpresa.getString("REGIMEN") + "\"></cfdi:RegimenFiscal>" );
				_Buffer.write( "</cfdi:Emisor>" );

			}

			// NOMBRES joins NOMBRE, PATERNO and MATERNO with single spaces, turning each NULL
			// surname into an empty string. TRIM only removes outer spaces, so a missing PATERNO
			// with a present MATERNO leaves two spaces in the middle: X, NULL, Z gives "X  Z". If
			// no client row is found the Receptor element is left out.
			_rsReceptorCliente = DBconexion.exeQuery("SELECT TRIM(NOMBRE || ' ' || CASE WHEN PATERNO IS NULL THEN '' ELSE PATERNO END || ' ' || CASE WHEN MATERNO IS NULL THEN '' ELSE MATERNO END) AS NOMBRES, * FROM CLIENTE WHERE ID = " + _rsFactura.getInt("ID_CLIENTE")+"");

			if (_rsReceptorCliente.next()){
				// The rfc value only has & replaced, while the name goes through the full
				// five-step escaping with & first.
				_Buffer.write("<cfdi:Receptor rfc=\""+_rsReceptorCliente.getString("RFC").replaceAll("&", "&amp;")+"\" nombre=\""+_rsReceptorCliente.getString("NOMBRES").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") +"\" >");

				// The address is the one picked on the invoice header, not any address of the
				// client. The INNER JOINs through MUNICIPIO, ESTADO and PAIS mean an address whose
				// municipality chain is incomplete returns no row, and the Receptor is then
				// written without a Domicilio. NUM_INT is coalesced to the empty string so the
				// equals test below can decide whether noInterior appears.
				_rsReceptorDomicilio = DBconexion.exeQuery(" SELECT " +
						" CLIENTE_DOMICILIO.ID, " +
						" ID_CLIENTE, " +
						" TRIM(CALLE) AS CALLE, " +
						" TRIM(COLONIA) AS COLONIA, " +
						" TRIM(LOCALIDAD) AS LOCALIDAD, " +
						" TRIM(NUM_EXT) AS NUM_EXT, " +
						" COALESCE(TRIM(NUM_INT), '') AS NUM_INT, " +
						" CLIENTE_DOMICILIO.ID_MUNICIPIO, " +
						" MUNICIPIO.ID_ESTADO, " +
						" TRIM(CP) AS CP, " +
						" TRIM(NOMBRE) AS NOMBRE, " +
						" ID_RH_EMPLEADO, " +
						" TRIM(PAIS.DESCRIPCION) AS PAIS, " +
						" TRIM(MUNICIPIO.DESCRIPCION) AS MUNICIPIOS,  " +
						" TRIM(ESTADO.DESCRIPCION) AS ESTADOS " +
						" FROM CLIENTE_DOMICILIO " +
						" INNER JOIN MUNICIPIO ON MUNICIPIO.ID = CLIENTE_DOMICILIO.ID_MUNICIPIO " +
						" INNER JOIN ESTADO ON ESTADO.ID = MUNICIPIO.ID_ESTADO " +
						" INNER JOIN PAIS ON PAIS.ID = ESTADO.ID_PAIS " +
						" WHERE CLIENTE_DOMICILIO.ID = "  + _rsFactura.getInt("ID_CLIENTE_DOMICILIO"));

				if (_rsReceptorDomicilio.next()){
					// Unlike the Emisor address, noInterior here is written as a complete
					// attribute with its own quotes.
					_Buffer.write("<cfdi:Domicilio calle=\""+_rsReceptorDomicilio.getString("CALLE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" noExterior=\""+_rsReceptorDomicilio.getString("NUM_EXT").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;")+"\"" + (_rsReceptorDomicilio.getString("NUM_INT").equals("") ? "" : " noInterior=\"" + _rsReceptorDomicilio.getString("NUM_INT") + "\"")  + " colonia=\""+_rsReceptorDomicilio.getString("COLONIA").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" localidad=\""+_rsReceptorDomicilio.getString("LOCALIDAD").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;")+"\" municipio=\""+_rsReceptorDomicilio.getString("MUNICIPIOS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;")+"\" estado=\""+_rsReceptorDomicilio.getString("ESTADOS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" pais=\""+ _rsReceptorDomicilio.getString("PAIS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" codigoPostal=\""+_rsReceptorDomicilio.getString("CP")+"\"/>");
				}
				_Buffer.write("</cfdi:Receptor>");

			}

			// Concept rows come from two queries joined by UNION ALL. Detail lines without
			// ID_DOC_VENTA_DETALLE_AGRUPA are listed one by one: PRECIO is multiplied by (100 -
			// DESCUENTO)/100 and truncated, so with DESCUENTO 0 a price of 12.345 becomes 12.34,
			// while IMPORTE is rounded, so 12.345 becomes 12.35. Lines in a group collapse into
			// one row per group with CANTIDAD 1, unit NO APLICA, and PRECIO and IMPORTE summed
			// from values truncated line by line. The final order by id sorts the whole union, and
			// group rows carry ID 0.
			_rsConceptos = DBconexion.exeQuery(" SELECT " +
					" ID_DOC_VENTA_ENCABEZADO, " +
					" ID_INV_PRODUCTO, " +
					" TRUNC(DOC_VENTA_DETALLE.CANTIDAD::NUMERIC, 2) AS CANTIDAD, " +
					" DESCUENTO, " +
					" TRUNC(PRECIO::NUMERIC * ((100 - DESCUENTO)/100 ), 2) AS PRECIO, " +
					" DOC_VENTA_DETALLE.ID, " +

					" ROUND(IMPORTE::NUMERIC, 2 ) AS IMPORTE, " +

					" TRIM(CODIGO) AS CODIGO, " +
					" stp_cliente_producto_unidad(doc_venta_detalle.id_inv_producto, (select id_cliente from doc_venta_encabezado where id = " + _ID + ")) as unidad, " +
					" TRIM(DOC_VENTA_DETALLE.OBSERVACIONES) AS OBSERVACIONES,  " +
					" TRIM(CASE WHEN DOC_VENTA_DETALLE.DESCRIPCION IS NOT NULL THEN  " +
					" DOC_VENTA_DETALLE.DESCRIPCION || ' ' || COALESCE(STP_VENTA_DETALLE_PROPIEDADES(DOC_VENTA_DETALLE.ID), '') ELSE  " +
					" INV_PRODUCTO.DESCRIPCION || ' ' || COALESCE(STP_VENTA_DETALLE_PROPIEDADES(DOC_VENTA_DETALLE.ID), '') END) AS DESCRIPCION, " +
					" ID_INV_PRODUCTO_EXTRA, " +
					" DESCUENTO_GENERAL,  " +
					" CASE WHEN PED_NUMERO IS NULL THEN '' ELSE PED_NUMERO END AS PEDI_NUMERO,  " +
					" CASE WHEN PED_FECHA IS NULL THEN '' ELSE TO_CHAR(PED_FECHA, 'yyyy-MM-dd') END AS PEDI_FECHA,  " +
					" CASE WHEN PED_ADUANA IS NULL THEN '' ELSE PED_ADUANA END AS PEDI_ADUANA  " +
					" FROM DOC_VENTA_DETALLE " +
					" INNER JOIN INV_PRODUCTO ON INV_PRODUCTO.ID = DOC_VENTA_DETALLE.ID_INV_PRODUCTO " +
					" WHERE DOC_VENTA_DETALLE.ID_DOC_VENTA_DETALLE_AGRUPA IS NULL AND ID_DOC_VENTA_ENCABEZADO = " + _ID + 

					" UNION ALL " +

					" SELECT  " +
					" DOC_VENTA_DETALLE.ID_DOC_VENTA_ENCABEZADO,  " +
					" 1 AS ID_INV_PRODUCTO,  " +
					" 1 AS CANTIDAD,  " +
					" 0 AS DESCUENTO,  " +
					" SUM(TRUNC(PRECIO::NUMERIC * ((100 - DESCUENTO)/100 ), 2 )) AS PRECIO,  " +
					" 0 AS ID,  " +
					" SUM(TRUNC(IMPORTE::NUMERIC, 2 )) AS IMPORTE,  " +
					" DOC_VENTA_DETALLE_AGRUPA.CODIGO,  " +
					" 'NO APLICA' AS UNIDAD,  " +
					" '' AS OBSERVACIONES,   " +
					" DOC_VENTA_DETALLE_AGRUPA.DESCRIPCION,  " +
					" NULL AS ID_INV_PRODUCTO_EXTRA,  " +
					" 0 AS DESCUENTO_GENERAL,   " +
					" '' AS PEDI_NUMERO,   " +
					" '' AS PEDI_FECHA,   " +
					" '' AS PEDI_ADUANA   " +
					" FROM DOC_VENTA_DETALLE " +
					" INNER JOIN INV_PRODUCTO ON INV_PRODUCTO.ID = DOC_VENTA_DETALLE.ID_INV_PRODUCTO  " +
					" INNER JOIN DOC_VENTA_DETALLE_AGRUPA ON DOC_VENTA_DETALLE_AGRUPA.ID_DOC_VENTA_ENCABEZADO = DOC_VENTA_DETALLE.ID_DOC_VENTA_ENCABEZADO AND DOC_VENTA_DETALLE_AGRUPA.ID = DOC_VENTA_DETALLE.ID_DOC_VENTA_DETALLE_AGRUPA   " +
					" WHERE  " +
					" DOC_VENTA_DETALLE.ID_DOC_VENTA_DETALLE_AGRUPA IS NOT NULL  AND DOC_VENTA_DETALLE.ID_DOC_VENTA_ENCABEZADO = " + _ID + 
					" GROUP BY  " +
					" DOC_VENTA_DETALLE_AGRUPA.CODIGO,  " +
					" DOC_VENTA_DETALLE.ID_DOC_VENTA_ENCABEZADO,  " +
					" DOC_VENTA_DETALLE_AGRUPA.ID,  " +
					" DOC_VENTA_DETALLE_AGRUPA.DESCRIPCION order by id");

			// The Conceptos wrapper is written even when the query returns no rows, giving an
			// empty element.
			_Buffer.write("<cfdi:Conceptos>");
			while (_rsConceptos.next()){

				// Jsoup strips HTML tags and decodes entities before the XML escaping below. For
				// example, "<b>Caja</b> &amp; tapa" becomes "Caja & tapa", then "Caja &amp; tapa"
				// in the attribute.
				String StrDescripcion = Jsoup.parse(_rsConceptos.getString("DESCRIPCION")).text();
				// CANTIDAD comes truncated to two places, so 3 is written as 3.00. UNIDAD, CODIGO,
				// PRECIO and IMPORTE are inserted as the database returns them; only the cleaned
				// description goes through the escaping chain.
				_Buffer.write(	"<cfdi:Concepto cantidad=\"" + _rsConceptos.getString("CANTIDAD") + "\" unidad=\"" + _rsConceptos.getString("UNIDAD") + "\" noIdentificacion=\"" + _rsConceptos.getString("CODIGO") + "\" descripcion=\"" + StrDescripcion.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;")+ "\" valorUnitario=\"" + _rsConceptos.getString("PRECIO") + "\" importe=\"" + _rsConceptos.getString("IMPORTE") + "\">");
				if (!_rsConceptos.getString("PEDI_NUMERO").equals("")){
					// Because the enclosing check already requires PEDI_NUMERO, only fecha and
					// aduana can come out empty; a petition number without a date gives fecha="".
					// PEDI_FECHA was formatted in SQL as yyyy-MM-dd.
					_Buffer.write(  "<cfdi:InformacionAduanera" +
							( _rsConceptos.getString("PEDI_NUMERO").equals("") ? " numero=\"\"" : " numero=\"" + _rsConceptos.getString("PEDI_NUMERO") + "\"") +
									( _rsConceptos.getString("PEDI_FECHA").equals("") ? " fecha=\"\"" : " fecha=\"" + _rsConceptos.getString("PEDI_FECHA") + "\"") +
											( _rsConceptos.getString("PEDI_ADUANA").equals("") ? " aduana=\"\"" : " aduana=\"" + _rsConceptos.getString("PEDI_ADUANA") + "\"") + "/>");
				}
				_Buffer.write("</cfdi:Concepto>");
			}
			_Buffer.write("</cfdi:Conceptos>");

			// totalImpuestosRetenidos is omitted when the retained total is zero or negative;
			// otherwise the same procedure is called a second time through strSP for the text
			// value. totalImpuestosTrasladados is written unconditionally, so a document without
			// transferred taxes still carries it.
			_Buffer.write( "<cfdi:Impuestos" + ( DBconexion.doubleSP("SELECT TRUNC(SP_DOC_VENTA_DETALLE_IMPUESTO_RETENCION(" + _ID + ", TRUE)::NUMERIC, 2)") <= 0 ? "" : " totalImpuestosRetenidos=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_DETALLE_IMPUESTO_RETENCION(" + _ID + ", TRUE)::NUMERIC, 2)") + "\"" ) + " totalImpuestosTrasladados=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_DETALLE_IMPUESTO_RETENCION(" + _ID + ", FALSE)::NUMERIC, 2)") + "\">");

			// Counts non-local retention tax rows across all detail lines of the invoice. The
			// Retenciones block is written only when the count is above zero, which keeps an empty
			// Retenciones element out of the document.
			if(DBconexion.intSP("SELECT COUNT(1) FROM DOC_VENTA_DETALLE_IMPUESTO INNER JOIN DOC_IMPUESTO ON DOC_IMPUESTO.ID = DOC_VENTA_DETALLE_IMPUESTO.ID_DOC_IMPUESTO WHERE DOC_IMPUESTO.RETENCION IS TRUE AND DOC_IMPUESTO.IMPUESTOLOCAL = FALSE AND ID_DOC_VENTA_DETALLE IN( SELECT ID FROM DOC_VENTA_DETALLE WHERE ID_DOC_VENTA_ENCABEZADO = " + _ID + " )") > 0){
				_Buffer.write("<cfdi:Retenciones>");
				// One row per distinct DESCRIPCION_SAT, TASA and TASA_SAT. IMPORTES sums each
				// row's IMPORTE minus its DESCUENTO_GENERAL before truncating, so rows of 16.00
				// and 8.00 with general discounts of 1.00 and 0 give 23.00. Rows with the same tax
				// name but different rates come out as separate Retencion entries.
				_rsRetenciones = DBconexion.exeQuery("SELECT " +
						" DOC_IMPUESTO.DESCRIPCION_SAT, " +
						" TRUNC(DOC_IMPUESTO.TASA, 2) AS TASA, " +
						" TRUNC(DOC_IMPUESTO.TASA_SAT, 2) AS TASA_SAT, " +
						" TRUNC(SUM(DOC_VENTA_DETALLE_IMPUESTO.IMPORTE - DOC_VENTA_DETALLE_IMPUESTO.DESCUENTO_GENERAL), 2) AS IMPORTES " +
						" FROM DOC_VENTA_DETALLE_IMPUESTO " +
						" INNER JOIN DOC_IMPUESTO ON DOC_IMPUESTO.ID = DOC_VENTA_DETALLE_IMPUESTO.ID_DOC_IMPUESTO " +
						" WHERE DOC_IMPUESTO.RETENCION IS TRUE AND DOC_IMPUESTO.IMPUESTOLOCAL = FALSE " +
						" AND ID_DOC_VENTA_DETALLE IN( SELECT ID FROM DOC_VENTA_DETALLE WHERE ID_DOC_VENTA_ENCABEZADO = " + _ID + " ) " +
						" GROUP BY DOC_IMPUESTO.DESCRIPCION_SAT, DOC_IMPUESTO.TASA, DOC_IMPUESTO.TASA_SAT ");
				while(_rsRetenciones.next()){
					// Only impuesto and importe are written for a retention; the TASA columns
					// selected by the query are not used here.
					_Buffer.write("<cfdi:Retencion impuesto=\"" + _rsRetenciones.getString("DESCRIPCION_SAT") + "\" importe=\"" + _rsRetenciones.getString("IMPORTES") + "\"/>");
				}
				_Buffer.write("</cfdi:Retenciones>");
			}

			// Same grouping and sum as the retention query, restricted to non-local taxes whose
			// RETENCION flag is false.
			_rsImpuestos = DBconexion.exeQuery("	" +
					" SELECT " +
					" DOC_IMPUESTO.DESCRIPCION_SAT, " +
					" TRUNC(DOC_IMPUESTO.TASA, 2) AS TASA, " +
					" TRUNC(DOC_IMPUESTO.TASA_SAT, 2) AS TASA_SAT, " +
					" TRUNC(SUM(DOC_VENTA_DETALLE_IMPUESTO.IMPORTE - DOC_VENTA_DETALLE_IMPUESTO.DESCUENTO_GENERAL), 2) AS IMPORTES " +
					" FROM DOC_VENTA_DETALLE_IMPUESTO " +
					" INNER JOIN DOC_IMPUESTO ON DOC_IMPUESTO.ID = DOC_VENTA_DETALLE_IMPUESTO.ID_DOC_IMPUESTO " +
					" WHERE DOC_IMPUESTO.RETENCION IS FALSE AND DOC_IMPUESTO.IMPUESTOLOCAL = FALSE " +
					" AND ID_DOC_VENTA_DETALLE IN( SELECT ID FROM DOC_VENTA_DETALLE WHERE ID_DOC_VENTA_ENCABEZADO = " + _ID + " ) " +
					" GROUP BY DOC_IMPUESTO.DESCRIPCION_SAT, DOC_IMPUESTO.TASA, DOC_IMPUESTO.TASA_SAT ");

			// Entries are collected in a string first so the Traslados wrapper can be left out
			// when there are none, instead of writing an empty element.
			String Traslados = "";
			while(_rsImpuestos.next()){
				// tasa comes from TASA_SAT truncated to two places, not from TASA.
				Traslados +="<cfdi:Traslado impuesto=\"" + _rsImpuestos.getString("DESCRIPCION_SAT") + "\" tasa=\"" + _rsImpuestos.getString("TASA_SAT") + "\" importe=\"" + _rsImpuestos.getString("IMPORTES") + "\" ></cfdi:Traslado>";
			}
			if (!Traslados.equals("")){
				_Buffer.write("<cfdi:Traslados>");
				_Buffer.write(Traslados);
				_Buffer.write("</cfdi:Traslados>");
			}

			_Buffer.write("</cfdi:Impuestos>");


			// Local taxes arrive as one signed net value. The Complemento with ImpuestosLocales is
			// written when the net is nonzero in either direction, and an empty Complemento
			// otherwise.
			if  (  Math.abs(   DBconexion.doubleSP("SELECT SP_DOC_VENTA_DETALLE_IMPUESTO_LOCAL(" + _ID + ")")) > 0 ) {
				// Unlike the federal tax queries this one is not grouped, so each detail tax row
				// becomes its own local entry with its IMPORTE as stored.
				_rsImpuestoLocal = DBconexion.exeQuery(
						" select doc_venta_detalle_impuesto.importe, "
								+ " trunc(doc_impuesto.tasa, 2) as tasa, "
								+ " trunc(doc_impuesto.tasa_sat, 2) as tasa_sat, "
								+ " doc_impuesto.descripcion_sat, retencion from doc_venta_detalle_impuesto "
								+ " inner join doc_impuesto on doc_impuesto.id = doc_venta_detalle_impuesto.id_doc_impuesto "
								+ " where doc_impuesto.impuestolocal = true"
								+ "	and id_doc_venta_detalle in(select id from doc_venta_detalle where id_doc_venta_encabezado = " + _ID + ")");
				_Buffer.write(  "<cfdi:Complemento>" );
				// The net is queried again here for the value used in the two totals.
				double ImpuestoLocal = DBconexion.doubleSP("SELECT SP_DOC_VENTA_DETALLE_IMPUESTO_LOCAL(" + _ID + ")");
				// A negative net goes to TotaldeRetenciones as its absolute value and a positive
				// one to TotaldeTraslados, the other being zero: -5.5 gives 5.5 and 0.0. Both
				// totals come from the single net, so at most one is nonzero. Each ternary has
				// type double and is printed with Double.toString, so 0 appears as 0.0 and 5 as
				// 5.0, not with two fixed decimals.
				_Buffer.write( "<implocal:ImpuestosLocales xmlns:implocal=\"http://www.sat.gob.mx/implocal\" xsi:schemaLocation=\"http://www.sat.gob.mx/implocal    http://www.sat.gob.mx/sitio_internet/cfd/implocal/implocal.xsd\" version=\"1.0\""
						+ "  TotaldeRetenciones=\"" +  ((ImpuestoLocal < 0) ? Math.abs(ImpuestoLocal) : 0) + "\""
						+ " TotaldeTraslados=\"" +	( (ImpuestoLocal > 0) ? ImpuestoLocal : 0)   + "\" >" );
				while (_rsImpuestoLocal.next()) {
					// The retencion flag of each tax row chooses RetencionesLocales or
					// TrasladosLocales. Importe is read with getDouble and printed by
					// Double.toString, so a stored 3.50 appears as 3.5.
					if (_rsImpuestoLocal.getBoolean("retencion")) {
						_Buffer.write(  "<implocal:RetencionesLocales ImpLocRetenido=\"" + _rsImpuestoLocal.getString("DESCRIPCION_SAT") + "\" "
								+ "TasadeRetencion=\"" + _rsImpuestoLocal.getString("TASA_SAT") + "\" "
								+ "Importe=\"" + _rsImpuestoLocal.getDouble("IMPORTE") + "\" />" );
					} else {
						_Buffer.write( "<implocal:TrasladosLocales ImpLocTrasladado=\"" + _rsImpuestoLocal.getString("DESCRIPCION_SAT") + "\" "
								+ "TasadeTraslado=\"" + _rsImpuestoLocal.getString("TASA_SAT") + "\" "
								+ "Importe=\"" + _rsImpuestoLocal.getDouble("IMPORTE") + "\" />" );
					}
				}
				_Buffer.write("</implocal:ImpuestosLocales>" );
				_Buffer.write(  "</cfdi:Complemento>" );
			} else{
				_Buffer.write(  "<cfdi:Complemento>" );
				_Buffer.write(  "</cfdi:Complemento>" );
			}
			// The root is closed only inside the found-row case; the declaration-only outcome has
			// no Comprobante to close.
			_Buffer.write("</cfdi:Comprobante>");
		}

		}
		else if (_nomina>0){
			// FECHA is the database clock minus ten minutes, not the payroll date. Missing totals
			// become 0, and a missing payment code becomes 99. The inner join to DOC_COBRO means
			// an employee without a payment method yields no row. In that case only the
			// declaration is written.
			_rsFactura = DBconexion.exeQuery(
					" SELECT"
					+ "	TO_CHAR(NOW() - '10 minute'::interval, 'YYYY-MM-DD HH24:MI:SS')::TIMESTAMP AS FECHA,"
					+ "	NOM_NOMINA_SAT.FOLIO,"
					+ "	TRIM(COALESCE(NOM_NOMINA_CERTIFICADO.PREFIJO, '')) AS PREFIJO,"
					+ "	COALESCE(DOC_COBRO.CODIGO, '99') AS METODO_PAGO,"
					+ "	COALESCE(RH_EMPLEADO.CUENTA_BANCO, '') AS CUENTA, "
					+ " COALESCE(_sp_nom_recibo_total(NOM_NOMINA.ID, NOM_NOMINA_SAT.ID_RH_EMPLEADO),0) AS TOTAL, "
					+ " COALESCE(_SP_NOM_RECIBO_TOTAL_DEDUCCION(NOM_NOMINA.ID, NOM_NOMINA_SAT.ID_RH_EMPLEADO),0) AS DEDUCCIONES, "
					+ " COALESCE(_SP_NOM_RECIBO_TOTAL_PERCEPCION(NOM_NOMINA.ID, NOM_NOMINA_SAT.ID_RH_EMPLEADO),0) AS PERCEPCIONES, "
					+ " NOM_NOMINA.DESCRIPCION "
					+ " FROM NOM_NOMINA"
					+ "	INNER JOIN NOM_PERIODO ON NOM_PERIODO.ID = NOM_NOMINA.ID_NOM_PERIODO"
					+ "	INNER JOIN NOM_NOMINA_CERTIFICADO ON NOM_NOMINA_CERTIFICADO.ID = NOM_NOMINA.ID_NOM_NOMINA_CERTIFICADO"
					+ "	INNER JOIN NOM_NOMINA_SAT ON NOM_NOMINA_SAT.ID_NOM_NOMINA = NOM_NOMINA.ID"
					+ "	INNER JOIN RH_EMPLEADO ON RH_EMPLEADO.ID = NOM_NOMINA_SAT.ID_RH_EMPLEADO"
					+ "	INNER JOIN DOC_COBRO ON DOC_COBRO.ID = RH_EMPLEADO.ID_DOC_COBRO"
					+ " WHERE NOM_NOMINA.ID = " + _nomina + " AND NOM_NOMINA_SAT.ID_RH_EMPLEADO = " + _empleado);

			// Only the first row is read, so if several NOM_NOMINA_SAT rows matched the payroll
			// and employee, the rest would be ignored.
			if (_rsFactura.next()){
				// Serie, noCertificado and tipoDeComprobante come from the payroll's own
				// certificate, and LugarExpedicion from company 1. subTotal is the perceptions
				// total and descuento the deductions total. TipoCambio is fixed at 0, and
				// formaDePago, condicionesDePago and motivoDescuento are constant text.
				_Buffer.write( "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/3\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.sat.gob.mx/cfd/3 http://www.sat.gob.mx/sitio_internet/cfd/3/cfdv32.xsd\" version=\"3.2\""+ ( _rsFactura.getString("PREFIJO").equals("") ? "" : " serie=\""+ _rsFactura.getString("PREFIJO")+"\"") + " folio=\"" +  _rsFactura.getString("FOLIO") + "\" fecha=\"" +  _rsFactura.getString("FECHA").replaceAll(" ","T") + "\" sello=\"\" formaDePago=\"Pago en una sola exhibicion\" noCertificado=\"" + DBconexion.strSP("SELECT NUMERO_CERTIFICADO FROM NOM_NOMINA_CERTIFICADO WHERE ID = (SELECT ID_NOM_NOMINA_CERTIFICADO FROM NOM_NOMINA WHERE ID = " + _nomina + ")") + "\" certificado=\"\" condicionesDePago=\"CONTADO\" subTotal=\"" + _rsFactura.getString("PERCEPCIONES")+ "\" descuento=\"" + _rsFactura.getString("DEDUCCIONES")+ "\" motivoDescuento=\"Deducciones de nómina\" TipoCambio=\"0\" Moneda=\"" +DBconexion.strSP("SELECT SIMBOLO2 FROM FIN_MONEDA WHERE ID = (SELECT ID_FIN_MONEDA FROM NOM_NOMINA WHERE ID = " + _nomina + ")") + "\" total=\"" + _rsFactura.getString("TOTAL") + "\" tipoDeComprobante=\"" + DBconexion.strSP("SELECT DESCRIPCION FROM DOC_TIPO_COMPROBANTE_SAT WHERE ID = (SELECT ID_DOC_TIPO_COMPROBANTE_SAT FROM NOM_NOMINA_CERTIFICADO WHERE ID = (SELECT ID_NOM_NOMINA_CERTIFICADO FROM NOM_NOMINA WHERE ID = " + _nomina + "))") + "\"" + (_rsFactura.getString("METODO_PAGO").equals("") ? " metodoDePago=\"99\"" : " metodoDePago=\"" + _rsFactura.getString("METODO_PAGO") + "\"") + " LugarExpedicion=\"" + DBconexion.strSP("SELECT ESTADO FROM CONF_EMPRESA  WHERE ID = 1") + "\"" + (_rsFactura.getString("CUENTA").equals("")? " NumCtaPago=\"NO IDENTIFICADO\"" : " NumCtaPago=\"" + _rsFactura.getString("CUENTA") + "\"") + " >");

				// Payroll receipts use company 1 as issuer, matching the LugarExpedicion lookup
				// above, and not the company of any document type.
				_rsEmpresa = DBconexion.exeQuery("SELECT * FROM CONF_EMPRESA WHERE ID = 1");

				if (_rsEmpresa.next()){
					// Emisor, DomicilioFiscal, ExpedidoEn and RegimenFiscal are built exactly as
					// in the invoice branch, including the quote-shifting noInterior piece; only
					// the company row differs.
					_Buffer.write( "<cfdi:Emisor rfc=\"" + _rsEmpresa.getString("RFC").replaceAll("&", "&amp;") + "\" nombre=\"" + _rsEmpresa.getString("NOMBRE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\">");

					_Buffer.write( "<cfdi:DomicilioFiscal calle=\"" + _rsEmpresa.getString("CALLE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" noExterior=\"" + _rsEmpresa.getString("NUM_EXT").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + (_rsEmpresa.getString("NUM_INT").equals("") ? "" : "\" noInterior=\"" + _rsEmpresa.getString("NUM_INT")) + "\" colonia=\"" + _rsEmpresa.getString("COLONIA").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" localidad=\"" + _rsEmpresa.getString("LOCALIDAD").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" municipio=\"" + _rsEmpresa.getString("MUNICIPIO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" estado=\"" + _rsEmpresa.getString("ESTADO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" pais=\"" + _rsEmpresa.getString("PAIS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" codigoPostal=\"" + _rsEmpresa.getString("CODIGO") + "\"/>");
					_Buffer.write( "<cfdi:ExpedidoEn calle=\"" + _rsEmpresa.getString("CALLE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" noExterior=\"" + _rsEmpresa.getString("NUM_EXT").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + (_rsEmpresa.getString("NUM_INT").equals("") ? "" : "\" noInterior=\"" + _rsEmpresa.getString("NUM_INT")) + "\" colonia=\"" + _rsEmpresa.getString("COLONIA").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" localidad=\"" + _rsEmpresa.getString("LOCALIDAD").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" municipio=\"" + _rsEmpresa.getString("MUNICIPIO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" estado=\"" + _rsEmpresa.getString("ESTADO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" pais=\"" + _rsEmpresa.getString("PAIS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" codigoPostal=\"" + _rsEmpresa.getString("CODIGO") + "\"/>");

					_Buffer.write( "<cfdi:RegimenFiscal Regimen=\"" + _rsEmpresa.getString("REGIMEN") + "\"></cfdi:RegimenFiscal>" );
					_Buffer.write( "</cfdi:Emisor>" );
				}

				// Receiver data comes straight from RH_EMPLEADO. The INNER JOINs to MUNICIPIO,
				// ESTADO and PAIS mean an employee without a complete municipality chain yields no
				// row, and the receipt then has no Receptor element while the rest is still
				// written.
				_rsReceptorEmpleado = DBconexion.exeQuery("SELECT "
						+ "	TRIM(NOMBRE || ' ' || CASE WHEN PATERNO IS NULL THEN '' ELSE PATERNO END || ' ' || CASE WHEN MATERNO IS NULL THEN '' ELSE MATERNO END) AS NOMBRES, "
						+ "	RFC, "
						+ " CALLE, "
						+ " NUM_EXT, "
						+ " NUM_INT, "
						+ " CP, "
						+ " COLONIA, "
						+ " ESTADO.DESCRIPCION AS ESTADOS, "
						+ " MUNICIPIO.DESCRIPCION AS MUNICIPIOS, "
						+ " PAIS.DESCRIPCION AS PAISES"
						+ " FROM RH_EMPLEADO "
						+ "	INNER JOIN MUNICIPIO ON MUNICIPIO.ID = RH_EMPLEADO.ID_MUNICIPIO "
						+ "	INNER JOIN ESTADO ON ESTADO.ID = MUNICIPIO.ID_ESTADO"
						+ "	INNER JOIN PAIS ON PAIS.ID = ESTADO.ID_PAIS"
						+ " WHERE RH_EMPLEADO.ID = " + _empleado);

				if (_rsReceptorEmpleado.next()){
					_Buffer.write("<cfdi:Receptor rfc=\"" + _rsReceptorEmpleado.getString("RFC").replaceAll("&", "&amp;") + "\" nombre=\"" + _rsReceptorEmpleado.getString("NOMBRES").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") +"\" >");

					// Both localidad and municipio take the municipality description, as the query
					// selects no separate locality column.
					_Buffer.write("<cfdi:Domicilio calle=\""+_rsReceptorEmpleado.getString("CALLE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" noExterior=\""+_rsReceptorEmpleado.getString("NUM_EXT").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;")+"\"" + (_rsReceptorEmpleado.getString("NUM_INT").equals("") ? "" : " noInterior=\"" + _rsReceptorEmpleado.getString("NUM_INT") + "\"")  + " colonia=\""+_rsReceptorEmpleado.getString("COLONIA").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" localidad=\""+_rsReceptorEmpleado.getString("MUNICIPIOS") + "\" municipio=\""+_rsReceptorEmpleado.getString("MUNICIPIOS") + "\" estado=\""+_rsReceptorEmpleado.getString("ESTADOS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" pais=\""+ _rsReceptorEmpleado.getString("PAISES").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" codigoPostal=\"" + _rsReceptorEmpleado.getString("CP") + "\"/>");
					_Buffer.write("</cfdi:Receptor>");
				}

				// The receipt has one fixed concept: quantity 1, unit SERVICIO, code 00000001, the
				// payroll DESCRIPCION, and the perceptions total as both valorUnitario and
				// importe, so perceptions of 5000.00 put 5000.00 in both. The amount from
				// _SP_NOM_RECIBO_CONCEPTO_DEDUCCION is fetched twice and written as
				// totalImpuestosRetenidos and as a single ISR Retencion, while transferred taxes
				// are fixed at 0. The literal blanks between tags stay in the file as whitespace
				// text.
				_Buffer.write("<cfdi:Conceptos>        " +
						"<cfdi:Concepto cantidad=\"1\" descripcion=\"" + _rsFactura.getString("DESCRIPCION") + "\" importe=\"" + _rsFactura.getString("PERCEPCIONES") +
						"\" valorUnitario=\"" +  _rsFactura.getString("PERCEPCIONES") + "\" unidad=\"SERVICIO\" noIdentificacion=\"00000001\"/>    </cfdi:Conceptos>" +
						"    <cfdi:Impuestos totalImpuestosRetenidos=\"" + DBconexion.strSP("_SP_NOM_RECIBO_CONCEPTO_DEDUCCION("+_nomina+","+_empleado+")") + "\" totalImpuestosTrasladados=\"0\">" +
						"        <cfdi:Retenciones>            <cfdi:Retencion impuesto=\"ISR\" importe=\"" + DBconexion.strSP("_SP_NOM_RECIBO_CONCEPTO_DEDUCCION("+_nomina+","+_empleado+")") + "\"/>        </cfdi:Retenciones>" +
						"    </cfdi:Impuestos>");
				// Inside this branch _nomina is already positive, so the block is entered whenever
				// a header row was found, and all three queries below run before the employee row
				// is checked.
				if (_nomina > 0 )	{

					// Perceptions for this payroll and employee. LPAD makes the type three digits
					// and the key five, so type 1 and key 12 become 001 and 00012. IMPORTEGRAVADO
					// is rounded to two places while IMPORTEEXENTO is taken as stored.
					ResultSet rsPercepciones = DBconexion.exeQuery("SELECT"
							+ "	LPAD(ID_NOM_PERCEPCION_TIPO::VARCHAR, 3, '0') AS TIPO_PERCEPCION,"
							+ "	LPAD(NOM_PRENOMINA_PERCEPCION.ID_NOM_PERCEPCION::VARCHAR, 5, '0') AS CLAVE,"
							+ "	NOM_PERCEPCION.DESCRIPCION AS CONCEPTO, "
							+ "	ROUND(NOM_PRENOMINA_PERCEPCION.IMPORTE, 2) AS IMPORTEGRAVADO,"
							+ "	NOM_PRENOMINA_PERCEPCION.IMPORTE_EXENTO AS IMPORTEEXENTO"
							+ " FROM NOM_PRENOMINA_PERCEPCION"
							+ "	INNER JOIN NOM_PERCEPCION ON NOM_PERCEPCION.ID = NOM_PRENOMINA_PERCEPCION.ID_NOM_PERCEPCION"
							+ " WHERE "
							+ "	NOM_PRENOMINA_PERCEPCION.ID_NOM_NOMINA = " + _nomina
							+ "	AND NOM_PRENOMINA_PERCEPCION.ID_RH_EMPLEADO = " + _empleado);

					// ImporteGravado is fixed at 0 and the worker's amount, rounded to two places,
					// is reported as exempt. Rows whose rounded amount is 0 are dropped, so an
					// amount of 0.004 produces no Deduccion entry.
					ResultSet rsDeducciones = DBconexion.exeQuery("SELECT"
							+ "	LPAD(ID_NOM_DEDUCCION_TIPO::VARCHAR, 3, '0') AS TIPO_DEDUCCION,"
							+ "	LPAD(NOM_PRENOMINA_DEDUCCION.ID_NOM_DEDUCCION::VARCHAR, 5, '0') AS CLAVE,"
							+ "	NOM_DEDUCCION.DESCRIPCION AS CONCEPTO, "
							+ "	0 AS IMPORTEGRAVADO,"
							+ "	ROUND(NOM_PRENOMINA_DEDUCCION.IMPORTE_TRABAJADOR, 2) AS IMPORTEEXENTO"
							+ " FROM NOM_PRENOMINA_DEDUCCION"
							+ "	INNER JOIN NOM_DEDUCCION ON NOM_DEDUCCION.ID = NOM_PRENOMINA_DEDUCCION.ID_NOM_DEDUCCION"
							+ " WHERE ROUND(NOM_PRENOMINA_DEDUCCION.IMPORTE_TRABAJADOR, 2) <> 0 "
							+ "	AND NOM_PRENOMINA_DEDUCCION.ID_NOM_NOMINA = " + _nomina
							+ "	AND NOM_PRENOMINA_DEDUCCION.ID_RH_EMPLEADO = " + _empleado);
					// The join through NOM_PRENOMINA_PERCEPCION needs at least one perception for
					// this employee in this payroll. Without one there is no row and the receipt
					// fails with an SQLException. Several perceptions give duplicate rows, and only
					// the first is read. When both columns are dates, ANTIGUEDAD is the day difference
					// divided by 7 in integer arithmetic, so 100 days gives 14 weeks.
					ResultSet rsEmpleado =  DBconexion.exeQuery("SELECT"
							+ "	RH_EMPLEADO.ID,"
							+ "	RH_EMPLEADO.NSS,"
							+ "	RH_EMPLEADO.RFC,"
							+ "	RH_EMPLEADO.CURP,"
							+ "	RH_PUESTO.DESCRIPCION AS PUESTO,"
							+ "	RH_DEPARTAMENTO.DESCRIPCION AS DEPARTAMENTO,"
							+ "	NOM_NOMINA_TIPO.DIAS,"
							+ "	RH_CONTRATO_EMPLEADO.ID_RH_CONTRATO_REGIMEN AS REGIMEN,"
							+ "	NOM_NOMINA.FECHA_PAGO,"
							+ "	RH_CONTRATO_TIPO.DESCRIPCION AS TIPOCONTRATO,"
							+ "	RH_PUESTO.ID_RH_PUESTO_RIESGO AS RIESGOPUESTO,"
							+ "	NOM_NOMINA_TIPO.DESCRIPCION AS PERIODICIDADPAGO,"
							+ "	RH_CONTRATO_JORNADA.DESCRIPCION AS TIPOJORNADA,"
							+ "	LPAD(RH_EMPLEADO.ID_FIN_BANCO_CATALOGO::VARCHAR, 3, '0') AS BANCO,"
							+ "	RH_EMPLEADO.CLABE,"
							+ "	RH_CONTRATO_EMPLEADO.FECHA_INICIA AS FECHA_INICIO,"
							+ "	(NOM_PERIODO.FECHA_FINAL - RH_CONTRATO_EMPLEADO.FECHA_INICIA)/7 AS ANTIGUEDAD,"
							+ "	_SBC(RH_EMPLEADO.ID, NOM_PERIODO.FECHA_INICIAL) AS SBC,"
							+ "	_SDI(RH_EMPLEADO.ID, NOM_PERIODO.FECHA_INICIAL) AS SDI, "
							+ " NOM_PERIODO.FECHA_INICIAL, "
							+ " NOM_PERIODO.FECHA_FINAL "
							+ " FROM RH_EMPLEADO"
							+ "	INNER JOIN RH_CONTRATO_EMPLEADO ON RH_CONTRATO_EMPLEADO.ID_RH_EMPLEADO = RH_EMPLEADO.ID"
							+ "	INNER JOIN RH_CONTRATO_TIPO ON RH_CONTRATO_TIPO.ID = RH_CONTRATO_EMPLEADO.ID_RH_CONTRATO_TIPO"
							+ "	INNER JOIN RH_CONTRATO_JORNADA ON RH_CONTRATO_JORNADA.ID = RH_CONTRATO_EMPLEADO.ID_RH_CONTRATO_JORNADA"
							+ "	INNER JOIN RH_PUESTO ON RH_PUESTO.ID = RH_EMPLEADO.ID_RH_PUESTO"
							+ "	INNER JOIN RH_DEPARTAMENTO ON RH_DEPARTAMENTO.ID = RH_EMPLEADO.ID_RH_DEPARTAMENTO"
							+ "	INNER JOIN NOM_PRENOMINA_PERCEPCION ON NOM_PRENOMINA_PERCEPCION.ID_RH_EMPLEADO = RH_EMPLEADO.ID"
							+ "	INNER JOIN NOM_NOMINA ON NOM_NOMINA.ID = NOM_PRENOMINA_PERCEPCION.ID_NOM_NOMINA"
							+ "	INNER JOIN NOM_PERIODO ON NOM_PERIODO.ID = NOM_NOMINA.ID_NOM_PERIODO "
							+ " INNER JOIN RH_TABLA ON RH_TABLA.ID = NOM_PERIODO.ID_RH_TABLA "
							+ "	INNER JOIN NOM_NOMINA_TIPO ON NOM_NOMINA_TIPO.ID = RH_TABLA.ID_NOM_NOMINA_TIPO"
							+ " WHERE"
							+ "	RH_EMPLEADO.ID = " + _empleado
							+ "	AND NOM_PRENOMINA_PERCEPCION.ID_NOM_NOMINA = " + _nomina);


					// Only the first employee row is used. Without a row the method closes the
					// file and throws, in the else branch below.
					if (rsEmpleado.next()){
						_Buffer.write("<cfdi:Complemento>");
						// RegistroPatronal is assembled in SQL, quotes included, and left out when
						// CONF_EMPRESA 1 holds an empty registration. NumEmpleado is the employee
						// id passed in. NumSeguridadSocial is skipped for an empty NSS, and CLABE
						// and Banco for null or empty values. Antiguedad is the week count from
						// the query. SBC and SDI go through df, so 350.456 is written 350.46 and 0
						// is written .00.
						_Buffer.write("<nomina:Nomina xsi:schemaLocation=\"http://www.sat.gob.mx/nomina http://www.sat.gob.mx/sitio_internet/cfd/nomina/nomina11.xsd\"  xmlns:nomina=\"http://www.sat.gob.mx/nomina\" Version=\"1.1\" "
								+ DBconexion.strSP("SELECT CASE WHEN REGISTRO_PATRONAL = '' THEN '' ELSE ('RegistroPatronal=\"' || REGISTRO_PATRONAL || '\"') END "
										+ "FROM CONF_EMPRESA WHERE ID = 1")
								+ " NumEmpleado=\"" + _empleado + "\" "
								+ "CURP=\"" + rsEmpleado.getString("CURP") + "\"  "
										+ "TipoRegimen=\"" + rsEmpleado.getString("REGIMEN") + "\""
										+ (rsEmpleado.getString("NSS").equals("") ? "" : " NumSeguridadSocial=\"" + rsEmpleado.getString("NSS") + "\"")
										+ " FechaPago=\"" + rsEmpleado.getString("FECHA_PAGO") + "\" "
										+ "FechaInicialPago=\"" + rsEmpleado.getString("FECHA_INICIAL") + "\"  "
										+ "FechaFinalPago=\"" + rsEmpleado.getString("FECHA_FINAL") + "\" "
										+ "NumDiasPagados=\"" + rsEmpleado.getString("DIAS") + "\" "
										+ "Departamento=\"" + rsEmpleado.getString("DEPARTAMENTO") + "\""
										+ ((rsEmpleado.getString("CLABE") != null && !rsEmpleado.getString("CLABE").equals("")) ?
												" CLABE=\"" + rsEmpleado.getString("CLABE") + "\"" : "")
												+ ((rsEmpleado.getString("BANCO") != null && !rsEmpleado.getString("BANCO").equals("")) ?
														" Banco=\"" + rsEmpleado.getString("BANCO") + "\" " : "")
														+	 " FechaInicioRelLaboral=\"" + rsEmpleado.getString("FECHA_INICIO") + "\" "
														+ "Antiguedad=\"" + rsEmpleado.getString("ANTIGUEDAD") + "\" "
														+ "Puesto=\"" + rsEmpleado.getString("PUESTO") + "\" "
														+ "TipoContrato=\"" + rsEmpleado.getString("TIPOCONTRATO") + "\"  "
														+ "TipoJornada=\"" + rsEmpleado.getString("TIPOJORNADA") + "\" "
														+ "PeriodicidadPago=\"" + rsEmpleado.getString("PERIODICIDADPAGO") + "\" "
														+ "SalarioBaseCotApor=\"" + df.format(rsEmpleado.getDouble("SBC")) + "\" "
														+ "RiesgoPuesto=\"" + rsEmpleado.getString("RIESGOPUESTO") + "\"  "
														+ "SalarioDiarioIntegrado=\"" + df.format(rsEmpleado.getDouble("SDI")) + "\">");


						double _IMPORTEGRAVADO = 0;
						double _IMPORTEEXENTO = 0;
						String _DETALLE = "";

						// the detail is buffered so the totals can go on the opening tag
						while(rsPercepciones.next()){
							// Percepcion lines end with a newline, which becomes whitespace text
							// inside Percepciones; the Deduccion lines below have none.
							_DETALLE += "<nomina:Percepcion TipoPercepcion=\"" + rsPercepciones.getString("TIPO_PERCEPCION") + "\" Clave=\"" + rsPercepciones.getString("CLAVE") + "\" Concepto=\"" + rsPercepciones.getString("CONCEPTO") + "\" ImporteGravado=\"" + rsPercepciones.getString("IMPORTEGRAVADO") + "\" ImporteExento=\"" + rsPercepciones.getString("IMPORTEEXENTO")  + "\"/>\n" ;
							_IMPORTEGRAVADO += rsPercepciones.getDouble("IMPORTEGRAVADO");
							// Exempt amounts of type 017 are listed on their own line but left out
							// of TotalExento: rows 001 exempt 10 and 017 exempt 5 give TotalExento
							// 10.00. The gravado total includes every row.
							_IMPORTEEXENTO += rsPercepciones.getString("TIPO_PERCEPCION").equals("017") ? 0 : rsPercepciones.getDouble("IMPORTEEXENTO") ;
						}
						// Percepciones is written even when no rows were found, then with
						// TotalGravado and TotalExento both .00 and no children.
						_Buffer.write("<nomina:Percepciones TotalGravado=\"" + df.format(_IMPORTEGRAVADO) + "\" TotalExento=\"" + df.format(_IMPORTEEXENTO) + "\">");
						_Buffer.write( _DETALLE );
						_Buffer.write("</nomina:Percepciones>");

						// The accumulators are reused for deductions, so they must be cleared here
						// or the deduction totals would include the perception sums.
						_IMPORTEGRAVADO = 0;
						_IMPORTEEXENTO = 0;
						_DETALLE ="";

						while(rsDeducciones.next()){
							_DETALLE += "<nomina:Deduccion TipoDeduccion=\"" + rsDeducciones.getString("TIPO_DEDUCCION") + "\" Clave=\"" + rsDeducciones.getString("CLAVE") + "\" Concepto=\"" + rsDeducciones.getString("CONCEPTO") + "\" ImporteGravado=\"" + rsDeducciones.getString("IMPORTEGRAVADO") + "\" ImporteExento=\"" + rsDeducciones.getString("IMPORTEEXENTO")  + "\"/>" ;
							_IMPORTEGRAVADO += rsDeducciones.getDouble("IMPORTEGRAVADO");
							_IMPORTEEXENTO += rsDeducciones.getDouble("IMPORTEEXENTO");
						}
						// Unlike Percepciones, Deducciones is left out entirely when no deduction
						// row remained after the zero filter.
						if (!_DETALLE.equals("")) {
							_Buffer.write("<nomina:Deducciones TotalGravado=\"" + df.format(_IMPORTEGRAVADO) + "\" TotalExento=\"" + df.format(_IMPORTEEXENTO) + "\">");
							_Buffer.write(_DETALLE);
							_Buffer.write("</nomina:Deducciones>");

						}

						_Buffer.write("</nomina:Nomina>");
						_Buffer.write("</cfdi:Complemento>");
					}
					else {
						// The writer is closed before throwing, so the file keeps everything
						// written up to the Impuestos block and no closing tags; the flush and
						// close at the end of the method are not reached on this path.
						_Buffer.close();
						throw new SQLException("Problemas con la seleccion del Empleado");
					}
				}
				// Written after the complemento block whichever nested conditions ran, but only
				// when the header row was found.
				_Buffer.write("</cfdi:Comprobante>");
			}
		}
		// Flush and close are reached on the normal path of every branch, including the
		// declaration-only case; the payroll branch closes the writer itself before throwing when
		// the employee row is missing.
		_Buffer.flush();
		_Buffer.close();
	};

	/**
	 * Builds the invoice document in memory by the same steps as the invoice branch of _creaXML,
	 * with these differences: no detallista namespace, IMPORTE truncated instead of rounded,
	 * descriptions completed from INV_PRODUCTO.INFORMACION, no ordering of concepts, both tax
	 * totals and the Traslados wrapper written unconditionally, and local taxes used only when
	 * their net is positive. When the header row is missing the returned builder is empty, without
	 * even a declaration.
	 */
	public static StringBuilder _creaXMLWeb(conexion DBconexion, int _ID) throws IOException, SQLException, GeneralSecurityException, TransformerConfigurationException {
		StringBuilder sb = new StringBuilder();
		ResultSet _rsFactura = null;
		ResultSet _rsEmpresa = null;
		ResultSet _rsReceptor = null;
		ResultSet _rsReceptorDomicilio = null;
		ResultSet _rsRetenciones = null;
		ResultSet _rsImpuestos = null;
		ResultSet _rsImpuestoLocal = null;
		ResultSet _rsConceptos = null;

		// Identical header query to the file version, so the same defaults for CUENTA and
		// CONDICIONES_PAGO apply.
		_rsFactura = DBconexion.exeQuery(" SELECT " +
				" TO_CHAR(DOC_VENTA_ENCABEZADO.FECHA, 'YYYY-MM-DD HH24:MI:SS')::TIMESTAMP AS FECHA, DOC_VENTA_ENCABEZADO.FOLIO, " +
				" TRIM(DOC_TIPO.PREFIJO) AS PREFIJO, DOC_VENTA_ENCABEZADO.ID_CLIENTE, ID_CLIENTE_DOMICILIO, " +
				" COALESCE(CLIENTE_BANCO.CUENTA, '') AS CUENTA, _SP_DOC_COBRO_SAT(DOC_VENTA_ENCABEZADO.ID) AS METODO_PAGO, " +
				" CASE WHEN DOC_VENTA_ENCABEZADO.DIAS = 0 THEN 'CONTADO' ELSE 'CREDITO' END AS CONDICIONES_PAGO, " +
				" PARCIALIDAD, DOC_VENTA_ENCABEZADO.ID_DOC_TIPO " +
				" FROM DOC_VENTA_ENCABEZADO " +
				" INNER JOIN DOC_TIPO ON DOC_TIPO.ID = DOC_VENTA_ENCABEZADO.ID_DOC_TIPO " +
				" LEFT JOIN CLIENTE_BANCO ON CLIENTE_BANCO.ID = DOC_VENTA_ENCABEZADO.ID_CLIENTE_BANCO " +
				" LEFT JOIN DOC_COBRO ON DOC_COBRO.ID = DOC_VENTA_ENCABEZADO.ID_DOC_COBRO " +
				" WHERE DOC_VENTA_ENCABEZADO.ID = " + _ID);

		if (_rsFactura.next()){
			// The declaration is appended only after a header row is found, which is why a missing
			// invoice yields an empty StringBuilder.
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") ;

			String _MotivoDescuento = DBconexion.strSP("SELECT MOTIVODESCUENTO FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID);
			if (_MotivoDescuento==null){
				_MotivoDescuento = "";
			}

			// Same attribute rules as the file version: optional serie, T in fecha, empty sello
			// and certificado, the PARCIALIDAD text, descuento plus anticipo, and the 99 and NO
			// IDENTIFICADO fallbacks. The root declares only the cfdi and xsi namespaces.
			sb.append("<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/3\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.sat.gob.mx/cfd/3 http://www.sat.gob.mx/sitio_internet/cfd/3/cfdv32.xsd\" version=\"3.2\""+ ( DBconexion.strSP("SELECT PREFIJO FROM DOC_TIPO WHERE ID = (SELECT ID_DOC_TIPO FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID + ")").equals("") ? "" : " serie=\""+ DBconexion.strSP("SELECT PREFIJO FROM DOC_TIPO WHERE ID = (SELECT ID_DOC_TIPO FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID + ")")+"\"") + " folio=\"" +  _rsFactura.getString("FOLIO") + "\"" +  " fecha=\"" +  _rsFactura.getString("FECHA").replaceAll(" ","T") + "\" sello=\"\"" + (_rsFactura.getString("PARCIALIDAD").equals("0") ? " formaDePago=\"Pago en una sola exhibicion\"" : " formaDePago=\"Parcialidad " + _rsFactura.getString("PARCIALIDAD") + "\"")+ " noCertificado=\"" + DBconexion.strSP("SELECT NUMERO_CERTIFICADO FROM DOC_TIPO WHERE ID = (SELECT ID_DOC_TIPO FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID + ")") + "\"" + " certificado=\"\""+ (  _rsFactura.getString("CONDICIONES_PAGO").equals("") ? " condicionesDePago=\"CONTADO\"" : " condicionesDePago=\"" + _rsFactura.getString("CONDICIONES_PAGO") + "\"") + " subTotal=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_ENCABEZADO_SELECT(" + _ID + ")::NUMERIC, 2)") + "\" descuento=\"" +  DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_ENCABEZADO_SELECT_DESCUENTO(" + _ID + ")::NUMERIC, 2) + sp_doc_venta_encabezado_select_subtotal_anticipo(" + _ID +")") + "\""  +(_MotivoDescuento.equals("") ? "" :  " motivoDescuento=\""+_MotivoDescuento+"\"") + " TipoCambio=\"" + DBconexion.strSP("SELECT TRUNC(TC_GENERAL::NUMERIC, 2) FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID) + "\"" +  " Moneda=\"" +DBconexion.strSP("SELECT SIMBOLO2 FROM FIN_MONEDA WHERE ID = (SELECT ID_FIN_MONEDA FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID + ")") + "\"" + " total=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_ENCABEZADO_TOTAL_SELECT(" + _ID + ")::NUMERIC, 2)") + "\"" + " tipoDeComprobante=\"" + DBconexion.strSP("SELECT DESCRIPCION FROM DOC_TIPO_COMPROBANTE_SAT WHERE ID = (SELECT ID_DOC_TIPO_COMPROBANTE_SAT FROM DOC_TIPO WHERE ID = (SELECT ID_DOC_TIPO FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID + "))") + "\"" + (_rsFactura.getString("METODO_PAGO").equals("") ? " metodoDePago=\"99\"" : " metodoDePago=\"" + _rsFactura.getString("METODO_PAGO") + "\"") + " LugarExpedicion=\"" + DBconexion.strSP("SELECT ESTADO FROM CONF_EMPRESA  WHERE ID = (SELECT ID_CONF_EMPRESA FROM DOC_TIPO WHERE ID = "+_rsFactura.getInt("ID_DOC_TIPO")+")") + "\"" + (_rsFactura.getString("CUENTA").equals("")? " NumCtaPago=\"NO IDENTIFICADO\"" : " NumCtaPago=\"" + _rsFactura.getString("CUENTA") + "\"") + " >") ;
			_rsEmpresa = DBconexion.exeQuery("SELECT * FROM CONF_EMPRESA WHERE ID = (SELECT ID_CONF_EMPRESA FROM DOC_TIPO WHERE ID = "+_rsFactura.getInt("ID_DOC_TIPO")+")");
			if (_rsEmpresa.next()) {
				sb.append("<cfdi:Emisor rfc=\"" + _rsEmpresa.getString("RFC").replaceAll("&", "&amp;") + "\" nombre=\"" + _rsEmpresa.getString("NOMBRE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\">") ;
				sb.append("<cfdi:DomicilioFiscal calle=\"" + _rsEmpresa.getString("CALLE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" noExterior=\"" + _rsEmpresa.getString("NUM_EXT").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + (_rsEmpresa.getString("NUM_INT").equals("") ? "" : "\" noInterior=\"" + _rsEmpresa.getString("NUM_INT")) + "\" colonia=\"" + _rsEmpresa.getString("COLONIA").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" localidad=\"" + _rsEmpresa.getString("LOCALIDAD").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" municipio=\"" + _rsEmpresa.getString("MUNICIPIO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" estado=\"" + _rsEmpresa.getString("ESTADO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" pais=\"" + _rsEmpresa.getString("PAIS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" codigoPostal=\"" + _rsEmpresa.getString("CODIGO") + "\"/>") ;
				sb.append("<cfdi:ExpedidoEn calle=\"" + _rsEmpresa.getString("CALLE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" noExterior=\"" + _rsEmpresa.getString("NUM_EXT").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + (_rsEmpresa.getString("NUM_INT").equals("") ? "" : "\" noInterior=\"" + _rsEmpresa.getString("NUM_INT")) + "\" colonia=\"" + _rsEmpresa.getString("COLONIA").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" localidad=\"" + _rsEmpresa.getString("LOCALIDAD").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" municipio=\"" + _rsEmpresa.getString("MUNICIPIO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" estado=\"" + _rsEmpresa.getString("ESTADO").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" pais=\"" + _rsEmpresa.getString("PAIS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" codigoPostal=\"" + _rsEmpresa.getString("CODIGO") + "\"/>") ;
				sb.append("<cfdi:RegimenFiscal Regimen=\"" + _rsEmpresa.getString("REGIMEN") + "\"></cfdi:RegimenFiscal>") ;
				sb.append("</cfdi:Emisor>") ;
			}
			_rsReceptor = DBconexion.exeQuery("SELECT TRIM(NOMBRE || ' ' || CASE WHEN PATERNO IS NULL THEN '' ELSE PATERNO END || ' ' || CASE WHEN MATERNO IS NULL THEN '' ELSE MATERNO END) AS NOMBRES, * FROM CLIENTE WHERE ID = " + _rsFactura.getInt("ID_CLIENTE"));

			if (_rsReceptor.next()) {
				sb.append("<cfdi:Receptor rfc=\"" + _rsReceptor.getString("RFC").replaceAll("&", "&amp;") + "\" nombre=\"" + _rsReceptor.getString("NOMBRES").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" >") ;
				// PAIS here is TRIM(PAIS) from a column of the joined tables, as this query has no
				// join to the PAIS table, so the country text can differ from the file version,
				// which reads PAIS.DESCRIPCION. An incomplete municipality or state chain still
				// drops the row and with it the Domicilio.
				_rsReceptorDomicilio = DBconexion.exeQuery(" SELECT " +
						" CLIENTE_DOMICILIO.ID, " +
						" ID_CLIENTE, " +
						" TRIM(CALLE) AS CALLE, " +
						" TRIM(COLONIA) AS COLONIA, " +
						" TRIM(LOCALIDAD) AS LOCALIDAD, " +
						" TRIM(NUM_EXT) AS NUM_EXT, " +
						" COALESCE(TRIM(NUM_INT), '') AS NUM_INT, " +
						" CLIENTE_DOMICILIO.ID_MUNICIPIO, " +
						" MUNICIPIO.ID_ESTADO, " +
						" TRIM(CP) AS CP, " +
						" TRIM(NOMBRE) AS NOMBRE, " +
						" ID_RH_EMPLEADO, " +
						" TRIM(PAIS) AS PAIS, " +
						" TRIM(MUNICIPIO.DESCRIPCION) AS MUNICIPIOS,  " +
						" TRIM(ESTADO.DESCRIPCION) AS ESTADOS " +
						" FROM CLIENTE_DOMICILIO " +
						" INNER JOIN MUNICIPIO ON MUNICIPIO.ID = CLIENTE_DOMICILIO.ID_MUNICIPIO " +
						" INNER JOIN ESTADO ON ESTADO.ID = MUNICIPIO.ID_ESTADO " +
						" WHERE CLIENTE_DOMICILIO.ID = "  + _rsFactura.getInt("ID_CLIENTE_DOMICILIO"));
				if (_rsReceptorDomicilio.next()) {
					sb.append("<cfdi:Domicilio calle=\"" + _rsReceptorDomicilio.getString("CALLE").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" noExterior=\"" + _rsReceptorDomicilio.getString("NUM_EXT").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\"" + (_rsReceptorDomicilio.getString("NUM_INT").equals("") ? "" : " noInterior=\"" + _rsReceptorDomicilio.getString("NUM_INT") + "\"")  + " colonia=\"" + _rsReceptorDomicilio.getString("COLONIA").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" localidad=\"" + _rsReceptorDomicilio.getString("LOCALIDAD").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" municipio=\"" + _rsReceptorDomicilio.getString("MUNICIPIOS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" estado=\"" + _rsReceptorDomicilio.getString("ESTADOS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" pais=\"" + _rsReceptorDomicilio.getString("PAIS").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;") + "\" codigoPostal=\"" + _rsReceptorDomicilio.getString("CP") + "\"/>") ;
				}
				sb.append( "</cfdi:Receptor>") ;
			}

			// Same two-part union as in _creaXML, except that IMPORTE of ungrouped lines is
			// truncated, so 12.345 becomes 12.34 rather than 12.35, and the description adds
			// INV_PRODUCTO.INFORMACION only when the line has no DESCRIPCION of its own. There is
			// no ORDER BY, so concept order is whatever the database returns.
			_rsConceptos = DBconexion.exeQuery(" SELECT " +
					" ID_DOC_VENTA_ENCABEZADO, " +
					" ID_INV_PRODUCTO, " +
					" TRUNC(DOC_VENTA_DETALLE.CANTIDAD::NUMERIC, 2) AS CANTIDAD, " +
					" DESCUENTO, " +
					" TRUNC(PRECIO::NUMERIC * ((100 - DESCUENTO)/100 ), 2) AS PRECIO, " +
					" DOC_VENTA_DETALLE.ID, " +

					" TRUNC(IMPORTE::NUMERIC, 2 ) AS IMPORTE, " +

					" TRIM(CODIGO) AS CODIGO, " +
					" stp_cliente_producto_unidad(doc_venta_detalle.id_inv_producto, (select id_cliente from doc_venta_encabezado where id = " + _ID + ")) as unidad, " +
					" TRIM(DOC_VENTA_DETALLE.OBSERVACIONES) AS OBSERVACIONES,  " +
					" TRIM(CASE WHEN DOC_VENTA_DETALLE.DESCRIPCION IS NOT NULL THEN  " +
					" DOC_VENTA_DETALLE.DESCRIPCION ELSE  " +
					" INV_PRODUCTO.DESCRIPCION || ' ' || COALESCE(INV_PRODUCTO.INFORMACION, '') END) AS DESCRIPCION, " +
					" ID_INV_PRODUCTO_EXTRA, " +
					" DESCUENTO_GENERAL,  " +
					" CASE WHEN PED_NUMERO IS NULL THEN '' ELSE PED_NUMERO END AS PEDI_NUMERO,  " +
					" CASE WHEN PED_FECHA IS NULL THEN '' ELSE TO_CHAR(PED_FECHA, 'yyyy-MM-dd') END AS PEDI_FECHA,  " +
					" CASE WHEN PED_ADUANA IS NULL THEN '' ELSE PED_ADUANA END AS PEDI_ADUANA  " +
					" FROM DOC_VENTA_DETALLE " +
					" INNER JOIN INV_PRODUCTO ON INV_PRODUCTO.ID = DOC_VENTA_DETALLE.ID_INV_PRODUCTO " +
					" WHERE DOC_VENTA_DETALLE.ID_DOC_VENTA_DETALLE_AGRUPA IS NULL AND ID_DOC_VENTA_ENCABEZADO = " + _ID + 

					" UNION ALL " +

					" SELECT  " +
					" DOC_VENTA_DETALLE.ID_DOC_VENTA_ENCABEZADO,  " +
					" 1 AS ID_INV_PRODUCTO,  " +
					" 1 AS CANTIDAD,  " +
					" 0 AS DESCUENTO,  " +
					" SUM(TRUNC(PRECIO::NUMERIC * ((100 - DESCUENTO)/100 ), 2 )) AS PRECIO,  " +
					" 0 AS ID,  " +
					" SUM(TRUNC(IMPORTE::NUMERIC, 2 )) AS IMPORTE,  " +
					" DOC_VENTA_DETALLE_AGRUPA.CODIGO,  " +
					" 'NO APLICA' AS UNIDAD,  " +
					" '' AS OBSERVACIONES,   " +
					" DOC_VENTA_DETALLE_AGRUPA.DESCRIPCION,  " +
					" NULL AS ID_INV_PRODUCTO_EXTRA,  " +
					" 0 AS DESCUENTO_GENERAL,   " +
					" '' AS PEDI_NUMERO,   " +
					" '' AS PEDI_FECHA,   " +
					" '' AS PEDI_ADUANA   " +
					" FROM DOC_VENTA_DETALLE " +
					" INNER JOIN INV_PRODUCTO ON INV_PRODUCTO.ID = DOC_VENTA_DETALLE.ID_INV_PRODUCTO  " +
					" INNER JOIN DOC_VENTA_DETALLE_AGRUPA ON DOC_VENTA_DETALLE_AGRUPA.ID_DOC_VENTA_ENCABEZADO = DOC_VENTA_DETALLE.ID_DOC_VENTA_ENCABEZADO AND DOC_VENTA_DETALLE_AGRUPA.ID = DOC_VENTA_DETALLE.ID_DOC_VENTA_DETALLE_AGRUPA   " +
					" WHERE  " +
					" DOC_VENTA_DETALLE.ID_DOC_VENTA_DETALLE_AGRUPA IS NOT NULL  AND DOC_VENTA_DETALLE.ID_DOC_VENTA_ENCABEZADO = " + _ID + 
					" GROUP BY  " +
					" DOC_VENTA_DETALLE_AGRUPA.CODIGO,  " +
					" DOC_VENTA_DETALLE.ID_DOC_VENTA_ENCABEZADO,  " +
					" DOC_VENTA_DETALLE_AGRUPA.ID,  " +
					" DOC_VENTA_DETALLE_AGRUPA.DESCRIPCION");

			// Written even when no concepts are found, giving an empty Conceptos element.
			sb.append("<cfdi:Conceptos>");

			while (_rsConceptos.next()){
				// Jsoup strips markup and decodes entities before the same XML escaping used in
				// the file version.
				String StrDescripcion = Jsoup.parse(_rsConceptos.getString("DESCRIPCION")).text();
				sb.append("<cfdi:Concepto cantidad=\"" + _rsConceptos.getString("CANTIDAD") + "\" unidad=\"" + _rsConceptos.getString("UNIDAD") + "\" noIdentificacion=\"" + _rsConceptos.getString("CODIGO") + "\" descripcion=\"" + StrDescripcion.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\'", "&apos;")+ "\" valorUnitario=\"" + _rsConceptos.getString("PRECIO") + "\" importe=\"" + _rsConceptos.getString("IMPORTE") + "\">");
				if (!_rsConceptos.getString("PEDI_NUMERO").equals("")) {
					sb.append("<cfdi:InformacionAduanera" +
							(_rsConceptos.getString("PEDI_NUMERO").equals("") ? " numero=\"\"" : " numero=\"" + _rsConceptos.getString("PEDI_NUMERO") + "\"") +
							(_rsConceptos.getString("PEDI_FECHA").equals("") ? " fecha=\"\"" : " fecha=\"" + _rsConceptos.getString("PEDI_FECHA") + "\"") +
							(_rsConceptos.getString("PEDI_ADUANA").equals("") ? " aduana=\"\"" : " aduana=\"" + _rsConceptos.getString("PEDI_ADUANA") + "\"") + "/>");
				}
				sb.append("</cfdi:Concepto>") ;
			}
			sb.append("</cfdi:Conceptos>") ;
			// Both totals are written unconditionally here, so a document without retentions still
			// carries totalImpuestosRetenidos with the zero total.
			sb.append("<cfdi:Impuestos totalImpuestosRetenidos=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_DETALLE_IMPUESTO_RETENCION(" + _ID + ", TRUE)::NUMERIC, 2)") + "\" totalImpuestosTrasladados=\"" + DBconexion.strSP("SELECT TRUNC(SP_DOC_VENTA_DETALLE_IMPUESTO_RETENCION(" + _ID + ", FALSE)::NUMERIC, 2)") + "\">");
			// Retenciones appears only when non-local retention rows exist, using the same grouped
			// query as the file version.
			if(DBconexion.intSP("SELECT COUNT(1) FROM DOC_VENTA_DETALLE_IMPUESTO INNER JOIN DOC_IMPUESTO ON DOC_IMPUESTO.ID = DOC_VENTA_DETALLE_IMPUESTO.ID_DOC_IMPUESTO WHERE DOC_IMPUESTO.RETENCION IS TRUE AND DOC_IMPUESTO.IMPUESTOLOCAL = FALSE AND ID_DOC_VENTA_DETALLE IN( SELECT ID FROM DOC_VENTA_DETALLE WHERE ID_DOC_VENTA_ENCABEZADO = " + _ID + " )") > 0) {
				sb.append("<cfdi:Retenciones>");
				_rsRetenciones = DBconexion.exeQuery("SELECT " +
						" DOC_IMPUESTO.DESCRIPCION_SAT, " +
						" TRUNC(DOC_IMPUESTO.TASA, 2) AS TASA, " +
						" TRUNC(DOC_IMPUESTO.TASA_SAT, 2) AS TASA_SAT, " +
						" TRUNC(SUM(DOC_VENTA_DETALLE_IMPUESTO.IMPORTE - DOC_VENTA_DETALLE_IMPUESTO.DESCUENTO_GENERAL), 2) AS IMPORTES " +
						" FROM DOC_VENTA_DETALLE_IMPUESTO " +
						" INNER JOIN DOC_IMPUESTO ON DOC_IMPUESTO.ID = DOC_VENTA_DETALLE_IMPUESTO.ID_DOC_IMPUESTO " +
						" WHERE DOC_IMPUESTO.RETENCION IS TRUE AND DOC_IMPUESTO.IMPUESTOLOCAL = FALSE " +
						" AND ID_DOC_VENTA_DETALLE IN( SELECT ID FROM DOC_VENTA_DETALLE WHERE ID_DOC_VENTA_ENCABEZADO = " + _ID + " ) " +
						" GROUP BY DOC_IMPUESTO.DESCRIPCION_SAT, DOC_IMPUESTO.TASA, DOC_IMPUESTO.TASA_SAT ");
				while (_rsRetenciones.next()) {
					sb.append("<cfdi:Retencion impuesto=\"").append(_rsRetenciones.getString("DESCRIPCION_SAT")).append("\" importe=\"")
							.append(_rsRetenciones.getString("IMPORTES")).append("\"/>");
				}
				sb.append("</cfdi:Retenciones>");
			}
			// Traslados is opened before its query runs, so it is written even when there are no
			// transferred taxes, giving an empty element.
			sb.append("<cfdi:Traslados>");
			_rsImpuestos = DBconexion.exeQuery("	" +
					" SELECT " +
					" DOC_IMPUESTO.DESCRIPCION_SAT, " +
					" TRUNC(DOC_IMPUESTO.TASA, 2) AS TASA, " +
					" TRUNC(DOC_IMPUESTO.TASA_SAT, 2) AS TASA_SAT, " +
					" TRUNC(SUM(DOC_VENTA_DETALLE_IMPUESTO.IMPORTE - DOC_VENTA_DETALLE_IMPUESTO.DESCUENTO_GENERAL), 2) AS IMPORTES " +
					" FROM DOC_VENTA_DETALLE_IMPUESTO " +
					" INNER JOIN DOC_IMPUESTO ON DOC_IMPUESTO.ID = DOC_VENTA_DETALLE_IMPUESTO.ID_DOC_IMPUESTO " +
					" WHERE DOC_IMPUESTO.RETENCION IS FALSE AND DOC_IMPUESTO.IMPUESTOLOCAL = FALSE " +
					" AND ID_DOC_VENTA_DETALLE IN( SELECT ID FROM DOC_VENTA_DETALLE WHERE ID_DOC_VENTA_ENCABEZADO = " + _ID + " ) " +
					" GROUP BY DOC_IMPUESTO.DESCRIPCION_SAT, DOC_IMPUESTO.TASA, DOC_IMPUESTO.TASA_SAT ");
			while(_rsImpuestos.next()){
				sb.append((  "<cfdi:Traslado impuesto=\"" + _rsImpuestos.getString("DESCRIPCION_SAT") + "\" tasa=\"" + _rsImpuestos.getString("TASA_SAT") + "\" importe=\"" + _rsImpuestos.getString("IMPORTES") + "\" ></cfdi:Traslado>"));
			}
			sb.append("</cfdi:Traslados>");
			sb.append("</cfdi:Impuestos>");
			// Local taxes are used only when the net is positive; a zero or negative net gives an
			// empty Complemento. Inside this block the net is above zero, so TotaldeRetenciones
			// comes out as 0.0 and TotaldeTraslados carries the net.
			if (DBconexion.doubleSP("SELECT SP_DOC_VENTA_DETALLE_IMPUESTO_LOCAL(" + _ID + ")") > 0.0) {
				// Ungrouped per-row local taxes, as in the file version; the tab inside the string
				// only separates SQL tokens.
				_rsImpuestoLocal = DBconexion.exeQuery("select doc_venta_detalle_impuesto.importe, trunc(doc_impuesto.tasa, 2) as tasa, trunc(doc_impuesto.tasa_sat, 2) as tasa_sat, doc_impuesto.descripcion_sat, retencion from doc_venta_detalle_impuesto inner join doc_impuesto on doc_impuesto.id = doc_venta_detalle_impuesto.id_doc_impuesto where doc_impuesto.impuestolocal = true\tand id_doc_venta_detalle in(select id from doc_venta_detalle where id_doc_venta_encabezado = " + _ID + ")");
				sb.append(  "<cfdi:Complemento>") ;
				double ImpuestoLocal = DBconexion.doubleSP("SELECT SP_DOC_VENTA_DETALLE_IMPUESTO_LOCAL(" + _ID + ")");
				sb.append( "<implocal:ImpuestosLocales xmlns:implocal=\"http://www.sat.gob.mx/implocal\" xsi:schemaLocation=\"http://www.sat.gob.mx/implocal    http://www.sat.gob.mx/sitio_internet/cfd/implocal/implocal.xsd\" version=\"1.0\""
						+ "  TotaldeRetenciones=\"" +  ((ImpuestoLocal < 0.0) ? Math.abs(ImpuestoLocal) : 0.0) + "\""
						+ " TotaldeTraslados=\"" +	( (ImpuestoLocal > 0.0) ? ImpuestoLocal : 0.0)   + "\" >") ;
				while (_rsImpuestoLocal.next()) {
					// Per-row split by the retencion flag as in _creaXML, with importes printed
					// through Double.toString.
					if (_rsImpuestoLocal.getBoolean("retencion")) {
						sb.append(  "<implocal:RetencionesLocales ImpLocRetenido=\"" + _rsImpuestoLocal.getString("DESCRIPCION_SAT") + "\" "
								+ "TasadeRetencion=\"" + _rsImpuestoLocal.getString("TASA_SAT") + "\" "
								+ "Importe=\"" + _rsImpuestoLocal.getDouble("IMPORTE") + "\" />") ;
					} else {
						sb.append( "<implocal:TrasladosLocales ImpLocTrasladado=\"" + _rsImpuestoLocal.getString("DESCRIPCION_SAT") + "\" "
								+ "TasadeTraslado=\"" + _rsImpuestoLocal.getString("TASA_SAT") + "\" "
								+ "Importe=\"" + _rsImpuestoLocal.getDouble("IMPORTE") + "\" />") ;
					}
				}
				sb.append("</implocal:ImpuestosLocales>") ;
				sb.append(  "</cfdi:Complemento>") ;
			} else{
				sb.append(  "<cfdi:Complemento>") ;
				sb.append(  "</cfdi:Complemento>") ;
			}
			sb.append("</cfdi:Comprobante>") ;
		}

		return sb;
	}

    /**
     * Reads an XML file and joins selected attribute values with | in a fixed order, starting with
     * || and ending with ||. Values come after parsing, so an attribute written as A &amp; B
     * contributes A & B. Elements are matched by local name, so the cfdi prefix and namespace do
     * not matter, and children are visited in document order.
     */
    public static String _creaCadenaOriginal(String _NombreArchivo) throws ParserConfigurationException, SAXException, IOException, JDOMException {
        // The leading || is part of the result; every value appended below brings its own trailing
        // |.
        String _CadenaOriginal = "||";
        SAXBuilder builder = new SAXBuilder();
        // With this parser feature a file containing a DOCTYPE declaration is rejected and build
        // throws instead of returning a document.
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document bd_xml = builder.build(_NombreArchivo);
        Element raiz = bd_xml.getRootElement();

        // These root attributes are read unconditionally. getAttribute returns null for an absent
        // one, so a file without, say, descuento or NumCtaPago throws NullPointerException here.
        // serie, folio, sello, noCertificado, certificado and motivoDescuento are not read.
        _CadenaOriginal += raiz.getAttribute("version").getValue()+  "|";
        _CadenaOriginal += raiz.getAttribute("fecha").getValue()+  "|";
        _CadenaOriginal += raiz.getAttribute("tipoDeComprobante").getValue()+  "|";
        _CadenaOriginal += raiz.getAttribute("formaDePago").getValue()+  "|";
        // condicionesDePago is the one optional root attribute: when absent no value and no
        // separator are added, so the string simply closes up.
        if (raiz.getAttribute("condicionesDePago")!=null){
            _CadenaOriginal += raiz.getAttribute("condicionesDePago").getValue()+  "|";
        }
        _CadenaOriginal += raiz.getAttribute("subTotal").getValue()+  "|";
        _CadenaOriginal += raiz.getAttribute("descuento").getValue()+  "|";
        _CadenaOriginal += raiz.getAttribute("TipoCambio").getValue()+  "|";
        _CadenaOriginal += raiz.getAttribute("Moneda").getValue()+  "|";
        _CadenaOriginal += raiz.getAttribute("total").getValue()+  "|";
        _CadenaOriginal += raiz.getAttribute("metodoDePago").getValue()+  "|";
        _CadenaOriginal += raiz.getAttribute("LugarExpedicion").getValue()+  "|";
        _CadenaOriginal += raiz.getAttribute("NumCtaPago").getValue()+  "|";

        // getChildren returns a raw List, hence the casts to Element. Only Emisor, Receptor,
        // Conceptos and Impuestos children contribute; anything else, such as Complemento, is
        // passed over.
        List _Lista = raiz.getChildren();
        Iterator i = _Lista.iterator();
        while (i.hasNext()) {
            Element _Elemento = (Element) i.next();

            if (_Elemento.getName().equals("Emisor")){

                // rfc and nombre are required here in the same way as the root attributes.
                _CadenaOriginal += _Elemento.getAttribute("rfc").getValue()+  "|";
                _CadenaOriginal += _Elemento.getAttribute("nombre").getValue()+  "|";
                List _Emisor = _Elemento.getChildren();
                Iterator iEmisor = _Emisor.iterator();
                while (iEmisor.hasNext()){
                    Element _ElementoEmisor = (Element) iEmisor.next();
                    // Address attributes are appended in this fixed order whatever their order in
                    // the file, and an absent one adds nothing, not an empty field: an address
                    // without noInterior goes straight from noExterior to colonia. referencia is
                    // read when present, though _creaXML and _creaXMLWeb do not emit it.
                    if (_ElementoEmisor.getName().equals("DomicilioFiscal")){
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("calle") != null      ) ? _ElementoEmisor.getAttribute("calle").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("noExterior") != null ) ? _ElementoEmisor.getAttribute("noExterior").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("noInterior") != null ) ? _ElementoEmisor.getAttribute("noInterior").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("colonia") != null    ) ? _ElementoEmisor.getAttribute("colonia").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("localidad") != null  ) ? _ElementoEmisor.getAttribute("localidad").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("referencia") != null ) ? _ElementoEmisor.getAttribute("referencia").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("municipio") != null  ) ? _ElementoEmisor.getAttribute("municipio").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("estado") != null     ) ? _ElementoEmisor.getAttribute("estado").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("pais") != null       ) ? _ElementoEmisor.getAttribute("pais").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("codigoPostal") != null) ? _ElementoEmisor.getAttribute("codigoPostal").getValue() + "|" : "");
                    }
                    else if (_ElementoEmisor.getName().equals("ExpedidoEn")){
                        // ExpedidoEn follows the same pattern, so a file from _creaXML, where both
                        // elements carry the same values, lists the company address twice.
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("calle") != null      ) ? _ElementoEmisor.getAttribute("calle").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("noExterior") != null ) ? _ElementoEmisor.getAttribute("noExterior").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("noInterior") != null ) ? _ElementoEmisor.getAttribute("noInterior").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("colonia") != null    ) ? _ElementoEmisor.getAttribute("colonia").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("localidad") != null  ) ? _ElementoEmisor.getAttribute("localidad").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("referencia") != null ) ? _ElementoEmisor.getAttribute("referencia").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("municipio") != null  ) ? _ElementoEmisor.getAttribute("municipio").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("estado") != null     ) ? _ElementoEmisor.getAttribute("estado").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("pais") != null       ) ? _ElementoEmisor.getAttribute("pais").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("codigoPostal") != null) ? _ElementoEmisor.getAttribute("codigoPostal").getValue() + "|" : "");
                    }else if (_ElementoEmisor.getName().equals("RegimenFiscal")){
                        // Each RegimenFiscal child adds its Regimen value when present.
                        _CadenaOriginal += ((_ElementoEmisor.getAttribute("Regimen") != null    ) ? _ElementoEmisor.getAttribute("Regimen").getValue() + "|" : "");
                    }
                }

            }else if (_Elemento.getName().equals("Receptor")){
                _CadenaOriginal += _Elemento.getAttribute("rfc").getValue()+  "|";
                _CadenaOriginal += _Elemento.getAttribute("nombre").getValue()+  "|";
                List _Receptor = _Elemento.getChildren();
                Iterator iReceptor = _Receptor.iterator();
                while (iReceptor.hasNext()){
                    Element _ElementoReceptor = (Element) iReceptor.next();
                    // The receiver address uses the same field order and the same skipping of
                    // absent attributes as the issuer's.
                    if (_ElementoReceptor.getName().equals("Domicilio")){
                        _CadenaOriginal += ((_ElementoReceptor.getAttribute("calle") != null        ) ? _ElementoReceptor.getAttribute("calle").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoReceptor.getAttribute("noExterior") != null   ) ? _ElementoReceptor.getAttribute("noExterior").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoReceptor.getAttribute("noInterior") != null   ) ? _ElementoReceptor.getAttribute("noInterior").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoReceptor.getAttribute("colonia") != null      ) ? _ElementoReceptor.getAttribute("colonia").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoReceptor.getAttribute("localidad") != null    ) ? _ElementoReceptor.getAttribute("localidad").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoReceptor.getAttribute("referencia") != null   ) ? _ElementoReceptor.getAttribute("referencia").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoReceptor.getAttribute("municipio") != null    ) ? _ElementoReceptor.getAttribute("municipio").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoReceptor.getAttribute("estado") != null       ) ? _ElementoReceptor.getAttribute("estado").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoReceptor.getAttribute("pais") != null         ) ? _ElementoReceptor.getAttribute("pais").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoReceptor.getAttribute("codigoPostal") != null ) ? _ElementoReceptor.getAttribute("codigoPostal").getValue() + "|" : "");
                    }
                }

            }else if (_Elemento.getName().equals("Conceptos")){
                List _Conceptos = _Elemento.getChildren();
                Iterator iConceptos = _Conceptos.iterator();
                while (iConceptos.hasNext()){
                    Element _ElementoConceptos = (Element) iConceptos.next();
                    if (_ElementoConceptos.getName().equals("Concepto")){
                        // Concept fields are taken in the order cantidad, unidad,
                        // noIdentificacion, descripcion, valorUnitario, importe, each only if
                        // present; a concept from _creaXML therefore contributes six fields,
                        // followed by any customs data.
                        _CadenaOriginal += ((_ElementoConceptos.getAttribute("cantidad") != null        ) ? _ElementoConceptos.getAttribute("cantidad").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoConceptos.getAttribute("unidad") != null          ) ? _ElementoConceptos.getAttribute("unidad").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoConceptos.getAttribute("noIdentificacion") != null) ? _ElementoConceptos.getAttribute("noIdentificacion").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoConceptos.getAttribute("descripcion") != null     ) ? _ElementoConceptos.getAttribute("descripcion").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoConceptos.getAttribute("valorUnitario") != null   ) ? _ElementoConceptos.getAttribute("valorUnitario").getValue() + "|" : "");
                        _CadenaOriginal += ((_ElementoConceptos.getAttribute("importe") != null         ) ? _ElementoConceptos.getAttribute("importe").getValue() + "|" : "");
                        // Nested children add customs data (numero, fecha, aduana), a property
                        // account number, or a Parte with its own fields and customs data;
                        // ComplementoConcepto is matched but contributes nothing.
                        List _Concepto = _ElementoConceptos.getChildren();
                        Iterator iConcepto = _Concepto.iterator();
                        while(iConcepto.hasNext()){

                            Element _ElementoConcepto = (Element) iConcepto.next();
                            if (_ElementoConcepto.getName().equals("InformacionAduanera")){
                                _CadenaOriginal += ((_ElementoConcepto.getAttribute("numero") != null   ) ? _ElementoConcepto.getAttribute("numero").getValue() + "|" : "");
                                _CadenaOriginal += ((_ElementoConcepto.getAttribute("fecha") != null    ) ? _ElementoConcepto.getAttribute("fecha").getValue() + "|" : "");
                                _CadenaOriginal += ((_ElementoConcepto.getAttribute("aduana") != null   ) ? _ElementoConcepto.getAttribute("aduana").getValue() + "|" : "");
                            }else if (_ElementoConcepto.getName().equals("CuentaPredial")){
                                _CadenaOriginal += ((_ElementoConcepto.getAttribute("numero") != null   ) ? _ElementoConcepto.getAttribute("numero").getValue() + "|" : "");
                            }else if (_ElementoConcepto.getName().equals("ComplementoConcepto")){

                            }else if (_ElementoConcepto.getName().equals("Parte")){
                                // Parte uses the same six fields as Concepto, then its own
                                // InformacionAduanera children.
                                _CadenaOriginal += ((_ElementoConcepto.getAttribute("cantidad") != null         ) ? _ElementoConcepto.getAttribute("cantidad").getValue() + "|" : "");
                                _CadenaOriginal += ((_ElementoConcepto.getAttribute("unidad") != null           ) ? _ElementoConcepto.getAttribute("unidad").getValue() + "|" : "");
                                _CadenaOriginal += ((_ElementoConcepto.getAttribute("noIdentificacion") != null ) ? _ElementoConcepto.getAttribute("noIdentificacion").getValue() + "|" : "");
                                _CadenaOriginal += ((_ElementoConcepto.getAttribute("descripcion") != null      ) ? _ElementoConcepto.getAttribute("descripcion").getValue() + "|" : "");
                                _CadenaOriginal += ((_ElementoConcepto.getAttribute("valorUnitario") != null    ) ? _ElementoConcepto.getAttribute("valorUnitario").getValue() + "|" : "");
                                _CadenaOriginal += ((_ElementoConcepto.getAttribute("importe") != null          ) ? _ElementoConcepto.getAttribute("importe").getValue() + "|" : "");
                                List _Parte = _ElementoConcepto.getChildren();
                                Iterator iParte = _Parte.iterator();
                                while(iParte.hasNext()){
                                    Element _ElementoParte = (Element) iParte.next();
                                    if (_ElementoParte.getName().equals("InformacionAduanera")){
                                        _CadenaOriginal += ((_ElementoParte.getAttribute("numero") != null  ) ? _ElementoParte.getAttribute("numero").getValue() + "|" : "");
                                        _CadenaOriginal += ((_ElementoParte.getAttribute("fecha") != null   ) ? _ElementoParte.getAttribute("fecha").getValue() + "|" : "");
                                        _CadenaOriginal += ((_ElementoParte.getAttribute("aduana") != null  ) ? _ElementoParte.getAttribute("aduana").getValue() + "|" : "");
                                    }

                                }
                            }
                        }

                    }
                }
            }else if (_Elemento.getName().equals("Impuestos")){
                // Inside Impuestos, Retencion entries contribute impuesto and importe, and
                // Traslado entries impuesto, tasa and importe, in the document order of their
                // parent elements.
                List _Impuestos = _Elemento.getChildren();
                Iterator iImpuestos = _Impuestos.iterator();
                while (iImpuestos.hasNext()){
                    Element _ElementoImpuestos = (Element) iImpuestos.next();
                    
                    if (_ElementoImpuestos.getName().equals("Retenciones")){
                        List _Retenciones = _ElementoImpuestos.getChildren();
                        Iterator iRetenciones = _Retenciones.iterator();
                        while(iRetenciones.hasNext()){
                            Element _ElementoRetenciones = (Element) iRetenciones.next();
                            if (_ElementoRetenciones.getName().equals("Retencion")){
                                _CadenaOriginal += ((_ElementoRetenciones.getAttribute("impuesto") != null) ? _ElementoRetenciones.getAttribute("impuesto").getValue() + "|" : "");
                                _CadenaOriginal += ((_ElementoRetenciones.getAttribute("importe") != null ) ? _ElementoRetenciones.getAttribute("importe").getValue() + "|" : "");
                            }
                        }
                    }else if (_ElementoImpuestos.getName().equals("Traslados")){
                        // The retained total is read from the Impuestos element itself at the
                        // moment its Traslados child is met, so if Traslados came before
                        // Retenciones in the file, the total would precede the Retencion entries
                        // too.
                        _CadenaOriginal += ((_Elemento.getAttribute("totalImpuestosRetenidos") != null     ) ? _Elemento.getAttribute("totalImpuestosRetenidos").getValue() + "|" : "");
                        List _Traslados = _ElementoImpuestos.getChildren();
                        Iterator iTraslados = _Traslados.iterator();
                        while(iTraslados.hasNext()){
                            Element _ElementoTraslados = (Element) iTraslados.next();
                            if (_ElementoTraslados.getName().equals("Traslado")){
                                _CadenaOriginal += ((_ElementoTraslados.getAttribute("impuesto") != null    ) ? _ElementoTraslados.getAttribute("impuesto").getValue() + "|" : "");
                                _CadenaOriginal += ((_ElementoTraslados.getAttribute("tasa") != null        ) ? _ElementoTraslados.getAttribute("tasa").getValue() + "|" : "");
                                _CadenaOriginal += ((_ElementoTraslados.getAttribute("importe") != null     ) ? _ElementoTraslados.getAttribute("importe").getValue() + "|" : "");
                            }
                        }
                    }

                }

                // totalImpuestosRetenidos goes between the Retencion and the Traslado entries, and
                // after the Retencion entries when there is no Traslados element.
                _CadenaOriginal += ((_Elemento.getAttribute("totalImpuestosRetenidos") != null && _Elemento.getChild("Traslados", _Elemento.getNamespace()) == null) ? _Elemento.getAttribute("totalImpuestosRetenidos").getValue() + "|" : "");
                // The transferred total closes the tax section and is the last value. With one ISR
                // retention of 10.00 and one IVA transfer at 16.00 of 160.00, the ending is
                // ISR|10.00|10.00|IVA|16.00|160.00|160.00 followed by the final ||.
                _CadenaOriginal += ((_Elemento.getAttribute("totalImpuestosTrasladados") != null   ) ? _Elemento.getAttribute("totalImpuestosTrasladados").getValue() + "|" : "");
            }
        }
        // Fin de la cadena original
        _CadenaOriginal +="|";
        // Nothing is escaped or trimmed, so whitespace inside values is kept as parsed.
        return _CadenaOriginal;
    }
	
	/**
	 * Parses the file, sets sello and certificado on the root and writes the whole document to
	 * Facturas33/FacturaSelladaCFDi.xml. The source file is left as it was, and every call
	 * overwrites the same target, so sealing a second invoice replaces the first sealed file.
	 */
	public static void _AgregaSelloDigital(String _NombreArchivo , String _Sello , String _Folio , String _Certificado) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException {
		SAXBuilder builder = new SAXBuilder();
		// Rejects files with a DOCTYPE declaration, as in _creaCadenaOriginal.
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document Doc = builder.build(_NombreArchivo);
		Element raiz = Doc.getRootElement();
		// setAttribute replaces an existing attribute of the same name, so the empty placeholders
		// written by _creaXML become the given seal and certificate.
		raiz.setAttribute("sello", _Sello);
		raiz.setAttribute("certificado", _Certificado);
		// With no Format given, JDOM writes the document in its raw format with UTF-8 encoding.
		XMLOutputter xml_out = new XMLOutputter();
		// The Facturas33 folder must exist; try-with-resources closes the stream even when output
		// throws.
		try (FileOutputStream file_os = new FileOutputStream("Facturas33/FacturaSelladaCFDi.xml")) {
			xml_out.output(Doc, file_os);
		}
	}


	/**
	 * Same sealing as _AgregaSelloDigital, but the output name carries the folio: folio 57 is
	 * written to Nominas12/ReciboSelladoCFDi57.xml, so receipts with different folios do not
	 * overwrite each other.
	 */
	public static void _AgregaSelloDigitalNomina12(String _NombreArchivo , String _Sello , String _Folio , String _Certificado) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document Doc = builder.build(_NombreArchivo);
		Element raiz = Doc.getRootElement();
		raiz.setAttribute("sello", _Sello);
		raiz.setAttribute("certificado", _Certificado);
		XMLOutputter xml_out = new XMLOutputter();
		try (FileOutputStream file_os = new FileOutputStream("Nominas12/ReciboSelladoCFDi" + _Folio + ".xml")) {
			xml_out.output(Doc, file_os);
		}
	}

	/**
	 * Like the Nomina12 variant but writing under the Nominas folder, for example
	 * Nominas/ReciboSelladoCFDi57.xml for folio 57.
	 */
	public static void _AgregaSelloDigitalNomina(String _NombreArchivo , String _Sello , String _Folio , String _Certificado) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document Doc = builder.build(_NombreArchivo);
		Element raiz = Doc.getRootElement();
		raiz.setAttribute("sello", _Sello);
		raiz.setAttribute("certificado", _Certificado);
		XMLOutputter xml_out = new XMLOutputter();
		try (FileOutputStream file_os = new FileOutputStream("Nominas/ReciboSelladoCFDi" + _Folio + ".xml")) {
			xml_out.output(Doc, file_os);
		}
	}

	/**
	 * Decrypts a password-protected PKCS#8 private key read from _In with the commons-ssl PKCS8Key
	 * class and returns the decrypted key bytes. The constructor consumes the stream, which is not
	 * closed here.
	 */
	public static byte[] getBytes(InputStream _In, char[] _Password) throws GeneralSecurityException, IOException {
		PKCS8Key _pkcs = new PKCS8Key(_In, _Password);
		return _pkcs.getDecryptedBytes();
	}
}
