/*
 * A key that compares equal on name and code; count plays no part in equality.
 */
package unnamed;

class PairKey {
	public int code;
	public String name;
	public int count;

	/**
	 * The other key's name must not be null.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof PairKey)) {
			return false;
		}
		PairKey pk = (PairKey) obj;
		if (pk.name.equals(this.name) && pk.code == this.code) {
			return true;
		}
		return false;
	}

	public PairKey(SystemInfo systeminfo, int code, String name) {

		this.code = code;
		this.name = name;
	}
}
