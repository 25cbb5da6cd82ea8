/*
 * Rewrites an XML file in place, replacing any existing Addenda element under the root with one
 * built from database rows that describe elements and attributes for one sale document.
 * _AgregaAddenda parses the file into the static doc, removes the old Addenda, and asks _Addenda
 * for the new root, then writes doc back to the same path. _Elemento walks
 * CLIENTE_ADDENDA_ELEMENTO rows depth-first by ID_PADRE, hands rows flagged RECURSIVO to
 * _ElementoRecursivo (one copy per sale detail line), and calls _Atributo for attributes. Each
 * text or attribute value comes from a CONTENIDO code: "f{v}=" variable lookup, ":CONTADOR"
 * counter, ":" SQL, or a literal. Every helper builds nodes through the static doc and shares
 * _CONTADOR, so _AgregaAddenda must run first and two builds cannot overlap.
 */
package xook.sia.cfd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom.JDOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import xook.sia.basedatos.conexion;

public class clsAddenda {

    private static int _ID = -1;
    /**
     * Set by _AgregaAddenda on each call; the helpers never read it.
     */
    private static DocumentBuilder docBuilder;
    /**
     * Document being edited; set by _AgregaAddenda and used by every helper to create nodes, so
     * the helpers fail with a null doc if called before it.
     */
    private static Document doc;
    /**
     * Running counter for ":CONTADOR" codes, reset to 1 per file and incremented on each use in
     * elements and attributes alike, so numbers follow build order: three detail lines each with a
     * counter child get 1, 2, 3.
     */
    private static int _CONTADOR = 1;

