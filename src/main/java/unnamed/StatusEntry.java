/*
 * A record of type, index, name, text and data, with static helpers over Vectors of such records.
 * equals matches on type, index and the normalized name only, ignoring text and data, so
 * removeListed removes any entry with the same identity even if its content differs. isAfter
 * orders positions by index and then type, and collectBlank picks out entries with no data and
 * empty text.
 */
package unnamed;

import java.util.Vector;

public class StatusEntry {
  public int type;
  public int index;
  public String name;
  public String text;
  public byte[] data;
  
  /**
   * Index decides first and type breaks ties; e.g. (3, 1) is after (3, 0), but (2, 5) is not after
   * (3, 0).
   */
  public static boolean isAfter(int ind1, int type1, int ind2, int type2) {
    return (ind1 > ind2 || (ind1 == ind2 && type1 > type2));
  }

  public StatusEntry(int type, int index, String name, String text, byte[] data) {
    this.type = type;
    this.index = index;
    this.name = name;
    this.text = text;
    this.data = data;
  }
  
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof StatusEntry) {
      StatusEntry other = (StatusEntry) obj;
      if (other.type == type && other.index == index && 
          TextUtil.normalize(other.name).equals(TextUtil.normalize(name)))
        return true;
    }
    return false;
  }
  
  /**
   * Only the first changeSize elements of changes are used, so changeSize must not exceed
   * changes.size().
   */
  public static void removeListed(Vector entries, Vector changes, int changeSize) {
    // Remove the first changeSize changes from the entries
    for (int i = 0; i < changeSize; i++) {
      StatusEntry item = (StatusEntry) changes.elementAt(i);
      if (entries.contains(item)) {
        entries.removeElement(item);
      }
    }
  }
  
  /**
   * Returns null rather than an empty Vector when no entry is blank.
   */
  public static Vector collectBlank(Vector addList) {
    Vector blank = null;
    
    for (int i = 0; i < addList.size(); i++) {
      StatusEntry item = (StatusEntry) addList.elementAt(i);
      if (item.data == null && item.text.equals("")) {
        if (blank == null)
          blank = new Vector();
        blank.addElement(item);
      }
    }
    
    return blank;
  }
}
