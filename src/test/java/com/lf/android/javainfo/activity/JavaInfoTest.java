/*
 * Runs the Android app in Robolectric with a new main activity for each test, clicks its buttons
 * and menu, and checks texts, colors, dialogs and written files. The submit tests point this JVM's
 * HTTP proxy at a local socket: either an UploadStub process or a server that never answers. Each
 * then polls the main looper until the status line fills. The save test builds the file chooser
 * from the intent the activity started, works through its list, and passes the chooser's result
 * back by hand. The last test compares the ids in the committed R with those in
 * target/aapt/R.java.
 */
package com.lf.android.javainfo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lf.android.javainfo.R;
import com.lf.android.javainfo.view.FileList;
import com.lf.javainfo.gui.JavaInfoUtils;
import com.lf.javainfo.gui.UploadStub;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Android app on Robolectric, started from its launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaInfoTest {

  /**
   * Each test gets a new folder, which is deleted after the test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit creates a new instance for each test, so every test gets its own activity, already run
   * through create to resume and made visible by setup().
   */
  private final JavaInfo activity = Robolectric.buildActivity(JavaInfo.class).setup().get();

  @Test
  public void launchShowsTitleDataAndButtons() {
    final Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.lf.android.javainfo");
    assertEquals(JavaInfo.class.getName(), launch.getComponent().getClassName());
    assertEquals("JavaInfo 2.1.0", activity.getTitle().toString());
    // The shown data must match generateData decoded with the default charset.
    assertEquals(text(activity.findViewById(R.id.javainfo_text)), new String(JavaInfoUtils.generateData()));
    assertTrue(activity.findViewById(R.id.javainfo_button_submit).isEnabled());
    assertTrue(activity.findViewById(R.id.javainfo_button_saveas).isEnabled());
  }

  @Test
  public void submitShowsTheOkTextInGreen() throws Exception {
    // try-with-resources ends the server process even when an assertion fails.
    try (UploadStub stub = new UploadStub(tmp.newFolder("uploads"))) {
      // The proxy properties stay set after the test, so every test that submits must set its own.
      UploadStub.proxyTo(stub.port);
      activity.findViewById(R.id.javainfo_button_submit).performClick();
      // The progress dialog must already be up right after the click, before any reply.
      assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
      final TextView status = this.awaitStatus(15);
      assertEquals(activity.getString(R.string.javainfo_ok_submit), status.getText().toString());
      assertEquals(activity.getResources().getColor(R.color.green), status.getCurrentTextColor());
      // The server process is new, so its counter starts at 1, and eng_US is the default
      // LF_LOCALE.
      final File upload = new File(stub.dir, "upload-1-eng_US.txt");
      assertArrayEquals(this.shownData(), Files.readAllBytes(upload.toPath()));
    }
  }

  @Test
  public void submitToAServerThatNeverAnswersTimesOut() throws Exception {
    try (ServerSocket server = new ServerSocket(0)) {
      // The lambda can capture only effectively final variables, so the accept thread passes the
      // socket back through a one-element array.
      final Socket[] accepted = { null };
      new Thread(() -> {
        // If no connection comes, closing the server at the end of the try makes accept throw;
        // that exception is ignored.
        try { accepted[0] = server.accept(); } catch (final Exception e) { }
      }).start();
      UploadStub.proxyTo(server.getLocalPort());
      activity.findViewById(R.id.javainfo_button_submit).performClick();
      final TextView status = this.awaitStatus(15);
      // The server accepts the connection but never replies, so the timeout text must come from
      // the app itself, within the 15 s poll.
      assertEquals(activity.getString(R.string.javainfo_timeout), status.getText().toString());
      assertEquals(activity.getResources().getColor(R.color.red), status.getCurrentTextColor());
      if (accepted[0] != null) accepted[0].close();
    }
  }

  @Test
  public void saveAsChoosesAFileAndWritesIt() throws Exception {
    // Layout: a folder named documents, existing.xml holding "old", and a.txt with 2048 zero
    // bytes.
    final File root = tmp.newFolder("storage");
    final File folder = new File(root, "documents");
    folder.mkdir();
    final File existing = new File(root, "existing.xml");
    Files.write(existing.toPath(), "old".getBytes());
    Files.write(new File(root, "a.txt").toPath(), new byte[2048]);

    activity.findViewById(R.id.javainfo_button_saveas).performClick();
    // The save button must start the chooser for a result, not with a plain start.
    final Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(FileChooser.class.getName(), started.getComponent().getClassName());
    // The initial folder is added to the same intent before the chooser is built, so the chooser
    // lists root.
    started.putExtra(FileChooser.KEY_INITIAL_DIR, root.getPath());
    final FileChooser chooser = Robolectric.buildActivity(FileChooser.class, started).setup().get();
    final FileList list = (FileList) chooser.findViewById(R.id.filechooser_list);

    // "..", folders, then files by name
    assertEquals(4, list.getAdapter().getCount());
    // Four rows means the ".." row plus the three real entries; the status line below counts only
    // the three.
    assertEquals(folder, list.getAdapter().getItem(1));
    assertEquals(new File(root, "a.txt"), list.getAdapter().getItem(2));
    assertEquals(existing, list.getAdapter().getItem(3));
    final View parentRow = list.getAdapter().getView(0, null, list);
    assertEquals("..", text(parentRow.findViewById(R.id.entry_name)));
    final View fileRow = list.getAdapter().getView(2, null, list);
    assertEquals("-rwx", text(fileRow.findViewById(R.id.entry_drwx)));
    // The 2048 bytes of a.txt show as 2 KB; the drwx column starts with "-" because the entry is a
    // file.
    assertEquals("2 KB", text(fileRow.findViewById(R.id.entry_size)));
    assertEquals("Folder " + root.getPath() + " (3 entries)", text(chooser.findViewById(R.id.filechooser_status)));
    // The file field starts with props.xml filled in.
    assertEquals("props.xml", text(chooser.findViewById(R.id.filechooser_file)));

    // Clicking a folder row opens that folder; in the empty documents folder, row 0 is ".." and
    // leads back to root.
    shadowOf(list).performItemClick(1);
    assertEquals(folder, list.getDirectory());
    assertEquals("Folder " + folder.getPath() + " (0 entries)", text(chooser.findViewById(R.id.filechooser_status)));
    shadowOf(list).performItemClick(0);
    assertEquals(root, list.getDirectory());
    // Clicking a file row puts its name into the field and does not change the folder.
    shadowOf(list).performItemClick(3);
    assertEquals("existing.xml", text(chooser.findViewById(R.id.filechooser_file)));
    final Button button = (Button) chooser.findViewById(R.id.filechooser_button);
    assertTrue(button.isEnabled());
    // The button ends the chooser and returns the full path under KEY_SELECTION.
    button.performClick();
    final ShadowActivity shadowChooser = shadowOf(chooser);
    assertTrue(chooser.isFinishing());
    assertEquals(existing.getPath(), shadowChooser.getResultIntent().getStringExtra(FileChooser.KEY_SELECTION));

    // an existing file: cancel keeps it, apply writes it
    shadowOf(activity).receiveResult(started, shadowChooser.getResultCode(), shadowChooser.getResultIntent());
    // A chosen file that already exists brings up a dialog whose message starts with the file
    // name.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("existing.xml "));
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Idling the main looper runs the work posted by the click before the file is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("old", new String(Files.readAllBytes(existing.toPath())));
    // The same result is delivered again so the dialog comes back; this time the positive button
    // writes the shown data and sets the ok text.
    shadowOf(activity).receiveResult(started, shadowChooser.getResultCode(), shadowChooser.getResultIntent());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertArrayEquals(this.shownData(), Files.readAllBytes(existing.toPath()));
    assertEquals(activity.getString(R.string.javainfo_ok_write), text(activity.findViewById(R.id.javainfo_status)));

    // the next existing file, with a $ in its name, is the one that the dialog names
    final File next = new File(root, "new$name.xml");
    // In java.util.regex replacement strings, $ refers to a group; the assertion requires the name
    // to appear unchanged.
    Files.write(next.toPath(), "old".getBytes());
    shadowOf(activity).receiveResult(started, JavaInfo.ID_FILE_CHOOSER, new Intent().putExtra(FileChooser.KEY_SELECTION, next.getPath()));
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("new$name.xml "));

    // a new file is written at once
    final File created = new File(root, "props.xml");
    final Intent result = new Intent().putExtra(FileChooser.KEY_SELECTION, created.getPath());
    // props.xml does not exist yet, so no dialog comes up and the data is written at once.
    shadowOf(activity).receiveResult(started, JavaInfo.ID_FILE_CHOOSER, result);
    assertArrayEquals(this.shownData(), Files.readAllBytes(created.toPath()));
  }

  @Test
  public void chooserButtonIsOffForAFolderName() throws Exception {
    final File root = tmp.newFolder("storage");
    new File(root, "documents").mkdir();
    final Intent intent = new Intent().putExtra(FileChooser.KEY_INITIAL_DIR, root.getPath());
    final FileChooser chooser = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
    final TextView field = (TextView) chooser.findViewById(R.id.filechooser_file);
    field.requestFocus();
    field.setText("documents");
    // documents names an existing folder, so the button is off; new.xml does not exist, so it
    // turns on.
    assertFalse(chooser.findViewById(R.id.filechooser_button).isEnabled());
    field.setText("new.xml");
    assertTrue(chooser.findViewById(R.id.filechooser_button).isEnabled());
  }

  @Test
  public void aboutShowsVersionBuildAndIsoDate() {
    shadowOf(activity).clickMenuItem(R.id.menu_about);
    final Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The top text has two lines: the title, then the build number with its ISO date.
    assertEquals("JavaInfo 2.1.0\nBuild 37 (2013-03-05)", text(dialog.findViewById(R.id.about_top)));
    assertTrue(text(dialog.findViewById(R.id.about_bottom)).endsWith("All rights reserved."));
    assertTrue(((ImageView) dialog.findViewById(R.id.about_image)).getDrawable() != null);
  }

  @Test
  public void aaptGivesTheIdsOfTheCommittedR() throws Exception {
    // Keys take the form "type.field", for example "id.javainfo_text", read by reflection from the
    // nested classes of R.
    final Map<String, Integer> committed = new TreeMap<String, Integer>();
    for (final Class<?> type : R.class.getClasses())
      for (final java.lang.reflect.Field field : type.getFields())
        committed.put(type.getSimpleName() + '.' + field.getName(), field.getInt(null));
    // read by no code, so not in res/
    committed.remove("raw.javainfo_license_eng_us");
    final Map<String, Integer> generated = new TreeMap<String, Integer>();
    String type = null;
    // The first group holds a class name and the second and third hold a field and its hex value.
    // type keeps the last class header seen, so each field is filed under the class that comes
    // before it. The pattern matches only when there are no spaces around "=".
    final Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+)=0x(\\w+);")
        .matcher(new String(Files.readAllBytes(new File("target/aapt/R.java").toPath())));
    while (m.find()) {
      if (m.group(1) != null) type = m.group(1);
      else generated.put(type + '.' + m.group(2), Integer.parseUnsignedInt(m.group(3), 16));
    }
    // TreeMap equality ignores insertion order, and a failure prints both maps sorted by key.
    assertEquals(committed, generated);
  }

  /**
   * Throws ClassCastException when the view is not a TextView.
   */
  private static String text(final View view) {
    return ((TextView) view).getText().toString();
  }

  /**
   * Encoded as UTF-8 so it can be compared byte for byte with what was written or uploaded.
   */
  private byte[] shownData() {
    return text(activity.findViewById(R.id.javainfo_text)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  /** Runs the main looper until the status line shows a text. */
  private TextView awaitStatus(final int seconds) throws InterruptedException {
    final TextView status = (TextView) activity.findViewById(R.id.javainfo_status);
    // Polls every 100 ms, up to seconds × 10 rounds (150 for 15 s). A text of only white space
    // still counts as empty. Idling the paused main looper delivers results that background
    // threads posted. If time runs out, the status comes back still blank and the caller's
    // assertion fails.
    for (int i = 0; (i < seconds * 10) && (status.getText().toString().trim().length() == 0); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return status;
  }
}
