/*
 * Collects a block of data bytes from JavaInfoUtils.generateData() and lets the user submit it by
 * HTTP POST or save it to a file, either from an AWT window or from a text menu on the console.
 * main reads the arguments in two passes: first it sets the locale, then it runs the first action
 * flag found or starts the console or window flow. Both flows generate the data once and use the
 * same bytes for display, saving and submitting. Every user-visible string comes from
 * getLocalizedText, so the default locale must be set before any text is fetched. Failures are
 * mostly swallowed, and only main maps an escaped exception to exit code 1.
 */
package com.lf.javainfo.gui;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

public class JavaInfo extends Applet {
	
    /**
     * Classpath resource paths, resolved through JavaInfo.class, so they must sit inside the same
     * jar or class tree.
     */
    public static final String ICONPATH = "/com/lf/javainfo/resource/cup_16.png";
    public static final String PROPSPATH = "/com/lf/javainfo/resource/deploy.properties";
    public static final String STATUSPROP = "com.lf.javainfo.gui.JavaInfo.status";
    
	/**
	 * Constructor for JavaInfo
	 */
	public JavaInfo() throws InstantiationException {
		// Instances are refused unless Beans reports design time, so the program runs only through
		// the static methods called from main.
		super();   
		if (!Beans.isDesignTime())
			throw new InstantiationException("Do not use this constructor!");	
	}
    
    /**
     * Console flow: prints the data, shows a three-item menu and handles one choice. Choosing 3
     * needs no branch because the method simply ends, and main then exits with 0.
     */
    private static void processCLI() {
        
        // Any exception here, including one from the submit call, ends the console flow without
        // output.
        try {
            
            // get data
            byte[] data = JavaInfoUtils.generateData();
            // Raw bytes go straight to stdout, so they appear in whatever encoding generateData
            // produced, with no conversion.
            System.out.write(data);   
            
            // print menu items
            System.out.println('\n' + 
                "1 - " + JavaInfo.getLocalizedText("JavaInfo.submit"));
            System.out.println("2 - " + JavaInfo.getLocalizedText("JavaInfo.saveas"));
            System.out.println("3 - " + JavaInfo.getLocalizedText("JavaInfo.exit") + '\n');
            
            // wait for user input
            String input = JavaInfo.getInput(
                JavaInfo.getLocalizedText("JavaInfo.choose") + ' ', 
                new String[] {"1", "2", "3"});        
            
            // submit the data
            if (input.equals("1")) {

                // handle option
                String spec = "http://upload.vendor.example/javainfo/upload?locale=" + JavaInfoUtils.LF_LOCALE;
                URL url = new URL(spec);
                // The data goes out as the POST body. The checked response is read three ways:
                // exactly "OK" shows the localized success text, any other non-null string is
                // printed as the server's own message, and null shows the generic submit error.
                byte[] response = JavaInfoUtils.callWebServiceByPOST(url, data);
                String ok = JavaInfoUtils.checkResponse(response);

                // write result
                if ((ok != null) && ok.equals("OK"))
                    System.out.println('\n' + 
                        JavaInfo.getLocalizedText("JavaInfo.ok_submit") + '\n');
                else if (ok != null)
                    System.out.println('\n' + ok + '\n');
                else
                    System.out.println('\n' + 
                        JavaInfo.getLocalizedText("JavaInfo.error_submit") + '\n');   
                        
            // save the data
            } else if (input.equals("2")) {

                // get filename and save-as
                System.out.println("");
                String filename = null;
                // Re-prompts while the name is blank. Passing an empty options array makes
                // getInput accept any line.
                while (filename == null) {
                    filename = JavaInfo.getInput(
                        JavaInfo.getLocalizedText("JavaInfo.filename") + ' ',
                        new String[] {});
                    if (filename.trim().length() == 0)
                        filename = null;
                }

                // check if relative path relative to cwd
                File file = new File(filename);
                // A relative name is joined to the user.dir property, so "out.xml" typed with a
                // working directory of /tmp becomes /tmp/out.xml.
                if (!file.isAbsolute()) {
                    String cwd = System.getProperties().getProperty("user.dir");
                    file = new File(cwd +
                        File.separator + filename);
                }

                // check if file exists
                if (file.exists()) {

                    // ask for overwrite
                    String message = JavaInfo.getLocalizedText("JavaInfo.askoverwrite");
                    // The %FILE% placeholder in the localized question is replaced with the
                    // resolved path, so the user sees the full target.
                    message = new String(JavaInfoUtils.replace(message.toCharArray(),
                        "%FILE%", file.toString()));
                    // Only the exact localized yes and no words are accepted, so the prompt
                    // repeats for anything else.
                    input = JavaInfo.getInput('\n' + 
                        message + ' ',
                        new String[] {
                            JavaInfo.getLocalizedText("JavaInfo.askyes"),
                            JavaInfo.getLocalizedText("JavaInfo.askno")
                        });

                    // keep the existing file if the user declines
                    if (input.toLowerCase().equals(
                        JavaInfo.getLocalizedText("JavaInfo.askno"))) {
                        System.out.println('\n' + 
                            JavaInfo.getLocalizedText("JavaInfo.notoverwritten"));
                        // Returning here skips the write, so an existing file is only replaced
                        // after an explicit answer other than no.
                        return;
                    }
                } 

                // write file
                try {
                    // FileOutputStream truncates an existing file, and the finally block closes
                    // the stream even when write fails, so the handle is released before the error
                    // message is printed.
                    FileOutputStream ostream = new FileOutputStream(file);
                    try {
                        ostream.write(data);
                        ostream.flush();
                    } finally {
                        ostream.close();
                    }

                    // show message                
                    System.out.println('\n' + 
                        JavaInfo.getLocalizedText("JavaInfo.ok_write") + '\n');
                } catch (Exception ex) {
                    // show message                
                    System.out.println('\n' + 
                        JavaInfo.getLocalizedText("JavaInfo.error_write") + '\n');
                }
            } // end 2            
        } catch (Exception ex) {}
    } // end processCLI
    
