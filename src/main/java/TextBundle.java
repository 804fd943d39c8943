import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Texts of the game, read from a UTF-8 resource. Each line is a group letter, the position of the
 * text in its group, '=' and the text; "\n" in a text stands for a line break. Lines starting
 * with '#' and blank lines are skipped. Positions left out hold null.
 */
public final class TextBundle {
  /** Group name to its texts, indexed by position. */
  public final Hashtable table = new Hashtable();

  /**
   * Reads the resource at path; compressed is for packed bundles, which this reader does not take.
   */
  public TextBundle(final String path, final boolean compressed) throws Exception {
    if (compressed) {
      throw new Exception(path);
    }
    final InputStream stream = GameScreen.openResource(path);
    final Reader reader = new InputStreamReader(stream, "UTF-8");
    final StringBuffer line = new StringBuffer();
    int c;
    do {
      c = reader.read();
      if (c == '\n' || c == -1) {
        addLine(line.toString());
        line.setLength(0);
      }
      else if (c != '\r') {
        line.append((char)c);
      }
    } while (c != -1);
    reader.close();
  }

  private void addLine(final String line) {
    final int equals = line.indexOf('=');
    if (line.length() == 0 || line.charAt(0) == '#' || equals < 2) {
      return;
    }
    final String group = line.substring(0, 1);
    final int position = Integer.parseInt(line.substring(1, equals));
    String[] texts = get(group);
    if (texts == null || texts.length <= position) {
      final String[] grown = new String[position + 1];
      if (texts != null) {
        System.arraycopy(texts, 0, grown, 0, texts.length);
      }
      texts = grown;
      table.put(group, texts);
    }
    final StringBuffer text = new StringBuffer();
    for (int i = equals + 1; i < line.length(); ++i) {
      final char ch = line.charAt(i);
      if (ch == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
        text.append('\n');
        ++i;
      }
      else {
        text.append(ch);
      }
    }
    texts[position] = text.toString();
  }

  /**
   * The texts of a group, or null for a group the file does not hold.
   */
  public String[] get(final String group) {
    return (String[])table.get(group);
  }
}
