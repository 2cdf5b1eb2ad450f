package Utility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DbAction {

    public ResultSet SERVER_TableSelection_SELECTION(String sql) throws SQLException {
        return DblinkToJar.con.createStatement().executeQuery(sql);
    }

    public void CreateTable(String sql) throws SQLException {
        try (Statement st = DblinkToJar.con.createStatement()) {
            st.executeUpdate(sql);
        }
    }
}
