/*
 * Pairs a modifier mask with a key code so the pair can serve as a hash map key, equal only when
 * both fields match.
 */
package net.za.grasser.duplicate.gui.events;

public class HotKey implements Comparable<HotKey> {

	public int stateMask = 0x0;
	public int keyCode = 0x0;
	
	public HotKey(int pStateMask, int pKeyCode) {
		this.stateMask = pStateMask;
		this.keyCode = pKeyCode;
	}

	@Override
	public int compareTo(HotKey pKey) {
		if (pKey.stateMask == this.stateMask && pKey.keyCode == this.keyCode) {
			return 0;
		}
		return 1;
	}

	@Override
	public boolean equals(Object pObj) {
		if (pObj instanceof HotKey) {
			return compareTo((HotKey) pObj) == 0;
		} else 
			return super.equals(pObj);
	}

	@Override
	public int hashCode() {
		// The mask fills the upper 16 bits, so mask 0x1 with key 0x61 hashes to 0x10061.
		return (this.stateMask << 16) | this.keyCode;
	}
	
}
