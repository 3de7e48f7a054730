/*
 * Main screen that builds a report with JavaInfoUtils.generateData, shows it as UTF-8 text and
 * lets the user upload it or save it to a file. The report bytes in data are shared by the upload
 * thread and saveProps, and both actions stay disabled unless generation produced at least one
 * byte. Saving goes through FileChooser via startActivityForResult: the returned path is kept in
 * storeTarget, and an existing file first raises an overwrite dialog whose confirm button writes
 * to that field's file. Both actions report through setStatus, which clears its message after a
 * delay. Build properties from a raw resource feed the title and the about dialog.
 */
package com.lf.android.javainfo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lf.android.javainfo.R;
import com.lf.javainfo.gui.JavaInfoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class JavaInfo extends Activity {
  /**
   * Dialog ids for showDialog; ID_FILE_CHOOSER also serves as the request code and as the result
   * code FileChooser sets on confirm.
   */
  public static final int ID_DIALOG_ABOUT     = 0;
  public static final int ID_FILE_CHOOSER     = 1;
  public static final int ID_DIALOG_OVERWRITE = 2;

  /**
   * Report bytes from generateData; stays null when generation throws.
   */
  private byte[]     data        = null;
  /**
   * Build properties from the raw deploy resource; stays empty if loading fails.
   */
  private Properties deployProps = null;

  @Override
  public void onCreate( final Bundle savedState) {
    super.onCreate( savedState);
    super.setContentView( R.layout.javainfo);

    this.deployProps = new Properties();
    // Load errors are swallowed so a missing resource only leaves the default title; the stream is
    // closed in either case.
    try {
      final InputStream deployStream = super.getResources().openRawResource( R.raw.deploy);
      try{
        this.deployProps.load( deployStream);
        super.setTitle( this.deployProps.getProperty( "APPLICATION") + ' ' + this.deployProps.getProperty( "VERSION"));
      } catch( final Exception e) { }
      finally {
        try { deployStream.close(); } catch( final Exception e) { }
      }
    } catch( final Exception e) { }

    final Locale locale = Locale.getDefault();
    // A German system language switches the locale code that submit appends to the upload URL;
    // other languages keep the JavaInfoUtils default.
    if( locale.getLanguage().equals( "de")) JavaInfoUtils.LF_LOCALE = "ger_DE";

    boolean hasData = false;
    try {
      this.data = JavaInfoUtils.generateData();
      final TextView tv = (TextView) this.findViewById( R.id.javainfo_text);
      try { tv.setText( new String( this.data, "UTF-8")); } catch( final Exception e) { }
      // If generateData throws, hasData stays false and both buttons below remain disabled.
      hasData = ( this.data != null) && ( this.data.length >= 1);
    } catch( final Exception e) { }

    final Button submitButton = (Button) this.findViewById( R.id.javainfo_button_submit);
    submitButton.setEnabled( hasData);
    submitButton.setOnClickListener( new View.OnClickListener() {
      public void onClick( final View v) {
        JavaInfo.this.submit();
      }
    });
    final Button saveAsButton = (Button) this.findViewById( R.id.javainfo_button_saveas);
    saveAsButton.setEnabled( hasData);
    saveAsButton.setOnClickListener( new View.OnClickListener() {
      public void onClick( final View v) {
        JavaInfo.this.showFileChooser();
      }
    });
  }

  /* Hook in Menu (About) */
  @Override
  public boolean onCreateOptionsMenu( final Menu menu) {
    final MenuInflater inflater = this.getMenuInflater();
    inflater.inflate( R.menu.javainfo, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected( final MenuItem item) {
    if( item.getItemId() == R.id.menu_about) {
      this.showDialog( JavaInfo.ID_DIALOG_ABOUT);
      return true;
    }
    return super.onOptionsItemSelected( item);
  }
  /* End of hook in Menu (About) */

  /* Hook in dialogs */
  @Override
  protected Dialog onCreateDialog( final int id) {
    Dialog result = null;
    // The activity caches each created dialog by id, so this text is built only on the first show.
    if( id == JavaInfo.ID_DIALOG_ABOUT) {
      result = new Dialog( this);
      result.setContentView( R.layout.about);
      result.setTitle( R.string.javainfo_about);
      String app      = this.deployProps.getProperty( "APPLICATION");
      String version  = this.deployProps.getProperty( "VERSION");
      String build    = this.deployProps.getProperty( "BUILD");
      String date     = this.deployProps.getProperty( "DATE");
      String pattern  = this.deployProps.getProperty( "DATE_PATTERN");
      String dateLoc  = this.deployProps.getProperty( "DATE_LOCALE");
      String isoDate = null;
      try {
        pattern = "EEE MMM dd HH:mm:ss yyyy";
        // The fixed pattern spans 19 characters for weekday, month, day and time; characters 19 to
        // 23 (a space, a three-letter zone and a space) are cut out so the year follows the time
        // directly and matches the pattern.
        date = date.substring( 0, 19) + ' ' + date.substring( 24);
        // Day and month names are parsed in the language from DATE_LOCALE; any failure leaves
        // isoDate null, and the build line then has no date.
        SimpleDateFormat formatter = new SimpleDateFormat( pattern, new Locale( dateLoc, ""));
        Date myDate = formatter.parse( date);
        formatter = new SimpleDateFormat( "yyyy-MM-dd", Locale.US);
        isoDate = formatter.format( myDate);
      } catch( final Exception e) { e.printStackTrace(); }
      String text = app  + ' ' + version + '\n' + "Build" + ' ' + build;
            if( isoDate != null) text += " (" + isoDate + ')';
      TextView tv = (TextView) result.findViewById( R.id.about_top);
      try { tv.setText( text); } catch( final Exception e) { }
      text = "\u00A9 2005-2013 Example Software GmbH\n(haftungsbeschr\u00E4nkt)\nAll rights reserved.";
      tv = (TextView) result.findViewById( R.id.about_bottom);
      try { tv.setText( text); } catch( final Exception e) { }
    }
    else if( id == JavaInfo.ID_DIALOG_OVERWRITE) {
      final AlertDialog.Builder builder = new AlertDialog.Builder( this);
      // storeTarget must be set before this dialog is shown. The message text is built only when
      // the dialog is created, so onActivityResult removes the dialog of an earlier target first.
      final String msg = super.getString( R.string.javainfo_chooser_askoverwrite).replace( "%FILE%", this.storeTarget.getName());
      builder.setMessage( msg);
      // Not cancelable, so the dialog closes only through one of its two buttons; the negative one
      // writes nothing.
      builder.setCancelable( false);
      builder.setPositiveButton( R.string.javainfo_chooser_apply, new DialogInterface.OnClickListener() {
        public void onClick( final DialogInterface dialog, final int id) {
          JavaInfo.this.saveProps( JavaInfo.this.storeTarget);
        }
      });
      builder.setNegativeButton( R.string.javainfo_chooser_cancel, new DialogInterface.OnClickListener() {
        public void onClick( final DialogInterface dialog, final int id) {
          dialog.cancel();
        }
      });
      result = builder.create();
    }
    return result;
  }
  /* End of hook in dialogs */

  private void submit() {
    final String title = super.getString( R.string.javainfo_submit_title);
    final String msg   = super.getString( R.string.javainfo_submit_msg);
    // Indeterminate progress that the user may cancel; cancelling only hides it and does not stop
    // the upload thread.
    final ProgressDialog dialog = ProgressDialog.show( this, title, msg, true, true);
    final Thread thread = new Thread( new Runnable() {
      public void run() {
          String returnStatus = null;
          try {
          // checkResponse turns the server reply into a status string where OK means success; any
          // other non-null string is shown as the error text.
          final URL url = new URL( "http://upload.example/javainfo/upload?locale=" + JavaInfoUtils.LF_LOCALE);
          final byte[] response = JavaInfoUtils.callWebServiceByPOST( url, JavaInfo.this.data);
          returnStatus = JavaInfoUtils.checkResponse( response);
        } catch( final Exception e) {
            // Only an interrupt, as sent by the watchdog below, maps to the timeout message; any
            // other failure leaves the status null, which later shows the generic error.
            if( e instanceof InterruptedException) returnStatus = JavaInfo.this.getString( R.string.javainfo_timeout);
        } finally {
          // Runs on every path; the status is posted to the UI thread because the views may only
          // be changed there.
          dialog.dismiss();
          final String finalStatus = returnStatus;
          JavaInfo.this.runOnUiThread( new Runnable() {
            public void run() {
              boolean status = ( finalStatus != null) && finalStatus.equals( "OK");
              String  text   = null;
              if( status) text = JavaInfo.this.getString( R.string.javainfo_ok_submit);
              else {
                if( finalStatus != null) text = finalStatus;
                else text = JavaInfo.this.getString( R.string.javainfo_error_submit);
              }
              JavaInfo.this.setStatus( text, status, 10);
      }
          });
        }
      }
    });
    thread.start();
    // Watchdog: waits up to 10000 ms for the upload thread and interrupts it if it is still
    // running; this only takes effect where the upload call reacts to interrupts.
    new Thread( new Runnable() {
      public void run() {
        try {
          thread.join( 10000);
        } catch( final Exception e) { }
        try {
          if( thread.isAlive()) thread.interrupt();
        } catch( final Exception e) { }
      }
    }).start();
  }

  /**
   * Shows the text in green on success or red otherwise, then after timeout seconds (10 gives a
   * 10000 ms sleep) clears it on the UI thread. The clear happens only if the line still shows the
   * same text, so a newer message set in between is kept.
   */
  private void setStatus( final String _text, final boolean success, final int timeout) {
    final TextView tv = (TextView) this.findViewById( R.id.javainfo_status);
    if( success) tv.setTextColor( super.getResources().getColor( R.color.green));
    else         tv.setTextColor( super.getResources().getColor( R.color.red));
    tv.setText( _text);
    new Thread( new Runnable() {
      public void run() {
        try {
          Thread.sleep( timeout * 1000);
          JavaInfo.this.runOnUiThread( new Runnable() {
            public void run() {
              CharSequence current = tv.getText();
              if( current.equals( _text)) tv.setText( " ");
            }
          });
        } catch( final Exception e) { e.printStackTrace(); }
      }
    }).start();
  }

  private void showFileChooser() {
    final Intent intent = new Intent();
    intent.setClass( this, FileChooser.class);
    // Starts the chooser in the first of two storage directories if it exists, otherwise in the
    // second without checking it; FileChooser falls back to the root when the passed path is not a
    // usable directory.
    File parent = new File( "/mnt/sdcard");
    if( ! parent.exists()) parent = new File( "/sdcard");
    final Bundle bundle = new Bundle();
    bundle.putString( FileChooser.KEY_INITIAL_DIR, parent.toString());
    intent.putExtras( bundle);
    super.startActivityForResult( intent, JavaInfo.ID_FILE_CHOOSER);
  }

  /**
   * Target of the pending save; set on each chooser result and read later by the overwrite
   * dialog's confirm button.
   */
  private File storeTarget = null;
  @Override
  public void onActivityResult( final int requestCode, final int resultCode, final Intent data) {
    // FileChooser returns ID_FILE_CHOOSER as its result code.
    if( resultCode == JavaInfo.ID_FILE_CHOOSER) {
      final Bundle bundle = data.getExtras();
      if( ( bundle != null) && bundle.containsKey( FileChooser.KEY_SELECTION)) {
        final String selected = bundle.getString( FileChooser.KEY_SELECTION);
        if( selected != null) {
          // A path that does not exist yet is written at once; an existing one needs confirmation
          // first.
          this.storeTarget = new File( selected);
          if( this.storeTarget.exists()) {
            this.removeDialog( JavaInfo.ID_DIALOG_OVERWRITE);
            this.showDialog( JavaInfo.ID_DIALOG_OVERWRITE);
          }
          else this.saveProps( this.storeTarget);
      }
    }
  }
  }

  /**
   * Writes all report bytes to target, replacing any earlier content, and closes the stream even
   * when writing fails. Any exception, including failure to open the file, shows the red error
   * status; success is reported only after close returns.
   */
  private void saveProps( final File target) {
    try {
      final FileOutputStream out = new FileOutputStream( target);
      try {
        out.write( this.data);
        out.flush();
      } finally {
        out.close();
      }
      this.setStatus( getString( R.string.javainfo_ok_write), true, 10);
    } catch( final Exception e) {
      this.setStatus( getString( R.string.javainfo_error_write), false, 10);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    final TextView tv = (TextView) this.findViewById( R.id.javainfo_status);
    // Clears the status line when the screen is left; a delayed clear still pending then finds
    // different text and leaves the line alone.
    tv.setText( "");
  }
}
