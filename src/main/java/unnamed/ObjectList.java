/*
 * A growable array that keeps objects in insertion order and is read by copying into a caller's
 * array.
 */
package unnamed;

public class ObjectList {
	private Object[] elements;
	private int count;
	private int growthPercent;

	/**
	 * Growth adds growthPercent of the current length, and at least one slot: 10 at 75% gives 17,
	 * while 1 at 75% gives 1 + 0, raised to 2.
	 */
	public void add(Object value) {
		if (this.count >= this.elements.length) {
			int newLength = this.elements.length;
			newLength += (newLength * this.growthPercent) / 100;
			if (newLength == this.elements.length) {
				newLength++;
			}
			Object[] val = new Object[newLength];
			System.arraycopy(this.elements, 0, val, 0, this.count);
			this.elements = val;
		}
		this.elements[this.count] = value;
		this.count++;
	}

	/**
	 * to must hold at least count elements. The same array is returned.
	 */
	public Object[] copyTo(Object[] to) {
		System.arraycopy(this.elements, 0, to, 0, this.count);
		return to;
	}

	public ObjectList(int initialCapacity, int growthPercent) {
		this.elements = new Object[initialCapacity];
		this.growthPercent = growthPercent;
	}

	public ObjectList() {
		this(10, 75);
	}

	public int size() {
		return count;
	}

	/**
	 * Lists each element on its own line between braces.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer(23 * count);
		buf.append(super.toString()).append("{\n");
		for (int i = 0; i < count; buf.append(elements[i++]), buf.append('\n'))
			;
		buf.append('}');
		return buf.toString();
	}
}
