/*
 * Builds ZXing decode hints from an Intent's extras, looking each hint type up by its enum name.
 * It returns null when there are no extras; otherwise it returns an EnumMap, which may be empty.
 */
package app.scan;

import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.zxing.DecodeHintType;

public final class IntentHintParser {

  private static final String TAG = "g";

  private static final Pattern COMMA = Pattern.compile(",");

  public static Map<DecodeHintType, Object> parseHints(Intent intent) {
    BaseBundle extras = intent.getExtras();
    if (extras == null || extras.isEmpty()) {
      return null;
    }
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    for (DecodeHintType hintType : DecodeHintType.values()) {

      // These three hint types are skipped even when the extras contain their names.
      if (hintType == DecodeHintType.CHARACTER_SET ||
          hintType == DecodeHintType.NEED_RESULT_POINT_CALLBACK ||
          hintType == DecodeHintType.POSSIBLE_FORMATS) {
        continue; // not taken from the intent
      }

      String key = hintType.name();
      if (extras.containsKey(key)) {
        // A flag hint is stored as TRUE whatever the extra holds. Other hints are kept only when
        // the value is an instance of the hint's declared type, so a value of the wrong class is
        // logged and dropped.
        if (hintType.getValueType().equals(Void.class)) {
          // Void hints are just flags
          hints.put(hintType, Boolean.TRUE);
        } else {
          Object value = extras.get(key);
          if (hintType.getValueType().isInstance(value)) {
            hints.put(hintType, value);
          } else {
            Log.w(TAG, "Ignoring hint " + hintType + " because it is not assignable from " + value);
          }
        }
      }
    }
    Log.i(TAG, "Hints from the Intent: " + hints);
    return hints;
  }
}
