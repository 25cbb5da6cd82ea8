package xook.componentes;

/**
 * Stand-in for the ERP's desktop component: clsComprobante_2._creaXML takes it as a parameter and
 * never uses it.
 */
public class exoDesktop {
}
