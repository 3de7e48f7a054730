/*
 * Starts the desktop JavaInfo two ways: in a child JVM through Program, which types answers at its
 * prompts and gathers stdout and stderr, and through main in this JVM for the AWT window. The
 * submit tests start an UploadStub. A child JVM receives the proxy as -D options; the window test
 * sets it in this JVM. The answers to one Program must come in the order its prompts appear,
 * because each wait starts after the prompt matched last.
 */
package com.lf.javainfo.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The desktop program, started as a user starts it: a child JVM for the console forms, main in
 * this JVM for the window (under X, as the README's test command runs it).
 */
public class JavaInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void helpPrintsUsageAndCopyright() throws Exception {
        // The child runs with the temporary root as its working directory, so relative file names
        // end up there.
        Program program = new Program(tmp.getRoot(), "-help");
        String out = program.finish();
        // The output is the assertion message, so a failure shows everything that was printed.
        assertTrue(out, out.startsWith("Usage: javainfo [options]"));
        assertTrue(out, out.contains("-headless") && out.contains("-locale"));
        assertTrue(out, out.contains("Copyright (c) 2005-2013"));
    }

    @Test
    public void versionPrintsVersionBuildAndIsoDate() throws Exception {
        String out = new Program(tmp.getRoot(), "-version").finish();
        assertTrue(out, out.contains("JavaInfo 2.1.0 Build 37 (2013-03-05)"));
        assertTrue(out, out.contains("Copyright (c) 2005-2013"));
    }

    @Test
    public void stdoutWritesOneSortedLinePerProperty() throws Exception {
        // The -D option becomes a JVM option of the child. The check needs the value uppercased,
        // "Some Value" to "SOME VALUE", on a line with a line break before and after it.
        String out = new Program(tmp.getRoot(), "-Djavainfo.test=Some Value", "-stdout").finish();
        assertTrue(out, out.contains("\njavainfo.test=SOME VALUE\n"));
        List<String> keys = new ArrayList<String>();
        // A key is the text before the first "="; lines with no "=", or with "=" at position 0,
        // are skipped.
        for (String line : out.split("\n"))
            if (line.indexOf('=') > 0)
                keys.add(line.substring(0, line.indexOf('=')));
        List<String> sorted = new ArrayList<String>(keys);
        // sort(null) uses String order, so the printed keys must already be in that order.
        sorted.sort(null);
        assertEquals(sorted, keys);
        assertTrue(keys.contains("java.version") && keys.contains("user.dir"));
    }

    @Test
    public void headlessSavesAsAndAsksBeforeOverwriting() throws Exception {
        File file = new File(tmp.getRoot(), "props.xml");
        Program program = new Program(tmp.getRoot(), "-headless");
        program.answer("Please choose: ", "2");
        // A blank name must be refused and asked for again; answer then waits for a second "File
        // name: " that comes after the first.
        program.answer("File name: ", " ");
        program.answer("File name: ", "props.xml");
        String out = program.finish();
        assertTrue(out, out.contains("The file was written."));
        byte[] data = Files.readAllBytes(file.toPath());
        // The output starts with the saved data, because the program prints the data before its
        // menu.
        assertTrue(out.startsWith(new String(data, StandardCharsets.UTF_8)));

        Files.write(file.toPath(), "old".getBytes());
        program = new Program(tmp.getRoot(), "-headless");
        program.answer("Please choose: ", "2");
        program.answer("File name: ", "props.xml");
        // The question names the full path, since the temporary root is absolute; "no" must leave
        // "old" in place.
        program.answer(file.getPath() + " exists. Overwrite it? (yes/no) ", "no");
        assertTrue(program.finish().contains("The file was not overwritten."));
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));

        program = new Program(tmp.getRoot(), "-headless");
        program.answer("Please choose: ", "2");
        program.answer("File name: ", file.getPath());
        // Only the end of the question is matched, which is enough because answer looks for a
        // substring.
        program.answer("Overwrite it? (yes/no) ", "yes");
        assertTrue(program.finish().contains("The file was written."));
        // A later run in the same folder with the same options writes the same bytes.
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void headlessTakesAnswersGivenAtOnceAndEndsWithTheInput() throws Exception {
        Program program = new Program(tmp.getRoot(), "-headless");
        // Both answers arrive in one write. Closing stdin then requires the program to stop at the
        // end of input and exit with status 0.
        program.answer("Please choose: ", "2\nall.xml");
        program.process.getOutputStream().close();
        assertTrue(program.finish().contains("The file was written."));
        assertTrue(new File(tmp.getRoot(), "all.xml").exists());

        program = new Program(tmp.getRoot(), "-headless");
        // Closing stdin before any answer must also lead to exit status 0.
        program.process.getOutputStream().close();
        program.finish();
    }

    @Test
    public void localeDeShowsGermanTexts() throws Exception {
        String out = new Program(tmp.getRoot(), "-locale", "de", "-help").finish();
        assertTrue(out, out.startsWith("Aufruf: javainfo [Optionen]"));
    }

    @Test
    public void headlessSubmitStoresTheDataWithItsLocale() throws Exception {
        try (UploadStub stub = new UploadStub(tmp.newFolder("uploads"))) {
            Program program = new Program(tmp.getRoot(), "-Dhttp.proxyHost=127.0.0.1",
                "-Dhttp.proxyPort=" + stub.port, "-locale", "de", "-headless");
            program.answer("Bitte w\u00e4hlen: ", "1");
            String out = program.finish();
            assertTrue(out, out.contains("Die Daten wurden gesendet. Vielen Dank!"));
            // German sends the locale ger_DE, which the server puts into the file name.
            File upload = new File(stub.dir, "upload-1-ger_DE.txt");
            String data = new String(Files.readAllBytes(upload.toPath()), StandardCharsets.UTF_8);
            // The uploaded body must be exactly the data printed before the German menu.
            assertTrue(out.startsWith(data + "\n1 - Senden"));
        }
    }

    @Test
    public void headlessSubmitShowsAnOtherAnswerAsIs() throws Exception {
        try (UploadStub stub = new UploadStub(tmp.newFolder("uploads"))) {
            // a value with a line break gives the server a line that is not key=VALUE
            Program program = new Program(tmp.getRoot(), "-Dhttp.proxyHost=127.0.0.1",
                "-Dhttp.proxyPort=" + stub.port, "-Da.broken=one\ntwo", "-headless");
            program.answer("Please choose: ", "1");
            assertTrue(program.finish().contains("\nUpload rejected: line 2 is not key=VALUE.\n"));
            // A rejected body leaves the upload folder empty.
            assertEquals(0, stub.dir.list().length);
        }
    }

    @Test
    public void headlessSubmitWithoutServerShowsTheSubmitError() throws Exception {
        int closedPort;
        // The socket is closed again, so the port was free a moment ago and nothing listens on it
        // now.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Program program = new Program(tmp.getRoot(), "-Dhttp.proxyHost=127.0.0.1",
            "-Dhttp.proxyPort=" + closedPort, "-headless");
        program.answer("Please choose: ", "1");
        assertTrue(program.finish().contains("\nThe data could not be submitted.\n"));
    }

    @Test
    public void windowShowsTheDataAndSubmits() throws Exception {
        try (UploadStub stub = new UploadStub(tmp.newFolder("uploads"))) {
            // The window runs in this JVM, so the proxy is set through its system properties.
            UploadStub.proxyTo(stub.port);
            JavaInfo.main(new String[0]);
            Frame frame = null;
            for (Frame each : Frame.getFrames())
                if (each.getTitle().equals("JavaInfo 2.1.0"))
                    frame = each;
            assertTrue(frame.isVisible());
            TextArea text = (TextArea) find(frame, TextArea.class, null);
            // The text area must show the data decoded as UTF-8 and must be read-only.
            assertEquals(new String(JavaInfoUtils.generateData(), "UTF-8"), text.getText());
            assertTrue(!text.isEditable());

            Button submit = (Button) find(frame, Button.class, "Submit");
            // dispatchEvent delivers the event straight to the button's listeners, without a mouse
            // click.
            submit.dispatchEvent(new ActionEvent(submit, ActionEvent.ACTION_PERFORMED, ""));
            String ok = "The data was submitted. Thank you!";
            // Waits up to 100 × 100 ms = 10 s for the label with the ok text.
            for (int i = 0; (i < 100) && (find(frame, Label.class, ok) == null); i++)
                Thread.sleep(100);
            assertTrue(find(frame, Label.class, ok) != null);
            assertEquals(1, stub.dir.list().length);
            // Disposing the frame keeps the window from staying open while other tests run.
            frame.dispose();
        }
    }

    /** The first component of the class whose label or text, trimmed, is the given one (any if null). */
    private static Component find(Container container, Class<?> type, String text) {
        // Searches depth first and returns the first match in component order. A text can match
        // only the label of a Button or the text of a Label, after trimming, so " Submit " matches
        // "Submit".
        for (Component child : container.getComponents()) {
            String label = child instanceof Button ? ((Button) child).getLabel()
                : child instanceof Label ? ((Label) child).getText() : null;
            if (type.isInstance(child) && ((text == null) || text.equals(String.valueOf(label).trim())))
                return child;
            if (child instanceof Container) {
                Component found = find((Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The desktop program in a child JVM, answered at its prompts as a user answers them. */
    private static class Program {

        /**
         * seen is the index just past the prompt answered last. output is a StringBuffer because
         * the reader thread appends to it while the test thread searches it.
         */
        private final Process process;
        private final Thread reader;
        private final StringBuffer output = new StringBuffer();
        private int seen = 0;

        Program(File dir, String... args) throws IOException {
            // The command has the form "java -cp target/classes [-D options] JavaInfo [other
            // args]": -D options count as JVM options only before the class name.
            List<String> command = new ArrayList<String>();
            command.add(UploadStub.JAVA);
            command.add("-cp");
            // Made absolute because the child runs in dir, not in the test's working directory.
            command.add(new File("target/classes").getAbsolutePath());
            for (String arg : args)
                if (arg.startsWith("-D"))
                    command.add(arg);
            command.add(JavaInfo.class.getName());
            for (String arg : args)
                if (!arg.startsWith("-D"))
                    command.add(arg);
            // stderr is merged into stdout, so error text shows up in output and there is only one
            // pipe to drain.
            process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
            final InputStream in = process.getInputStream();
            // The reader empties the pipe continuously, so the child never blocks on a full pipe
            // and output keeps growing while the test waits.
            reader = new Thread(new Runnable() {
                public void run() {
                    byte[] buffer = new byte[8192];
                    try {
                        for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                            output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                    } catch (IOException ex) {}
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits for the prompt, then types the line. */
        void answer(String prompt, String line) throws Exception {
            // Waits up to 200 × 50 ms = 10 s. Because the search starts at seen, a prompt printed
            // twice needs a second occurrence before it can be answered again.
            for (int i = 0; (i < 200) && (output.indexOf(prompt, seen) < 0); i++)
                Thread.sleep(50);
            assertTrue(output.toString(), output.indexOf(prompt, seen) >= 0);
            seen = output.indexOf(prompt, seen) + prompt.length();
            OutputStream in = process.getOutputStream();
            // The newline ends the line for the program's line reader; flush sends the bytes at
            // once.
            in.write((line + "\n").getBytes());
            in.flush();
        }

        /** Waits for the exit with status 0, and returns all that the program printed. */
        String finish() throws Exception {
            // Waits 20 s. A child still running is killed, and exited stays false, so the next
            // assertion fails with the output as its message.
            boolean exited = process.waitFor(20, TimeUnit.SECONDS);
            if (!exited)
                process.destroyForcibly();
            // The stream closes when the child ends, so the join lets the reader take in the last
            // output before it is returned.
            reader.join(5000);
            assertTrue(output.toString(), exited);
            assertEquals(0, process.exitValue());
            return output.toString();
        }
    }
}
