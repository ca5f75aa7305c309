/*
 * Keeps Integer, int[] and byte[] values together in one Vector, read back by index with the
 * getter matching what was stored; a getter used on the wrong type throws ClassCastException. The
 * int argument of the public constructors is ignored and only selects the constructor.
 */
package unnamed;

import java.util.Vector;

public class MixedList {
	private Vector items;
	
	private MixedList() {}

	public MixedList(int dummy) {
		items = new Vector(10, 10);
	}
	
	public MixedList(int dummy, int capacity) {
		// Grows by a quarter of capacity, but at least 1: 40 grows by 10, while 0 to 3 grow by
		// 1.
		if (capacity >> 2 == 0) {
			items = new Vector(capacity, 1);
		} else {
			items = new Vector(capacity, capacity >> 2);
		}
	}
	
	public void clear() {
		items.removeAllElements();
	}
	
	public void addInt(int value) {
		items.addElement(new Integer(value));
	}
	
	public void addBytes(byte[] bytes) {
		items.addElement(bytes);
		
	}

	public void addInts(int[] ints) {
		items.addElement(ints);
	}

	public int size() {
		return items.size();
	}

	public int getInt(int i) {
		Integer value = (Integer) items.elementAt(i);
		return value;
	}

	public int[] getInts(int i) {
		return (int[]) items.elementAt(i);
	}

	public byte[] getBytes(int i) {
		return (byte[]) items.elementAt(i);
	}
	
	public void removeAt(int index) {
		items.removeElementAt(index);
	}
}
