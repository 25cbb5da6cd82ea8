package arcarius.componentes;

/**
 * Stand-in for the ERP's visual theme: clsComprobante_2._creaXML takes it as a parameter and never
 * uses it.
 */
public class Tema {
}