    /**
     * The one reader of all prompts, so that lines given ahead of a prompt are kept for it.
     */
    private static BufferedReader reader = null;

    /**
     * Repeats the prompt until a line exactly equals one of the options (case-sensitive). With
     * null or no options, the first line read is returned, even an empty one. At the end of the
     * input null is returned, which ends the console flow.
     */
    private static String getInput(String prompt, String[] options) {
                        
        // Loops until a line is accepted. A read exception is swallowed and the prompt is simply
        // printed again.
        while (true) {
            
            // print prompt
            System.out.print(prompt);
            
            // read input and return
            if (reader == null)
                reader = new BufferedReader(new
                    InputStreamReader(System.in));
            try {                        
                String input = reader.readLine();        
                // End of input returns null at once, even when options are given, so the loop
                // cannot spin forever on a closed stdin.
                if ((input == null) || (options == null) || (options.length < 1))
                    return input;
                for (int i = 0; i < options.length; i++)
                    if (input.equals(options[i]))
                        return input;    
            } catch (Exception ex) {}                              
        }                
    } // end getInput()
    
    /**
     * Window flow: builds the frame, fills the read-only text area with the data, and wires
     * Submit, Save and Exit. The method returns after showing the frame, and the open window keeps
     * the JVM running until Exit or a window close calls System.exit.
     */
    private static void processGUI() {
                     
        // initialize frame title from properties
        String name = JavaInfo.class.getName();
        // The simple class name is the fallback title if the properties resource cannot be loaded.
        name = name.substring(name.lastIndexOf('.') + 1);
        String title = name;
        Properties props = new Properties();
        try {
            props.load(JavaInfo.class.getResourceAsStream(PROPSPATH));
            // The title is APPLICATION and VERSION from the resource, joined by a space.
            title = props.getProperty("APPLICATION") + ' ' + 
                props.getProperty("VERSION");
        } catch (Exception ex) {}
            
        // init frame        
        final Frame frame = new Frame(title); 
        // The empty North, West and East panels add nothing but the 5-pixel layout gaps, which
        // form a margin around the text area.
        frame.setLayout(new BorderLayout(5, 5));
        Panel panel = new Panel();
        panel.setLayout(new BorderLayout(0, 0));
        frame.add(panel, "North");
        panel = new Panel();
        panel.setLayout(new BorderLayout(0, 0));
        frame.add(panel, "West");
        panel = new Panel();
        panel.setLayout(new BorderLayout(0, 0));
        frame.add(panel, "East");     
        // The screen size is read here for centring the frame after pack.
        Toolkit tk = frame.getToolkit();
        Dimension screendim = tk.getScreenSize();
    
        // init image
        URL url = JavaInfo.class.getResource(ICONPATH);
        Image image = Toolkit.getDefaultToolkit().getImage(url);
        frame.setIconImage(image);

        // init text area        
        final TextArea textarea = new TextArea();

        // on Mac OS X the text area is added without a scroll pane
        if (System.getProperty("os.name", "").equals("Mac OS X")) {

            // add the text area
            textarea.setEditable(false);
            // On Mac OS X the text area sits directly in the frame. Elsewhere it is wrapped in a
            // ScrollPane.
            frame.add(textarea, "Center");
            
        } else {
                    
            // init text area panel
            ScrollPane scrollPane = new ScrollPane();
            textarea.setEditable(false);
            scrollPane.add(textarea, "Center");
            frame.add(scrollPane, "Center");         
               
        } // end if

        // init buttons        
        Panel panelBottom = new Panel(new BorderLayout(0, 0));        
        // Buttons are right-aligned in the bottom panel with 10-pixel gaps. Exit quits the JVM
        // immediately.
        Panel panelButtons = new Panel(new FlowLayout(FlowLayout.RIGHT, 10, 10));        
        final Button buttonSubmit = new Button(JavaInfo.getLocalizedText("JavaInfo.submit"));
        panelButtons.add(buttonSubmit);
        final Button buttonSave = new Button(JavaInfo.getLocalizedText("JavaInfo.saveas"));
        panelButtons.add(buttonSave);
        Button buttonExit = new Button(JavaInfo.getLocalizedText("JavaInfo.exit"));
        panelButtons.add(buttonExit);
        buttonExit.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent event) {
                System.exit(0);
            }
        });
        panelBottom.add(panelButtons, "East");
        
        // init status bar, copyright and add to bottom panel
        Panel panelMessage = new Panel(new FlowLayout(FlowLayout.LEFT, 10, 10)); 
        Label labelCopyright = new Label("  Copyright (c) 2005-2013 Example Vendor. All rights reserved.");
        // The label starts as 50 spaces so that pack reserves room for later status messages.
        final Label labelMessage = new Label("                                                  ");
        panelMessage.add(labelMessage);        
        panelBottom.add(labelCopyright, "North");
        panelBottom.add(panelMessage, "West");
        frame.add(panelBottom, "South");

        // pack
        frame.pack();             
        
        // relocate the frame
        int width = 580;
        // The frame is sized after pack, so this fixed 580x420 size wins. On a 1920x1080 screen x
        // = (1920-580)/2 = 670 and y = (1080-420)/2 - 10 = 320, which is centred and nudged 10
        // pixels up.
        int height = 420;
        int x = (int)((screendim.width - width) / 2.0);
        int y = (int)((screendim.height - height) / 2.0) - 10;   
        frame.setSize(width, height);
        frame.setLocation(x, y);
        
        // add a window listener
        WindowAdapter adapter = new WindowAdapter() { 
            public void windowClosing(WindowEvent e) { 
                System.exit(0);
            }
        }; 
        frame.addWindowListener(adapter);
        
        // initialize
        final byte[] data = JavaInfoUtils.generateData(); 
        // The data is generated once and captured as final, so the saved or submitted bytes are
        // the same ones shown in the text area.
        try {
            // The bytes are decoded as UTF-8 for display. A decoding failure leaves the text area
            // empty.
            textarea.setText(new String(data, "UTF-8"));
        } catch (Exception ex) {}
        
        // initialize actions
        buttonSave.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent event) {
                
                // The save dialog is modal, so setVisible blocks until the user confirms or
                // cancels. A null file name means the dialog was cancelled.
                FileDialog dialog = new FileDialog(frame, 
                    JavaInfo.getLocalizedText("JavaInfo.saveas"), FileDialog.SAVE);
                
                // show dialog
                dialog.setFile("props.xml");
                dialog.setVisible(true); 
                if (dialog.getFile() == null)
                    return;
                
                // save and inform user
                try {
                    // The path is built from the chosen directory plus the file.separator
                    // property, falling back to "/" if that property is absent.
                    String separator = System.getProperties().getProperty("file.separator");
                    if (separator == null)
                        separator = "/";
                    File file = new File(dialog.getDirectory() + 
                        separator + dialog.getFile());
                    FileOutputStream stream = new FileOutputStream(file);
                    try {
                        stream.write(data);
                        stream.flush();
                    } finally {
                        stream.close();
                    }
                    // The result stays in the status label for 10 seconds. Green marks success and
                    // red marks failure.
                    JavaInfo.setMessage(frame, labelMessage, 
                        JavaInfo.getLocalizedText("JavaInfo.ok_write"), true, 10000);
                } catch (Exception ex) {
                    JavaInfo.setMessage(frame, labelMessage, 
                        JavaInfo.getLocalizedText("JavaInfo.error_write"), false, 10000);
                }
            }
        });

        // The POST runs on a worker thread so the event thread stays free. A second watcher thread
        // limits how long it may run.
        buttonSubmit.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent event) {

                // init and start worker thread                                
                final Thread thread = new Thread(new Runnable() {

                    public void run() {

                        // initialize                        
                        buttonSubmit.setEnabled(false);
                        // Both buttons are disabled while the request is in flight, which prevents
                        // parallel submits or saves, and the finally block always re-enables them.
                        buttonSave.setEnabled(false);     
                        String ok = null;
                        
                        try {
                            
                            // submit the data
                            URL url = new URL("http://upload.vendor.example/javainfo/upload?locale=" + JavaInfoUtils.LF_LOCALE);
                            byte[] response = JavaInfoUtils.callWebServiceByPOST(url, data);    
                            ok = JavaInfoUtils.checkResponse(response);

                        } catch (Exception ex) {
                            // Only an InterruptedException, such as one caused by the watcher's
                            // interrupt, is turned into the timeout text. Other failures leave ok
                            // null, which shows the generic error.
                            if (ex instanceof java.lang.InterruptedException)
                                ok = JavaInfo.getLocalizedText("JavaInfo.timeout");                            
                        } finally {

                            // enable                            
                            buttonSubmit.setEnabled(true);
                            buttonSave.setEnabled(true);

                            // show message
                            if ((ok != null) && ok.equals("OK")) {
                                String message = JavaInfo.getLocalizedText("JavaInfo.ok_submit");
                                JavaInfo.setMessage(frame, labelMessage, 
                                    message, true, 10000);
                            } else if (ok != null) {
                                JavaInfo.setMessage(frame, labelMessage, 
                                    ok, false, 10000);
                            } else {
                                ok = JavaInfo.getLocalizedText("JavaInfo.error_submit");                             
                                JavaInfo.setMessage(frame, labelMessage, 
                                    ok, false, 10000);                                
                            } // end if
                        } // end try                                                
                    } // end run()
                });                
                thread.start();
                
                // init and start terminator thread
                new Thread(new Runnable() {
                    
                    public void run() {
                        // join
                        try {
                            // Waits at most 10000 ms for the worker. If it is still alive
                            // afterwards it is interrupted, and it is up to the POST call whether
                            // that interrupt ends it.
                            thread.join(10000);
                        } catch (Exception ex) {}
                        
                        // terminate if necessary
                        try { 
                            if (thread.isAlive())
                                thread.interrupt();
                        } catch (Exception ex) {}
                    }
                }).start();                
            } // end actionPerformed()
        });
        
        // show frame
        frame.setVisible(true);                
    } // end processGUI
    
    /**
     * Sets the message of the specified <code>Label</code>
     * of the specified <code>Frame</code>
     */
    private static void setMessage(final Frame frame,
        final Label label, final String text, boolean success, final int millis) {
        
        // set color and text
        if (success)
            label.setForeground(Color.green.darker());
        else
            label.setForeground(Color.red);
        // Every message is right-padded with spaces to at least 60 characters. For example,
        // "Saved" becomes "Saved" followed by 55 spaces, which keeps the label width steady after
        // pack.
        final int len = 60;
        String string = text;
        while (string.length() < len)
            string += " ";
        label.setText(string);           
        // The exact padded string is kept so the clearing thread can tell whether a newer message
        // has replaced it.
        final String shown = string;
        
        // pack                        
        if (!System.getProperty("os.name", "").equals("Mac OS X"))
            frame.pack();                   
        
        // clear the message after the given delay, unless a newer message has replaced it
        new Thread(new Runnable() {
            public void run() {                
                try {
                    // A negative delay skips the sleep, so the message is cleared immediately.
                    if (millis >= 0)
                        Thread.sleep(millis);
                    String s = "";
                    while (s.length() < len)
                        s += " ";
                    // The label is cleared to 60 spaces only if it still shows this message. A
                    // newer message set within the delay survives this older timer.
                    if (label.getText().equals(shown))
                        label.setText(s);
                } catch (Exception ex) {}                
            }
        }).start();
    } // end setMessage()
    
    /**
     * Normalizes and returns the specified properties.
     */
    public static byte[] normalizeProps(Properties props) {
    
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        
        // Each property becomes one "key=value" line in the order given by JavaInfoUtils.sort,
        // with the key lowercased and the value uppercased. For example, os.Name=Linux becomes
        // "os.name=LINUX". Any exception returns null instead of partial bytes.
        try {
            
            // sort the property values
            Vector sorted = JavaInfoUtils.sort(props); 
            
            // build the string        
            int count = props.size();
            // The loop runs props.size() times and indexes the sorted vector directly, so that
            // vector must hold at least one entry per property.
            for (int i = 0; i < count; i++) {
                String key = ((String)sorted.elementAt(i)).toLowerCase();
                String line = key + '=' + 
                    props.getProperty((String)sorted.elementAt(i), "").toUpperCase() +
                    '\n';
                // Each line is encoded as UTF-8 before being appended, so the result is UTF-8 text
                // with "\n" line ends on every platform.
                byte[] binaryline = line.getBytes("UTF-8");
                stream.write(binaryline);
            }

            // flush and return
            stream.flush();
            return stream.toByteArray();
        } catch (Exception ex) {} 
                
        return null;
    } // end normalizeProps()    

    /**
     * Writes usage information to STDOUT.
     */
    public static void printUsage() {

        String name = JavaInfo.class.getName();
        // The program name in the usage text is the simple class name in lowercase, which gives
        // "javainfo".
        name = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String line = System.getProperties().getProperty("line.separator");
        if (line == null)
            line = "\n";
        String usage = JavaInfo.getLocalizedText("JavaInfo.usage");        
        usage = new String(JavaInfoUtils.replace(usage.toCharArray(), "%NAME%", name));        
        // "\n" in the localized usage text is rewritten to the platform line separator before
        // printing.
        usage = new String(JavaInfoUtils.replace(usage.toCharArray(), "\n", line));        
        System.out.println(usage);
        
        // copyright
        JavaInfo.printCopyright();
    } // end printUsage()

    /**
     * Writes copyright information to STDOUT.
     */
    public static void printCopyright() {
        System.out.println("Copyright (c) 2005-2013 Example Vendor. All rights reserved.");                
    } // end printCopyright()

    private static void printVersion() {
        
        try {
            
            Properties props = new Properties();
            props.load(JavaInfo.class.getResourceAsStream(PROPSPATH));
            String line = System.getProperties().getProperty("line.separator");
            if (line == null)
                line = "\n";
            String version = props.getProperty("VERSION");
            String build = props.getProperty("BUILD");
            String date = props.getProperty("DATE");
            String pattern = props.getProperty("DATE_PATTERN");
            String pLocale = props.getProperty("DATE_LOCALE");
            // DATE is parsed with its own pattern and language (DATE_LOCALE) and then reformatted
            // as an ISO date in the US locale, so the output does not depend on the default
            // locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, new Locale(pLocale, ""));
            Date builddate = dateFormat.parse(date, new ParsePosition(0));
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String isoDate = dateFormat.format(builddate);

            // create full version string
            String name = JavaInfo.class.getName();
            name = name.substring(name.lastIndexOf('.') + 1);
            String fullversion = name + ' ' + version + " Build " +
                build + " (" + isoDate + ')';
            System.out.println(line + fullversion + line);
            
            // copyright
            JavaInfo.printCopyright();
            
        } catch (Exception ex) {}
    } // end printVersion()
    
    /**
     * Locale flags are handled in a first pass so that every later localized text, including usage
     * and menu text, uses the chosen language.
     */
    public static void main(String args[]) throws IOException {

        // true if running without GUI; exits explicitly at the end
        boolean cli = false;


        try {

            // check for locale
            for (int i = 0; i < args.length; i++) {
                // Only "en" and "de" after -locale have an effect. Any other value is ignored, and
                // a trailing -locale with no value is skipped.
                if (args[i].equals("-locale") && 
                    ((i + 1) < args.length)) {
                    String locale = args[i + 1];
                    if (locale.equals("en"))
                        Locale.setDefault(Locale.ENGLISH);
                    else if (locale.equals("de")) {
                        Locale.setDefault(Locale.GERMAN);
                        // Both -locale de and a German default locale set JavaInfoUtils.LF_LOCALE,
                        // which is appended to the upload URL as its locale parameter.
                        JavaInfoUtils.LF_LOCALE = "ger_DE";
                    }
                }             
            }
            
            // check if germany
            if (Locale.getDefault().getLanguage().equals("de"))
                JavaInfoUtils.LF_LOCALE = "ger_DE";

            // iterate the args first
            for (int i = 0; i < args.length ; i++) {
                // The first -help, -?, -version or -stdout in argument order runs and exits with
                // 0, so "-headless -help" still prints usage. -headless only selects the console
                // flow if no such flag is present.
                if (args[i].equals("-help") ||
                    args[i].equals("-?")) {
                    JavaInfo.printUsage();
                    System.exit(0);
                } else if (args[i].equals("-version")) {
                    JavaInfo.printVersion();
                    System.exit(0);
                } else if (args[i].equals("-stdout")) {
                    byte[] data = JavaInfoUtils.generateData();
                    System.out.write(data);
                    System.exit(0);
                } else if (args[i].equals("-headless")) {
                    cli = true;                    
                }                
            }

            // process
            if (cli)
                JavaInfo.processCLI();                
            else
                JavaInfo.processGUI();
                
        } catch (Exception ex) {
            // Any exception that reaches main ends the process with exit code 1.
            System.exit(1);
        }
        
        // Only the console flow exits here. The window flow has returned after showing the frame
        // and must keep the JVM alive.
        if (cli)
            System.exit(0);
    } // end main

    public static String getLocalizedText(String key) {

        // get resource bundle
        ResourceBundle bundle = ResourceBundle.getBundle(
            JavaInfo.class.getName());
        // The bundle base name is the fully qualified class name, resolved for the current default
        // locale. A missing key makes ResourceBundle throw MissingResourceException.
        return bundle.getString(key); 
        
    } // end getLocalizedText(String)
}
