/*
 * Hashtable that records the order in which putLimited adds keys. At maxSize entries it drops the
 * earliest-added key; reads never change the order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LruCache extends Hashtable {

	Vector keyOrder = new Vector();
	int maxSize = 25;

	public LruCache(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Lists only keys added through putLimited, oldest first; a plain put stores an entry without
	 * listing it.
	 */
	public Enumeration keys() {
		return keyOrder.elements();
	}

	public Object remove(Object key) {
		Object result = super.remove(key);
		keyOrder.removeElement(key);
		return result;
	}

	public void putLimited(Object key, Object value) {
		// A key already stored is left as it is, so keyOrder lists each key once.
		if (!containsKey(key)) {
			// At 25 entries, adding a 26th key first removes keyOrder's first key, keeping the
			// size at 25.
			if (size() >= maxSize) {
				try {
					String oldKey = (String) keyOrder.elementAt(0);
					if (oldKey != null) remove(oldKey);
				} catch (Exception ex) {
				}
			}

			put(key, value);
			keyOrder.addElement(key);
		}
	}

}
