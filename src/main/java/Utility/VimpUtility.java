package Utility;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class VimpUtility {

    // Runs commandLine through the shell and returns what it printed on standard output, or "".
    // Standard error goes to the console of the service, not into the returned text.
    public String BinaryLogWithCmdActualoutput(String commandLine) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("sh", "-c", commandLine).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }
}
