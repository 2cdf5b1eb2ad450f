package Utility;

public class StaticObjects {

    // host:port of the cloud upload server, read from config.xml
    public static String Cloudip = "";
    public static VimpUtility vimp_utility = new VimpUtility();
}