    public static void _AgregaAddenda(conexion DBconexion, String _NombreArchivo, String folio, int id) {
	throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds the Addenda root element; top-level template rows are those whose ID_PADRE is 0.
     */
    private static Element _Addenda(conexion DBconexion, int _ID_DOC_VENTA_ENCABEZADO, int _ID_CLIENTE_ADDENDA) throws IOException, SQLException, ParserConfigurationException {
		Element rootElement = null;

		// Tipo de comprobante 3 usa el prefijo cfdi
		if (DBconexion.intSP("SELECT ID_DOC_TIPO_COMPROBANTE FROM DOC_TIPO WHERE ID = (SELECT ID_DOC_TIPO FROM DOC_VENTA_ENCABEZADO WHERE ID = " + _ID_DOC_VENTA_ENCABEZADO + ")") == 3) {
		    rootElement = doc.createElement("cfdi:Addenda");
		} else {
		    rootElement = doc.createElement("Addenda");
		}

		ResultSet _rsAddenda = DBconexion.exeQuery("SELECT ID, DESCRIPCION, VALOR FROM CLIENTE_ADDENDA WHERE ID = " + _ID_CLIENTE_ADDENDA);

		while (_rsAddenda.next()) {

		    // Text is set before _Elemento appends children, because setTextContent removes
		    // existing children; calling it afterwards would erase the built subtree.
		    rootElement.setTextContent(_rsAddenda.getString("VALOR"));
		    _Elemento(DBconexion, rootElement, _rsAddenda.getInt("ID"), 0, _ID_DOC_VENTA_ENCABEZADO);

		}

		return rootElement;
    }

    /**
     * Emits one element per non-recursive child row of _Padre in ORDEN order, then recurses with
     * the new row's ID as parent, so nesting mirrors the ID_PADRE links.
     */
    private static void _Elemento(conexion DBconexion, Element _Elemento, int _ID_CLIENTE_ADDENDA, int _Padre, int _ID_DOC_VENTA_ENCABEZADO) throws IOException, SQLException {

		ResultSet _rs = DBconexion.exeQuery("SELECT ID, DESCRIPCION, RECURSIVO, ID_PADRE, IDENTIFICADOR, CONTENIDO, NAMESPACE, NAMESPACE2, SCHEMALOCATION, OBLIGATORIO FROM CLIENTE_ADDENDA_ELEMENTO WHERE ID_PADRE = " + _Padre + " AND ID_CLIENTE_ADDENDA = " + _ID_CLIENTE_ADDENDA + "  ORDER BY ORDEN");

		while (_rs.next()) {
		    if (_rs.getBoolean("RECURSIVO")) {
				_ElementoRecursivo(DBconexion, _Elemento, _ID_CLIENTE_ADDENDA, _rs.getInt("ID"), _ID_DOC_VENTA_ENCABEZADO);
		    } else {

				Element _NuevoElemento = doc.createElement(_rs.getString("IDENTIFICADOR") + ":" + _rs.getString("DESCRIPCION"));

				// Passing -1 as the detail id makes _Atributo use its header branch.
				_Atributo(DBconexion, _NuevoElemento, _rs.getInt("ID"), -1, _ID_DOC_VENTA_ENCABEZADO);

				// substring(5) strips the "f{v}=" prefix, so "f{v}=PEDIDO" looks up the sale's
				// variable named PEDIDO.
				if (_rs.getString("CONTENIDO").startsWith("f{v}=")) {
				    String _VALOR = DBconexion.strSP("SELECT DOC_VENTA_ENCABEZADO_VAR.VALOR FROM DOC_VENTA_ENCABEZADO_VAR INNER JOIN DOC_VENTA_VARIABLE ON DOC_VENTA_VARIABLE.ID = DOC_VENTA_ENCABEZADO_VAR.ID_DOC_VENTA_VARIABLE WHERE DOC_VENTA_VARIABLE.NOMBRE = '" + _rs.getString("CONTENIDO").substring(5) + "' AND ID_DOC_VENTA_ENCABEZADO = " + _ID_DOC_VENTA_ENCABEZADO);
				    if (!_VALOR.equals("")) {
					_NuevoElemento.setTextContent(_VALOR);
				    } else {
					// An empty value skips the element and all its children unless the row is
					// OBLIGATORIO, in which case an empty element is kept.
					if (!_rs.getBoolean("OBLIGATORIO")) {
					    continue;
					}
				    }
				} else {
				    // Compared case-insensitively; the current counter value is used and then
				    // incremented.
				    if (_rs.getString("CONTENIDO").toUpperCase().equals(":CONTADOR")) {
						String _VALOR = String.valueOf(_CONTADOR++);
						if (!_VALOR.equals("")) {
						    _NuevoElemento.setTextContent(_VALOR);
						}
					    } else {
					if (_rs.getString("CONTENIDO").startsWith(":")) {
					    // Any other ":" code is run as SQL after replacing placeholders; at this
					    // level __ID_DOC_VENTA_DETALLE__ becomes _Padre, the parent template row's
					    // ID.
					    String _VALOR = DBconexion.strSP(_rs.getString("CONTENIDO").substring(1).replaceAll("__ID_DOC_VENTA_ENCABEZADO__", String.valueOf(_ID_DOC_VENTA_ENCABEZADO)).replaceAll("__ID_DOC_VENTA_DETALLE__", String.valueOf(_Padre)));
					    if (!_VALOR.equals("")) {
						_NuevoElemento.setTextContent(_VALOR);
					    }
					} else {
					    if (!_rs.getString("CONTENIDO").equals("")) {
						_NuevoElemento.setTextContent(_rs.getString("CONTENIDO"));
					    }
					}
				    }
				}

				// Appended before recursing so the children land inside this element.
				_Elemento.appendChild(_NuevoElemento);
				_Elemento(DBconexion, _NuevoElemento, _ID_CLIENTE_ADDENDA, _rs.getInt("ID"), _ID_DOC_VENTA_ENCABEZADO);
		    }
		}

    }

    /**
     * Emits one copy of template row _ID for every detail line of the sale; only lines matching a
     * product and unit through the inner joins are counted. Only the template's direct children
     * are read here; their own children and RECURSIVO flags are not, and OBLIGATORIO is not
     * selected, so empty values leave elements empty instead of skipping them.
     */
    private static void _ElementoRecursivo(conexion DBconexion, Element _Elemento, int _ID_CLIENTE_ADDENDA, int _ID, int _ID_DOC_VENTA_ENCABEZADO) throws IOException, SQLException {

		ResultSet _rsConceptos = DBconexion.exeQuery("SELECT DOC_VENTA_DETALLE.ID FROM DOC_VENTA_DETALLE INNER JOIN INV_PRODUCTO ON INV_PRODUCTO.ID = DOC_VENTA_DETALLE.ID_INV_PRODUCTO INNER JOIN PRODUCTO_UNIDAD ON PRODUCTO_UNIDAD.ID = ID_PRODUCTO_UNIDAD_SALIDA WHERE ID_DOC_VENTA_ENCABEZADO = " + _ID_DOC_VENTA_ENCABEZADO);
		while (_rsConceptos.next()) {
		    ResultSet _rs = DBconexion.exeQuery("SELECT ID, DESCRIPCION, RECURSIVO, ID_PADRE, IDENTIFICADOR, CONTENIDO, NAMESPACE, NAMESPACE2, SCHEMALOCATION FROM CLIENTE_ADDENDA_ELEMENTO WHERE ID = " + _ID + " AND ID_CLIENTE_ADDENDA = " + _ID_CLIENTE_ADDENDA + "  ORDER BY ORDEN");

		    while (_rs.next()) {

				System.out.println("Elemento: " + _rs.getString("DESCRIPCION"));
				Element _NuevoElemento = doc.createElement(_rs.getString("IDENTIFICADOR") + ":" + _rs.getString("DESCRIPCION"));

				ResultSet _rsHijos = DBconexion.exeQuery("SELECT ID, DESCRIPCION, RECURSIVO, ID_PADRE, IDENTIFICADOR, CONTENIDO, NAMESPACE, NAMESPACE2, SCHEMALOCATION FROM CLIENTE_ADDENDA_ELEMENTO WHERE ID_PADRE = " + _rs.getInt("ID") + " AND ID_CLIENTE_ADDENDA = " + _ID_CLIENTE_ADDENDA + "  ORDER BY ORDEN");
				while (_rsHijos.next()) {
				    Element _NuevoElementoHijo = doc.createElement(_rsHijos.getString("IDENTIFICADOR") + ":" + _rsHijos.getString("DESCRIPCION"));

				    // A positive detail id makes _Atributo use its detail-line branch for this
				    // copy.
				    _Atributo(DBconexion, _NuevoElementoHijo, _rsHijos.getInt("ID"), _rsConceptos.getInt("ID"), _ID_DOC_VENTA_ENCABEZADO);

				    if (_rsHijos.getString("CONTENIDO").startsWith("f{v}=")) {
						String _VALOR = DBconexion.strSP("SELECT DOC_VENTA_ENCABEZADO_VAR.VALOR FROM DOC_VENTA_ENCABEZADO_VAR INNER JOIN DOC_VENTA_VARIABLE ON DOC_VENTA_VARIABLE.ID = DOC_VENTA_ENCABEZADO_VAR.ID_DOC_VENTA_VARIABLE WHERE DOC_VENTA_VARIABLE.NOMBRE = '" + _rsHijos.getString("CONTENIDO").substring(5) + "' AND ID_DOC_VENTA_ENCABEZADO = " + _ID_DOC_VENTA_ENCABEZADO);
						if (!_VALOR.equals("")) {
						    _NuevoElementoHijo.setTextContent(_VALOR);
						}

					    } else {
					// The exact ":CONTADOR" test runs before the ":CONTADOR,D" prefix test, so the
					// plain code never reaches the padding branch.
					if (_rsHijos.getString("CONTENIDO").toUpperCase().equals(":CONTADOR")) {
					    String _VALOR = String.valueOf(_CONTADOR++);
					    if (!_VALOR.equals("")) {
						_NuevoElementoHijo.setTextContent(_VALOR);
					    }
					} else {
					    if (_rsHijos.getString("CONTENIDO").toUpperCase().startsWith(":CONTADOR,D")) {
						String _VALOR = String.valueOf(_CONTADOR++);
						if (!_VALOR.equals("")) {
						    // The digits after ",D" give the width for database lpad:
						    // ":CONTADOR,D4" with counter 7 yields "0007".
						    _NuevoElementoHijo.setTextContent(DBconexion.strSP("select lpad('" + _VALOR + "', split_part('" + _rsHijos.getString("CONTENIDO").toUpperCase() + "', ':CONTADOR,D', 2)::int, '0')"));
						}
					    } else {
						if (_rsHijos.getString("CONTENIDO").startsWith(":")) {
						    // Here __ID_DOC_VENTA_DETALLE__ becomes the current detail line's ID,
						    // so each copy reads its own line.
						    String _VALOR = DBconexion.strSP(_rsHijos.getString("CONTENIDO").substring(1).replaceAll("__ID_DOC_VENTA_ENCABEZADO__", String.valueOf(_ID_DOC_VENTA_ENCABEZADO)).replaceAll("__ID_DOC_VENTA_DETALLE__", _rsConceptos.getString("ID")));
						    if (!_VALOR.equals("")) {
							_NuevoElementoHijo.setTextContent(_VALOR);
						    }
						} else {
						    if (!_rsHijos.getString("CONTENIDO").equals("")) {
							_NuevoElementoHijo.setTextContent(_rsHijos.getString("CONTENIDO"));
						    }
						}
					    }
					}
				    }
				    _NuevoElemento.appendChild(_NuevoElementoHijo);
				}

				// Attributes of the copy are filled only after its children are built.
				_Atributo(DBconexion, _NuevoElemento, _rs.getInt("ID"), _rsConceptos.getInt("ID"), _ID_DOC_VENTA_ENCABEZADO);

				if (_rs.getString("CONTENIDO").startsWith("f{v}=")) {
				    String _VALOR = DBconexion.strSP("SELECT DOC_VENTA_ENCABEZADO_VAR.VALOR FROM DOC_VENTA_ENCABEZADO_VAR INNER JOIN DOC_VENTA_VARIABLE ON DOC_VENTA_VARIABLE.ID = DOC_VENTA_ENCABEZADO_VAR.ID_DOC_VENTA_VARIABLE WHERE DOC_VENTA_VARIABLE.NOMBRE = '" + _rs.getString("CONTENIDO").substring(5) + "' AND ID_DOC_VENTA_ENCABEZADO = " + _ID_DOC_VENTA_ENCABEZADO);
				    if (!_VALOR.equals("")) {
					// Text is added as a node, not with setTextContent, because that would remove
					// the child elements already appended; the text therefore follows them.
					_NuevoElemento.appendChild(doc.createTextNode(_VALOR));
				    }

				} else {
				    if (_rs.getString("CONTENIDO").toUpperCase().equals(":CONTADOR")) {
					String _VALOR = String.valueOf(_CONTADOR++);
					if (!_VALOR.equals("")) {
					    _NuevoElemento.appendChild(doc.createTextNode(_VALOR));
					}
				    } else {
					if (_rs.getString("CONTENIDO").startsWith(":")) {
					    String _VALOR = DBconexion.strSP(_rs.getString("CONTENIDO").substring(1).replaceAll("__ID_DOC_VENTA_ENCABEZADO__", String.valueOf(_ID_DOC_VENTA_ENCABEZADO)).replaceAll("__ID_DOC_VENTA_DETALLE__", _rsConceptos.getString("ID")));
					    if (!_VALOR.equals("")) {
						_NuevoElemento.appendChild(doc.createTextNode(_VALOR));
					    }
					} else {
					    if (!_rs.getString("CONTENIDO").equals("")) {
						_NuevoElemento.appendChild(doc.createTextNode(_rs.getString("CONTENIDO")));
					    }
					}
				    }
				}
				// Each detail line appends its copy to the same parent, one after another.
				_Elemento.appendChild(_NuevoElemento);
		    }

		}

    }

    /**
     * Sets attributes from the CLIENTE_ADDENDA_ATRIBUTO rows of element _Elemento, ordered by
     * orden then id; a repeated DESCRIPCION keeps the last value. A positive _ID_DETALLE selects
     * detail-line codes, anything else selects header codes.
     */
    private static void _Atributo(conexion DBconexion, Element _AddElemento, int _Elemento, int _ID_DETALLE, int _ID_DOC_VENTA_ENCABEZADO) throws IOException, SQLException {

		ResultSet _rs = DBconexion.exeQuery("select id, descripcion, contenido from cliente_addenda_atributo where id_cliente_addenda_elemento = " + _Elemento + " order by orden, id");
		while (_rs.next()) {
		    if (_ID_DETALLE > 0) {
				// In detail mode ":CONTADOR" consumes the shared counter as element text does.
				if (_rs.getString("CONTENIDO").toUpperCase().equals(":CONTADOR")) {
				    String _VALOR = String.valueOf(_CONTADOR++);
				    if (!_VALOR.equals("")) {
						_AddElemento.setAttribute(_rs.getString("DESCRIPCION"), _VALOR);
				    }
				} else {
				    if (_rs.getString("CONTENIDO").startsWith("f{v}=")) {

						String _VALOR = DBconexion.strSP("SELECT DOC_VENTA_ENCABEZADO_VAR.VALOR FROM DOC_VENTA_ENCABEZADO_VAR INNER JOIN DOC_VENTA_VARIABLE ON DOC_VENTA_VARIABLE.ID = DOC_VENTA_ENCABEZADO_VAR.ID_DOC_VENTA_VARIABLE WHERE DOC_VENTA_VARIABLE.NOMBRE = '" + _rs.getString("CONTENIDO").substring(5) + "' AND ID_DOC_VENTA_ENCABEZADO = " + _ID_DOC_VENTA_ENCABEZADO);
						if (!_VALOR.equals("")) {
						    _AddElemento.setAttribute(_rs.getString("DESCRIPCION"), _VALOR);
						}
				    } else {
					if (_rs.getString("CONTENIDO").startsWith(":")) {
					    // The text after ":" is placed as a column expression over the detail line
					    // joined to its header, product, product codes and unit; LIMIT 1 keeps one
					    // row when a product has several codes.
					    String _VALOR = DBconexion.strSP("SELECT " + _rs.getString("CONTENIDO").substring(1) + " FROM DOC_VENTA_DETALLE INNER JOIN DOC_VENTA_ENCABEZADO ON DOC_VENTA_ENCABEZADO.ID = DOC_VENTA_DETALLE.ID_DOC_VENTA_ENCABEZADO INNER JOIN INV_PRODUCTO ON INV_PRODUCTO.ID = DOC_VENTA_DETALLE.ID_INV_PRODUCTO INNER JOIN INV_PRODUCTO_CODIGO ON INV_PRODUCTO_CODIGO.ID_INV_PRODUCTO = INV_PRODUCTO.ID INNER JOIN PRODUCTO_UNIDAD ON PRODUCTO_UNIDAD.ID = INV_PRODUCTO.ID_PRODUCTO_UNIDAD_SALIDA WHERE DOC_VENTA_DETALLE.ID = " + _ID_DETALLE + " LIMIT 1");
					    if (!_VALOR.equals("")) {
						_AddElemento.setAttribute(_rs.getString("DESCRIPCION"), _VALOR);
					    }
					} else {
					    if (!_rs.getString("CONTENIDO").equals("")) {
						_AddElemento.setAttribute(_rs.getString("DESCRIPCION"), _rs.getString("CONTENIDO"));
					    }
					}

				    }
				}

		    } else {
				// In header mode the keywords TOTAL, IMPUESTO, SUBTOTAL, IMPORTECONLETRA and
				// ORDENCOMPRA map to database functions or columns, amounts truncated to 2
				// decimals and a null ORDENCOMPRA becoming empty. Anything else is evaluated as an
				// expression over header, document type, client and currency. The TEMPO subqueries
				// provide empty columns named like the keywords so the ELSE branch, which still
				// contains the keyword as an expression, parses.
				if (_rs.getString("CONTENIDO").startsWith(":")) {
				    String _VALOR = DBconexion.strSP("SELECT " + " CASE WHEN '" + _rs.getString("CONTENIDO").substring(1) + "' = 'TOTAL' THEN TRUNC(SP_DOC_VENTA_ENCABEZADO_TOTAL_SELECT(DOC_VENTA_ENCABEZADO.ID)::NUMERIC, 2)::VARCHAR WHEN '" + _rs.getString("CONTENIDO").substring(1) + "' = 'IMPUESTO' THEN TRUNC(sp_doc_venta_detalle_impuesto_select(DOC_VENTA_ENCABEZADO.ID)::NUMERIC, 2)::VARCHAR WHEN '" + _rs.getString("CONTENIDO").substring(1) + "' = 'SUBTOTAL' THEN TRUNC(sp_doc_venta_encabezado_select_subtotal(DOC_VENTA_ENCABEZADO.ID)::NUMERIC, 2)::VARCHAR WHEN '" + _rs.getString("CONTENIDO").substring(1) + "' = 'IMPORTECONLETRA' THEN cantidadconletra_moneda(TRUNC(SP_DOC_VENTA_ENCABEZADO_TOTAL_SELECT(DOC_VENTA_ENCABEZADO.ID)::NUMERIC, 2), DOC_VENTA_ENCABEZADO.ID_FIN_MONEDA)::VARCHAR " + "WHEN '" + _rs.getString("CONTENIDO").substring(1) + "' = 'ORDENCOMPRA' THEN (CASE WHEN DOC_VENTA_ENCABEZADO.ORDENCOMPRA IS NULL THEN '' ELSE DOC_VENTA_ENCABEZADO.ORDENCOMPRA END)::VARCHAR ELSE " + _rs.getString("CONTENIDO").substring(1) + "::VARCHAR END " + "FROM DOC_VENTA_ENCABEZADO " + "INNER JOIN DOC_TIPO ON DOC_TIPO.ID = DOC_VENTA_ENCABEZADO.ID_DOC_TIPO " + "INNER JOIN CLIENTE ON CLIENTE.ID = DOC_VENTA_ENCABEZADO.ID_CLIENTE " + "INNER JOIN FIN_MONEDA ON FIN_MONEDA.ID = DOC_VENTA_ENCABEZADO.ID_FIN_MONEDA, " + "(SELECT '' AS IMPORTECONLETRA) AS TEMPO1, " + "(SELECT '' AS SUBTOTAL) AS TEMPO2, " + "(SELECT '' AS IMPUESTO) AS TEMPO3, " + "(SELECT '' AS TOTAL) AS TEMPO4 WHERE DOC_VENTA_ENCABEZADO.ID = " + _ID_DOC_VENTA_ENCABEZADO + " LIMIT 1");
				    if (!_VALOR.equals("")) {
					_AddElemento.setAttribute(_rs.getString("DESCRIPCION"), _VALOR);
				    }
				} else {
				    if (_rs.getString("CONTENIDO").startsWith("f{v}=")) {

						String _VALOR = DBconexion.strSP("SELECT DOC_VENTA_ENCABEZADO_VAR.VALOR FROM DOC_VENTA_ENCABEZADO_VAR INNER JOIN DOC_VENTA_VARIABLE ON DOC_VENTA_VARIABLE.ID = DOC_VENTA_ENCABEZADO_VAR.ID_DOC_VENTA_VARIABLE WHERE DOC_VENTA_VARIABLE.NOMBRE = '" + _rs.getString("CONTENIDO").substring(5) + "' AND ID_DOC_VENTA_ENCABEZADO = " + _ID_DOC_VENTA_ENCABEZADO);
						if (!_VALOR.equals("")) {
						    _AddElemento.setAttribute(_rs.getString("DESCRIPCION"), _VALOR);
						}
				    } else {
					// "f{x}=" exists only in header mode: the rest is a full SQL statement with
					// __ID_DOC_VENTA_ENCABEZADO__ replaced by the sale id.
					if (_rs.getString("CONTENIDO").startsWith("f{x}=")) {

					    String _VALOR = DBconexion.strSP(_rs.getString("CONTENIDO").substring(5).replaceAll("__ID_DOC_VENTA_ENCABEZADO__", String.valueOf(_ID_DOC_VENTA_ENCABEZADO)));
					    if (!_VALOR.equals("")) {
						_AddElemento.setAttribute(_rs.getString("DESCRIPCION"), _VALOR);
					    }
					} else {
					    // Plain literals are copied as-is; an empty CONTENIDO adds no attribute.
					    if (!_rs.getString("CONTENIDO").equals("")) {
						_AddElemento.setAttribute(_rs.getString("DESCRIPCION"), _rs.getString("CONTENIDO"));
					    }
					}
				    }

				}
		    }

		}
    }

    public static void _AgregaAddenda(conexion DBconexion, String _NombreArchivo, String _Folio, int _ID_DOC_VENTA_ENCABEZADO, int _ID_CLIENTE_ADDENDA) throws FileNotFoundException, IOException, JDOMException, TransformerConfigurationException, TransformerException, SQLException, ParserConfigurationException, SAXException {
		// Reset so counter numbering restarts at 1 for each file.
		_CONTADOR = 1;

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// External general and parameter entities and entity-reference expansion are turned off
		// before the file is parsed.
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setExpandEntityReferences(false);
		docBuilder = docFactory.newDocumentBuilder();
		doc = docBuilder.parse(new File(_NombreArchivo));
		Element raiz = doc.getDocumentElement();

		// The factory is not namespace-aware, so tag names match literally; both the prefixed and
		// plain forms are tried because _Addenda can write either. Only the first match of each is
		// removed, and item(0) is null when none exists.
		Element ParaRemover = (Element) raiz.getElementsByTagName("cfdi:Addenda").item(0);
		if (ParaRemover != null) {
		    ParaRemover.getParentNode().removeChild(ParaRemover);
		}

		ParaRemover = (Element) raiz.getElementsByTagName("Addenda").item(0);
		if (ParaRemover != null) {
		    ParaRemover.getParentNode().removeChild(ParaRemover);
		}

		// The new Addenda becomes the root's last child.
		raiz.appendChild(_Addenda(DBconexion, _ID_DOC_VENTA_ENCABEZADO, _ID_CLIENTE_ADDENDA));

		// Output goes to the same path as the input, overwriting the parsed file with the edited
		// document.
		Result output = new StreamResult(new File(_NombreArchivo).toURI().getPath());

		Source input = new DOMSource(doc);
		// A transformer with no stylesheet copies the DOM unchanged with default output settings.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.transform(input, output);

    }

}
