package de.bellerio.dsbreminder;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts the stand-in servers (stubs/StandIn.java) in a process of their own, once per test run,
 * and waits until they answer.
 */
public class StandInProcess {

    public static void start() throws Exception {
        if (listening())
            return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process process = new ProcessBuilder(java, "stubs/StandIn.java").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 600 && !listening(); i++)
            Thread.sleep(100);
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
