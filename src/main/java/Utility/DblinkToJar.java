/*
 * Opens the MariaDB connection on localhost from the values XmlParse read, so ReadXmlvalue must
 * run before StartDblinkToJar.
 */
package Utility;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DblinkToJar {

    // The connection to the branch database that DbAction uses.
    static Connection con = null;

    public boolean StartDblinkToJar() {
        try {
            con = DriverManager.getConnection("jdbc:mariadb://localhost:" + XmlParse.SERVER_DATABASE_PORTNO + "/" + XmlParse.SERVER_DATABASE_NAME, XmlParse.SERVER_DB_USERNAME, XmlParse.SERVER_DB_PASSWORD);
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }
}
