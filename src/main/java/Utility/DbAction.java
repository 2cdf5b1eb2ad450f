/*
 * Runs SQL on the static connection that DblinkToJar.StartDblinkToJar opens, so that call must
 * succeed first or each method fails on a null connection.
 */
package Utility;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DbAction {

    /**
     * Hands back the open ResultSet of the raw sql; the caller reads it while the shared
     * connection stays open.
     */
    public ResultSet SERVER_TableSelection_SELECTION(String sql) throws SQLException {
        return DblinkToJar.con.createStatement().executeQuery(sql);
    }

    // The same with value bound to the one ? in sql.
    public ResultSet SERVER_TableSelection_SELECTION(String sql, String value) throws SQLException {
        PreparedStatement st = DblinkToJar.con.prepareStatement(sql);
        st.setString(1, value);
        return st.executeQuery();
    }

    /**
     * Suits DDL or any update; try-with-resources closes the statement and the row count is
     * dropped.
     */
    public void CreateTable(String sql) throws SQLException {
        try (Statement st = DblinkToJar.con.createStatement()) {
            st.executeUpdate(sql);
        }
    }
}
