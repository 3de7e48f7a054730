/*
 * Starts stubs/UploadServer.java in a child JVM from its source file, reads the port from the
 * first line the child prints, and stops the child on close. proxyTo sends this JVM's HTTP traffic
 * to that port.
 */
package com.lf.javainfo.gui;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs the upload server stand-in of stubs/ on a free port, as the README starts it.
 */
public class UploadStub implements Closeable {

    /**
     * The launcher of the running JDK, so every child JVM uses the same Java as the tests.
     */
    public static final String JAVA = System.getProperty("java.home") + "/bin/java";

    public final File dir;
    public final int port;
    private final Process process;

    public UploadStub(File dir) throws IOException {
        this.dir = dir;
        process = new ProcessBuilder(JAVA, "stubs/UploadServer.java", "0", dir.getPath())
            .redirectErrorStream(true).start();
        // "upload server listening on 127.0.0.1:PORT, storing in DIR"
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // readLine blocks until the first line arrives. If that line does not match the pattern,
        // the whole line is left unchanged and parseInt throws.
        port = Integer.parseInt(line.replaceAll(".*127\\.0\\.0\\.1:(\\d+),.*", "$1"));
    }

    /** Points this JVM's HTTP proxy at the given port. */
    public static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public void close() {
        process.destroy();
    }
}
