package app.installer;

import android.content.Context;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class TextViewUtils {

  TextViewUtils() {
  }

  public static void setAllCaps(TextView textView) {
    textView.setTransformationMethod(new AllCapsTransformationMethod(textView.getContext()));
  }

  private static class AllCapsTransformationMethod extends SingleLineTransformationMethod {
    private Locale locale;

    public AllCapsTransformationMethod(Context context) {
      // The locale is read once here, so later configuration changes do not affect this instance.
      locale = context.getResources().getConfiguration().locale;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
      // The single-line transform runs first. It throws NullPointerException for a null source
      // (TextView never passes one), so the null check below is only defensive.
      source = super.getTransformation(source, view);
      if(source != null) {
        source = source.toString().toUpperCase(locale);
      }
      return source;
    }
  }
}
