/*
 * Gathers the JVM's properties as the data both programs show, and provides the helpers around it:
 * key sorting, text replacement in character arrays, an HTTP POST whose wait can be interrupted,
 * and turning the reply into text. A submit passes the data to callWebServiceByPOST and its result
 * to checkResponse; both use null to mean "no reply", so the caller needs only one check.
 */
package com.lf.javainfo.gui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Shared by the desktop program and the Android app: generates the data, and submits it to the
 * upload server.
 */
public class JavaInfoUtils {

    /**
     * The locale code sent to the upload server; set to ger_DE for German.
     */
    public static String LF_LOCALE = "eng_US";

    /**
     * Returns the system properties of this JVM as normalized data.
     */
    public static byte[] generateData() {
        // System.getProperties() is read again on every call, so a property set at run time shows
        // up in the next result.
        return JavaInfo.normalizeProps(System.getProperties());
    } // end generateData()

    /**
     * Returns the keys of the specified properties, sorted.
     */
    public static Vector sort(Properties props) {
        // Collections.sort uses natural order, so every key must be comparable with the others; a
        // non-String key put into the Properties would throw ClassCastException here.
        Vector sorted = new Vector(props.keySet());
        Collections.sort(sorted);
        return sorted;
    } // end sort()

    /**
     * Replaces every occurrence of find in source by replacement.
     */
    public static char[] replace(char[] source, String find, String replacement) {
        StringBuffer buffer = new StringBuffer(new String(source));
        int index = buffer.indexOf(find);
        while (index >= 0) {
            buffer.replace(index, index + find.length(), replacement);
            // The search resumes after the inserted text, so a replacement that contains find is
            // not scanned again: "aa" with find "a" and replacement "ab" gives "aba", then a match
            // at 2 gives "abab", then the search from 4 ends.
            index = buffer.indexOf(find, index + replacement.length());
        }
        return buffer.toString().toCharArray();
    } // end replace()

    /**
     * Posts the data to the specified URL and returns the body of the reply, or null when the
     * server cannot be reached or fails. The request runs in its own thread, so that an interrupt
     * of the calling thread ends the wait with an InterruptedException.
     */
    public static byte[] callWebServiceByPOST(final URL url, final byte[] data) throws InterruptedException {

        // The whole exchange runs inside the task, so any IOException, including the one
        // getInputStream throws for an HTTP error status, reaches the caller as an
        // ExecutionException.
        FutureTask<byte[]> task = new FutureTask<byte[]>(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(data);
                // The body must be written completely before getInputStream, which sends the
                // request and reads the status.
                out.close();
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                    response.write(buffer, 0, n);
                in.close();
                return response.toByteArray();
            }
        });
        // As a daemon, a request thread that has been left behind does not keep the JVM from
        // exiting.
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        try {
            // get has no timeout, so the caller waits until the task ends or the calling thread is
            // interrupted.
            return task.get();
        } catch (InterruptedException ex) {
            // cancel(true) interrupts the worker thread, and the rethrow lets the caller still see
            // the interrupt.
            task.cancel(true);
            throw ex;
        } catch (ExecutionException ex) {
            // Every failure of the request becomes null, and its cause is dropped.
            return null;
        }
    } // end callWebServiceByPOST()

    /**
     * Returns the reply as text, or null when there is none.
     */
    public static String checkResponse(byte[] response) throws Exception {
        if ((response == null) || (response.length == 0))
            return null;
        // trim removes surrounding white space and line breaks, so a body of "OK\n" gives "OK".
        return new String(response, "UTF-8").trim();
    } // end checkResponse()
}
