package xook.sia.cfd;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;

import xook.sia.basedatos.conexion;

/**
 * Connects to the test database named by -Dcfd.url, loads the shared catalogs and creates the
 * output folders that the seal methods write into.
 */
public abstract class PruebaBase {

    protected static conexion DBconexion;
    private static Connection _Conexion;

    @BeforeClass
    public static void conecta() throws Exception {
        DBconexion = new conexion(System.getProperty("cfd.url"), "postgres", "");
        _Conexion = DriverManager.getConnection(System.getProperty("cfd.url"), "postgres", "");
        ejecuta(new String(Files.readAllBytes(Paths.get(PruebaBase.class.getResource("/catalogos.sql").toURI())), StandardCharsets.UTF_8));
        for (String _Carpeta : new String[] {"Facturas", "Facturas33", "Facturas40", "Carta20", "Nominas", "Nominas12", "Retencion", "Recepcion"}) {
            new File(_Carpeta).mkdirs();
        }
    }

    protected static void ejecuta(String _Sql) throws SQLException {
        try (Statement _st = _Conexion.createStatement()) {
            _st.execute(_Sql);
        }
    }

    /**
     * Sale document _ID of type _Tipo to address _Domicilio: 2 x 100.00 and 1 x 50.50, IVA 16%
     * on both lines (32.00 and 8.08) and 10% ISR retained on the first (20.00). Subtotal 250.50,
     * total 270.58. Its lines are _ID * 10 + 1 and + 2.
     */
    protected static void documento(int _ID, int _Tipo, int _Domicilio) throws SQLException {
        int l = _ID * 10;
        ejecuta("INSERT INTO DOC_VENTA_ENCABEZADO (ID, ID_DOC_TIPO, FOLIO, FECHA, ID_CLIENTE, ID_CLIENTE_DOMICILIO, ID_CLIENTE_BANCO, ID_DOC_COBRO, ID_FIN_MONEDA)"
                + " VALUES (" + _ID + ", " + _Tipo + ", " + (_ID + 1000) + ", '2026-05-04 10:30:15', 1, " + _Domicilio + ", 1, 1, 1);"
                + "INSERT INTO DOC_VENTA_DETALLE (ID, ID_DOC_VENTA_ENCABEZADO, ID_INV_PRODUCTO, CANTIDAD, PRECIO, IMPORTE) VALUES"
                + " (" + (l + 1) + ", " + _ID + ", 1, 2, 100, 200), (" + (l + 2) + ", " + _ID + ", 2, 1, 50.5, 50.5);"
                + "INSERT INTO DOC_VENTA_DETALLE_IMPUESTO (ID, ID_DOC_VENTA_DETALLE, ID_DOC_IMPUESTO, IMPORTE) VALUES"
                + " (" + (l + 1) + ", " + (l + 1) + ", 1, 32), (" + (l + 2) + ", " + (l + 2) + ", 1, 8.08), (" + (l + 3) + ", " + (l + 1) + ", 2, 20)");
    }

    protected static String lee(String _Archivo) throws Exception {
        return new String(Files.readAllBytes(Paths.get(_Archivo)), StandardCharsets.UTF_8);
    }
}
