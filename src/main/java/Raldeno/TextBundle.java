/*
 * load reads a resource as UTF-8 one character at a time and passes each non-empty line to add,
 * which keeps only the chosen language's text. A read error ends loading with the lines gathered
 * so far.
 */
package Raldeno;

import java.io.InputStreamReader;
import java.util.Hashtable;

// Texts by key: one "KEY=text" a line, the languages' texts split by '|'
final class TextBundle {
  private Hashtable texts = new Hashtable();

  public static TextBundle load(String path, int language) {
    TextBundle bundle = new TextBundle();
    StringBuffer line = new StringBuffer();
    try {
      InputStreamReader reader = new InputStreamReader(TextBundle.class.getResourceAsStream(path), "UTF-8");
      int c;
      do {
        c = reader.read();
        // CR and LF each end a line, so CRLF files work and blank lines are skipped.
        if (c >= 0 && c != '\n' && c != '\r') {
          line.append((char) c);
        } else if (line.length() > 0) {
          bundle.add(line.toString(), language);
          line.setLength(0);
        }
      } while (c >= 0);
      reader.close();
    } catch (java.io.IOException e) {
    }
    return bundle;
  }

  private void add(String line, int language) {
    int split = line.indexOf('=');
    if (split < 0) {
      return;
    }
    String text = line.substring(split + 1);
    // Language n skips n '|' fields, and running out of fields keeps the last one. With
    // "A=Yes|Ja|Oui", language 1 gives "Ja", language 5 gives "Oui", and -1 gives "Yes".
    for (int i = 0; i < language && text.indexOf('|') >= 0; i++) {
      text = text.substring(text.indexOf('|') + 1);
    }
    if (text.indexOf('|') >= 0) {
      text = text.substring(0, text.indexOf('|'));
    }
    // The key is everything before the first '='. Later '=' signs stay in the text, and a repeated
    // key takes the later line.
    texts.put(line.substring(0, split), text);
  }

  // A missing key shows as itself
  public final String get(String key) {
    String text = (String) texts.get(key);
    return text == null ? key : text;
  }
}
