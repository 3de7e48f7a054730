package com.lf.android.javainfo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.lf.android.javainfo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaInfoTest {

  @Test
  public void launchShowsTitleDataAndButtons() {
    final JavaInfo activity = Robolectric.buildActivity(JavaInfo.class).setup().get();
    assertEquals("JavaInfo 2.1.0", activity.getTitle().toString());
    final String text = ((TextView) activity.findViewById(R.id.javainfo_text)).getText().toString();
    assertTrue(text, text.contains("java.version=" + System.getProperty("java.version").toUpperCase() + '\n'));
    assertTrue(((Button) activity.findViewById(R.id.javainfo_button_submit)).isEnabled());
    assertTrue(((Button) activity.findViewById(R.id.javainfo_button_saveas)).isEnabled());
  }
}
