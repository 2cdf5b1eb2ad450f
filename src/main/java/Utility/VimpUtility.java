package Utility;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class VimpUtility {

    // Runs commandLine through the shell and returns what it printed on standard output, or "".
    // Standard error goes to the console of the service, not into the returned text. The database
    // password reaches the client tools in MYSQL_PWD, not on the command line, where other local
    // users could read it.
    public String BinaryLogWithCmdActualoutput(String commandLine) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", commandLine).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("MYSQL_PWD", XmlParse.SERVER_DB_PASSWORD);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }
}
