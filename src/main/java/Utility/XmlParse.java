/*
 * Loads one entry of config.xml into static fields that DblinkToJar reads, and sets
 * StaticObjects.Cloudip; until ReadXmlvalue runs, the fields hold empty strings.
 */
package Utility;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class XmlParse {

    public static String SERVER_DATABASE_NAME = "";
    public static String SERVER_DB_USERNAME = "";
    public static String SERVER_DB_PASSWORD = "";
    public static String SERVER_DATABASE_PORTNO = "";

    // Reads entry number index of config.xml in the working folder.
    public void ReadXmlvalue(int index) throws Exception {
        // The file is parsed afresh on each call; an index past the last entry yields a null
        // entry, so the first ReadTag throws a NullPointerException.
        Element entry = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("config.xml")).getElementsByTagName("entry").item(index);
        SERVER_DATABASE_NAME = ReadTag(entry, "database");
        SERVER_DB_USERNAME = ReadTag(entry, "username");
        SERVER_DB_PASSWORD = ReadTag(entry, "password");
        SERVER_DATABASE_PORTNO = ReadTag(entry, "port");
        StaticObjects.Cloudip = ReadTag(entry, "cloudip");
    }

    private static String ReadTag(Element entry, String tag) {
        // Takes the first tag of that name inside the entry, trimmed; a missing tag throws a
        // NullPointerException since item(0) is then null.
        return entry.getElementsByTagName(tag).item(0).getTextContent().trim();
    }
}
