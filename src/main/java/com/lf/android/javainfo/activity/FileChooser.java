/*
 * Lets the user pick a save location: a FileList view browses directories, a text field holds the
 * file name, and the two are joined into the selected file. Selection events from the list copy
 * the chosen name into the field. Every list event, and every edit while the field has focus,
 * re-runs updateComps, which enables the confirm button and shows a status line for the current
 * directory. Confirming returns the joined path to the caller as a string extra and closes the
 * activity; leaving it any other way also closes it, without setting a result.
 */
package com.lf.android.javainfo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lf.android.javainfo.R;
import com.lf.android.javainfo.view.FileList;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

public class FileChooser extends Activity implements PropertyChangeListener, TextWatcher, View.OnFocusChangeListener {
  public static final String KEY_INITIAL_DIR = "INITIAL_DIR";
  public static final String KEY_SELECTION   = "SELECTION";

  @Override
  public void onCreate( final Bundle savedState) {
    super.onCreate( savedState);
    super.setContentView( R.layout.filechooser);
    super.setTitle( super.getString( R.string.javainfo_chooser_title));
    final FileList fileList = (FileList) this.findViewById( R.id.filechooser_list);
    final Button button = (Button) this.findViewById( R.id.filechooser_button);
    button.setOnClickListener( new View.OnClickListener() {
      public void onClick( final View v) {
        final Intent intent = new Intent();
        final Bundle bundle = new Bundle();
        // The joined path is sent back as text under KEY_SELECTION, the key JavaInfo reads in
        // onActivityResult.
        bundle.putString( KEY_SELECTION, String.valueOf( FileChooser.this.getSelectedFile()));
        intent.putExtras( bundle);
        // JavaInfo checks resultCode against this constant.
        FileChooser.this.setResult( JavaInfo.ID_FILE_CHOOSER, intent);
        FileChooser.this.finish();
      }
    });
    this.updateComps();

    // An initial directory passed under KEY_INITIAL_DIR is used only if it exists and is a
    // directory; otherwise, or with no extras at all, browsing starts at the file system root.
    File initialDir = null;
    final Bundle bundle = super.getIntent().getExtras();
    if( bundle != null) {
      initialDir = new File( bundle.getString( KEY_INITIAL_DIR));
      if( ( ! initialDir.exists()) || ( ! initialDir.isDirectory())) initialDir = null;
    }
    if( initialDir == null) initialDir = new File( "/");
    // Registered before setDirectory so that any change event that call fires already reaches
    // propertyChange and refreshes the components.
    fileList.addPropertyChangeListener( this);
    fileList.setDirectory( initialDir);

    final TextView tf = (TextView) this.findViewById( R.id.filechooser_file);
    tf.setOnFocusChangeListener( this);
    tf.setText( "props.xml");
  }

  /**
   * Derives the button state from the joined file: disabled when the list has no directory,
   * enabled for a name that does not exist yet, and enabled for an existing path only if it is a
   * writable regular file. With an empty name the joined path is the directory itself, so the
   * button stays disabled.
   */
  private void updateComps() {
    final FileList fileList = (FileList) this.findViewById( R.id.filechooser_list);
    final TextView tfStatus = (TextView) this.findViewById( R.id.filechooser_status);
    final File selectedFile = this.getSelectedFile();
    final Button button = (Button) this.findViewById( R.id.filechooser_button);
    if( selectedFile != null) {
      if( selectedFile.exists()) {
        button.setEnabled( selectedFile.isFile() && selectedFile.canWrite());
      }
      else button.setEnabled( true);
    }
    else button.setEnabled( false);

    final File parent = fileList.getDirectory();
    if( parent != null) {
      File[] entries = parent.listFiles();
      // listFiles returns null when the directory cannot be read; the count then shows 0 and uses
      // the plural wording, while exactly one entry picks the singular wording.
      if( entries == null) entries = new File[] { };
      String text = super.getString( R.string.javainfo_chooser_type) + ' ' + parent.getAbsolutePath();
      text += " (" + entries.length + ' ';
      if( entries.length == 1) text += super.getString( R.string.javainfo_chooser_entries_single) + ')';
      else text += super.getString( R.string.javainfo_chooser_entries_multi) + ')';
      tfStatus.setText( text);
    }
    else tfStatus.setText( "");
  }

  @Override
  public void propertyChange( final PropertyChangeEvent pce) {
    final TextView tf = (TextView) this.findViewById( R.id.filechooser_file);
    final String prop = pce.getPropertyName();
    // Only selection events change the name field; any other event from the list, such as a
    // directory change, still refreshes the components below.
    if( prop.equals( "SELECTION_CHANGED")) {
      final File selectedFile = (File) pce.getNewValue();
      if( selectedFile != null) tf.setText( selectedFile.getName());
      else tf.setText( "");
    }
    // Called directly because the setText above reaches afterTextChanged only while the field has
    // focus.
    this.updateComps();
  }

  /**
   * The text watcher is attached only while the name field is focused, so typing refreshes the
   * button and status line, while text set from code without focus does not.
   */
  public void onFocusChange( final View v, final boolean hasFocus) {
    final TextView tf = (TextView) v;
    if( hasFocus) tf.addTextChangedListener( this);
    else tf.removeTextChangedListener( this);
  }

  public void afterTextChanged( final Editable s) {
    this.updateComps();
  }

  public void beforeTextChanged( final CharSequence sequence, final int start, final int count, final int after) { }

  public void onTextChanged( final CharSequence sequence, final int start, final int before, final int count) { }

  /**
   * Joins the list's current directory and the typed name, adding a separator only when missing:
   * directory / with name props.xml gives /props.xml, and directory /sdcard gives
   * /sdcard/props.xml. Returns null while the list has no directory.
   */
  public File getSelectedFile() {
    final TextView tf = (TextView) this.findViewById( R.id.filechooser_file);
    final FileList fileList = (FileList) this.findViewById( R.id.filechooser_list);
    final File parent = fileList.getDirectory();
    if( parent != null) {
      String parentName = parent.getAbsolutePath();
      if( ! parentName.endsWith( File.separator)) parentName += File.separator;
      return new File( parentName + tf.getText());
    }
    return null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Finishing on pause means the chooser never resumes; without a click the caller gets the
    // default cancelled result code, which does not match ID_FILE_CHOOSER and is ignored there.
    super.finish();
  }
}
