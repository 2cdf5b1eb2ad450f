/*
 * Copies rows that are still pending sync from a local MySQL database to a cloud web endpoint.
 * main loads the configuration, opens the database link, reads the excluded-table list and then
 * calls FeatchUploadDataFromSystem. That method picks every table with a sync column that is not
 * excluded, and schedules a task that runs at once and then every 60 seconds. Each run dumps
 * pending rows in batches with mysqldump and posts the dump over HTTPS. HttpResponce marks the
 * batch's rows 'C' only when the server answers with data "200". Every failure is written to
 * eventlog.txt instead of being thrown.
 */
package garneza;

import Utility.DbAction;
import Utility.DblinkToJar;
import Utility.StaticObjects;
import Utility.XmlParse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GarneZa {

    public static FileWriter myWriter = null;
    private final static String CLIENT_DB_NAME = "cloudbinlog";

    /**
     * Filled once in main before FeatchUploadDataFromSystem reads it; table names listed here are
     * never uploaded even if they have a sync column.
     */
    private static ArrayList<String> list_Excludetables = new ArrayList<String>();
    /**
     * Built once before the scheduler starts and only read by the periodic task afterwards, so
     * tables added to the database later are picked up only on restart.
     */
    private static ArrayList<String> list_Uploadtables = new ArrayList<String>();
    private final static int SHEDULER_INTERVEL_IN_SECONDS_DATA_FROM_SERVER = 60; // seconds
    private final static int SHEDULER_INTERVEL_IN_SECONDS_DATA_TO_CLOUD = 1; // seconds

    /**
     * One shared helper serves both the startup queries and every scheduled run; the single-thread
     * executor keeps scheduled runs from using it concurrently.
     */
    private static DbAction db = new DbAction();

    public static void main(String[] args) {
        datattxtLOG(" --Started-- \n");
        try {
            XmlParse ob = new XmlParse();
            // Must run before anything reads XmlParse's static server name, user and port, which
            // feed the SQL, the mysqldump command and the upload form.
            ob.ReadXmlvalue(0);

            DblinkToJar dblink = new DblinkToJar();
            boolean system_con = dblink.StartDblinkToJar();
            if (system_con) {

                // Any SQL failure here skips the upload step entirely and is only logged by the
                // outer catch.
                ResultSet rs_set = db.SERVER_TableSelection_SELECTION("select ex_table from cloud_exclude order by ex_table");
                while (rs_set.next()) {
                    list_Excludetables.add(rs_set.getString("ex_table"));
                }

                try {
                    FeatchUploadDataFromSystem();
                } catch (Exception ex1) {

                    datattxtLOG(ex1.getMessage());
                }

            } else {
                datattxtLOG("System Database connfigaration is incorrect...\n");

            }

        } catch (Exception ex) {

            datattxtLOG(ex.getMessage());
        }

    }

    /**
     * Returns the local current time as e.g. "2024-01-31 13:05:09"; a new formatter is built per
     * call because SimpleDateFormat is not thread-safe.
     */
    public static String Systemtime() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    /**
     * Appends one timestamped line to eventlog.txt in the working directory; both branches append
     * the same way, and createNewFile only ensures the file exists first. A null message is
     * written as "null".
     */
    public static void datattxtLOG(String txtbulder) {
        File myObj_server = new File("eventlog.txt");
        try {
            if (myObj_server.createNewFile()) {
                try (FileWriter myWriter = new FileWriter("eventlog.txt", true)) {
                    myWriter.write(Systemtime() + "=> " + txtbulder + "\n");

                }
            } else {
                try (FileWriter myWriter = new FileWriter("eventlog.txt", true)) {
                    myWriter.write(Systemtime() + "=> " + txtbulder + "\n");

                }
            }
        } catch (IOException ex1) {
            System.out.println(ex1.getMessage());
        }

    }

    /**
     * Returns right after scheduling; the executor's non-daemon thread keeps the process alive
     * after main ends.
     */
    private static void FeatchUploadDataFromSystem() {
        try {
            // Only tables that have a column literally named sync are candidates, because the
            // periodic task filters and updates by that column.
            ResultSet rs = db.SERVER_TableSelection_SELECTION("SELECT DISTINCT TABLE_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE  COLUMN_NAME IN ('sync')   AND TABLE_SCHEMA='" + XmlParse.SERVER_DATABASE_NAME + "';");
            while (rs.next()) {

                if (list_Excludetables.contains(rs.getString("TABLE_NAME"))) {

                } else {
                    list_Uploadtables.add(rs.getString("TABLE_NAME"));

                }

            }
        } catch (Exception ee) {
            datattxtLOG(ee.getMessage());
        }
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        Runnable periodicTask = new Runnable() {
            public void run() {
                try {
                    TakeSystemDataThread();
                } catch (Exception e) {
                    datattxtLOG(e.getMessage());
                }
            }

            private void TakeSystemDataThread() {
                // This task will be executed periodically at a fixed interval

                try {
                    // An exception on any table ends the whole run and leaves later tables for the
                    // next run, 60 seconds later.
                    for (String tablename : list_Uploadtables) {
                        // Rows whose sync is 'U', 'N' or empty count as pending; 'C' rows, which
                        // HttpResponce sets, are skipped.
                        ResultSet rs = db.SERVER_TableSelection_SELECTION("select count(*) as countt from " + tablename + " where (sync='U' OR sync='N' OR sync='')");
                        int cnt = 0;
                        while (rs.next()) {

                            cnt = rs.getInt("countt");
                        }
                        if (cnt != 0) {
                            System.out.println(tablename);
                            // With a composite primary key SHOW KEYS returns one row per column
                            // and only the last column is kept. Tables without a primary key are
                            // never uploaded.
                            ResultSet rs1 = db.SERVER_TableSelection_SELECTION("SHOW KEYS from " + tablename + " WHERE Key_name = 'PRIMARY' ");
                            String prim_col = "";
                            while (rs1.next()) {
                                prim_col = rs1.getString("Column_name");
                            }
                            if (prim_col.length() != 0) {
                                String whereclose = "";
                                // A hash of each pending row is read before its batch is dumped, and
                                // the rows are marked 'C' only while they still hash the same, so a
                                // row changed after that stays pending for the next run.
                                String rowhash = "MD5(CONCAT_WS(','";
                                ResultSet rs2 = db.SERVER_TableSelection_SELECTION("SHOW COLUMNS from " + tablename);
                                while (rs2.next()) {
                                    // QUOTE turns NULL into the text NULL and quotes other values,
                                    // so nulls and commas inside values still change the hash.
                                    rowhash += ", QUOTE(`" + rs2.getString("Field") + "`)";
                                }
                                rowhash += "))";
                                String rowhashes = "";
                                // Keys are read in ascending order so each batch covers a
                                // contiguous run of pending rows.
                                ResultSet rs3 = db.SERVER_TableSelection_SELECTION("select " + prim_col + " from " + tablename + " where (sync='U' OR sync='N' OR sync='') order by " + prim_col + " asc ");
                                int cc_count = 0;
                                while (rs3.next()) {

                                    cc_count++;
                                    // Each key is appended with a trailing " OR ", which the later
                                    // substring(0, length - 4) strips before the clause is used.
                                    whereclose += prim_col + "=" + keyLiteral(rs3.getString(prim_col)) + " OR ";
                                    // Each row's hash is read by a separate query with the key
                                    // passed as a bound argument, i.e. one extra round trip per
                                    // pending row.
                                    ResultSet rs4 = db.SERVER_TableSelection_SELECTION("select " + rowhash + " from " + tablename + " where " + prim_col + "=?", rs3.getString(prim_col));
                                    // A row that has vanished since rs3 was read contributes '' to
                                    // the IN list, which matches no real MD5, so it is never
                                    // marked.
                                    rowhashes += ",'" + (rs4.next() ? rs4.getString(1) : "") + "'";
                                    // Full batches of 100: with 250 pending rows this fires at
                                    // rows 100 and 200, and the remaining 50 are sent by the block
                                    // after the loop.
                                    if (cc_count >= 100) {
                                        whereclose = whereclose.substring(0, whereclose.length() - 4);
                                        String q1 = "mysqldump -u " + XmlParse.SERVER_DB_USERNAME + " --port=" + XmlParse.SERVER_DATABASE_PORTNO + " " + XmlParse.SERVER_DATABASE_NAME + " " + tablename + " -q -t --skip-comments --compact --replace  --where=\"" + whereclose + "\"";

                                        // The same where clause, narrowed to the rows that still
                                        // hash the same, is passed on so that only the rows in this
                                        // dump are marked as synced once the server accepts them.
                                        HttpStrectureUploadtoSERVER(StaticObjects.vimp_utility.BinaryLogWithCmdActualoutput(q1), "1", tablename, "(" + whereclose + ") AND " + rowhash + " IN (" + rowhashes.substring(1) + ")");
                                        whereclose = "";
                                        rowhashes = "";
                                        cc_count = 0;
                                    }
                                    // For fewer than 100 pending rows, e.g. 30, the batch is sent
                                    // when the 30th key is read, which leaves whereclose empty so
                                    // the after-loop block does nothing.
                                    if (cnt < 100) {
                                        if (cnt == cc_count) {
                                            whereclose = whereclose.substring(0, whereclose.length() - 4);
                                            String q1 = "mysqldump -u " + XmlParse.SERVER_DB_USERNAME + " --port=" + XmlParse.SERVER_DATABASE_PORTNO + " " + XmlParse.SERVER_DATABASE_NAME + " " + tablename + " -q -t --skip-comments --compact --replace  --where=\"" + whereclose + "\"";

                                            HttpStrectureUploadtoSERVER(StaticObjects.vimp_utility.BinaryLogWithCmdActualoutput(q1), "1", tablename, "(" + whereclose + ") AND " + rowhash + " IN (" + rowhashes.substring(1) + ")");
                                            whereclose = "";
                                            rowhashes = "";
                                            cc_count = 0;
                                        }
                                    }

                                }
                                // Catches the leftover partial batch when cnt was 100 or more, or
                                // when rs3 returned fewer rows than the count query.
                                if (whereclose.length() != 0) {
                                    whereclose = whereclose.substring(0, whereclose.length() - 4);
                                    String q1 = "mysqldump -u " + XmlParse.SERVER_DB_USERNAME + " --port=" + XmlParse.SERVER_DATABASE_PORTNO + " " + XmlParse.SERVER_DATABASE_NAME + " " + tablename + " -q -t --skip-comments --compact --replace  --where=\"" + whereclose + "\"";

                                    HttpStrectureUploadtoSERVER(StaticObjects.vimp_utility.BinaryLogWithCmdActualoutput(q1), "1", tablename, "(" + whereclose + ") AND " + rowhash + " IN (" + rowhashes.substring(1) + ")");
                                    whereclose = "";
                                    rowhashes = "";
                                    cc_count = 0;
                                }
                            }

                        }
                    }

                } catch (Exception ex) {
                    datattxtLOG(ex.getMessage());
                }

            }
        };

        // Schedule the task to run immediately, and then every SHEDULER_INTERVEL_IN_SECONDS_DATA_FROM_SERVER sec
        executor.scheduleAtFixedRate(periodicTask, 0, SHEDULER_INTERVEL_IN_SECONDS_DATA_FROM_SERVER, TimeUnit.SECONDS);
    }

    /**
     * Turns a key value into a literal for the mysqldump --where text and the UPDATE. Null or
     * numeric text such as "-12" or "3.5" is used as is, and null becomes null. An empty string
     * becomes ''. Anything else becomes a hex literal of its UTF-8 bytes, e.g. "ab" gives 0x6162,
     * so no quotes end up inside the double-quoted --where argument.
     */
    private static String keyLiteral(String value) {
        if (value == null || value.matches("-?\\d+(\\.\\d+)?")) {
            return String.valueOf(value);
        }
        if (value.isEmpty()) {
            return "''";
        }
        StringBuilder hex = new StringBuilder("0x");
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * rowid is the hash-narrowed where clause, carried untouched to HttpResponce for the UPDATE;
     * tag is always "1" from the caller.
     */
    private static void HttpStrectureUploadtoSERVER(String tableQuery, String tag, String tablename, String rowid) {
        try {
            // An empty dump output means nothing is posted and no rows are marked, so they stay
            // pending for the next run.
            if (!"".equals(tableQuery)) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://" + StaticObjects.Cloudip + "/UPLOAD_BRANCH_DATA_TO_CLOUD/dbdataupload.php");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("tag", tag));

                nameValuePairs.add(new BasicNameValuePair("dbname", XmlParse.SERVER_DATABASE_NAME));
                nameValuePairs.add(new BasicNameValuePair("query", tableQuery));

                // The dump travels as the form field query, encoded as UTF-8 so non-ASCII row data
                // survives the form encoding.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8));
                HttpResponse responce = httpclient.execute(httppost);
                HttpEntity enttity = responce.getEntity();
                InputStream sr = enttity.getContent();

                // The body is decoded as ISO-8859-1 and rebuilt line by line with '\n' before
                // being parsed as JSON.
                BufferedReader bufferreader = new BufferedReader(new InputStreamReader(sr, "ISO-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = "";
                while ((line = bufferreader.readLine()) != null) {

                    sb.append(line + "\n");
                }

                sr.close();

                // Reached only after the full body has been read; network or read errors are
                // logged and leave the rows unmarked.
                HttpResponce(sb, tablename, rowid);
            }
        } catch (Exception ex) {
            datattxtLOG(ex.getMessage());
        }
    }

    /**
     * Expects a JSON array whose first object has string fields data and messege; a missing field
     * or a non-array body throws and is only logged.
     */
    private static void HttpResponce(StringBuilder line, String tablename, String rowid) {
        try {
            JSONArray jarray = new JSONArray(line.toString());
            String data = "";
            String messege = "";
            // only the first entry of the response is evaluated
            // If the array is empty, data stays "" and no rows are marked.
            if (jarray.length() > 0) {
                JSONObject jsonobject = jarray.getJSONObject(0);
                data = jsonobject.getString("data");
                messege = jsonobject.getString("messege");
            }

            // Only "200" triggers an action; any other code leaves the rows pending, so they are
            // dumped and sent again on a later run.
            switch (data) {
                case "200":

                    try {
                        // Marks only the rows in the batch whose current hash still matches the
                        // uploaded one; the statement is passed to db.CreateTable, and a failure
                        // is logged.
                        db.CreateTable("UPDATE " + tablename + " SET sync='C' where " + rowid);
                    } catch (Exception e) {
                        datattxtLOG(e.getMessage());
                    }

                    break;

            }

        } catch (Exception e) {
            datattxtLOG(e.getMessage());
        }

    }

}
