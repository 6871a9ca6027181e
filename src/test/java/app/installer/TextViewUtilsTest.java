package app.installer;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextViewUtilsTest {

  @Test
  public void setAllCapsShowsTextUpperCaseOnOneLine() {
    TextView textView = new TextView(RuntimeEnvironment.getApplication());
    textView.setText("hello\nworld");
    TextViewUtils.setAllCaps(textView);

    // Only the shown text changes: letters become upper case and the newline a space.
    assertEquals("HELLO WORLD",
        textView.getTransformationMethod().getTransformation("hello\nworld", textView).toString());
    // The text itself keeps its case and its newline.
    assertEquals("hello\nworld", textView.getText().toString());
  }
}
