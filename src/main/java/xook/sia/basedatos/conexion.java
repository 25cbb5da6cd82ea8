package xook.sia.basedatos;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The ERP's connection to its PostgreSQL database, which every clsXxx job receives. Each query
 * runs on its own statement, so the result sets of earlier calls stay open while the classes nest
 * queries.
 */
public class conexion {

    private final Connection _Conexion;

    public conexion(String _Url, String _Usuario, String _Password) throws SQLException {
        _Conexion = DriverManager.getConnection(_Url, _Usuario, _Password);
    }

    public ResultSet exeQuery(String _Consulta) throws SQLException {
        return _Conexion.createStatement().executeQuery(_Consulta);
    }

    /**
     * First column of the first row, "" when there is no row and null for a NULL value. A text
     * that does not begin with SELECT, such as a bare function call, runs as "SELECT text".
     */
    public String strSP(String _Consulta) throws SQLException {
        ResultSet _rs = exeQuery(_Consulta.trim().toUpperCase().startsWith("SELECT") ? _Consulta : "SELECT " + _Consulta);
        return _rs.next() ? _rs.getString(1) : "";
    }

    public int intSP(String _Consulta) throws SQLException {
        String _Valor = strSP(_Consulta);
        return _Valor == null || _Valor.equals("") ? 0 : Integer.parseInt(_Valor);
    }

    public double doubleSP(String _Consulta) throws SQLException {
        String _Valor = strSP(_Consulta);
        return _Valor == null || _Valor.equals("") ? 0 : Double.parseDouble(_Valor);
    }
}
