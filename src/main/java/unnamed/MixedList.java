package unnamed;

import java.util.Vector;

/**
 * One Vector holding Integer, byte[] and int[]. A getter used on the wrong kind throws
 * ClassCastException.
 */
public class MixedList {
	private Vector items;
	
	private MixedList() {}

	/**
	 * dummy is ignored. Capacity starts at 10 and grows by 10.
	 */
	public MixedList(int dummy) {
		items = new Vector(10, 10);
	}
	
	public MixedList(int dummy, int p) {
		// Grows by a quarter of p, but at least 1: p=40 grows by 10, while p from 0 to 3 grows by
		// 1.
		if (p >> 2 == 0) {
			items = new Vector(p, 1);
		} else {
			items = new Vector(p, p >> 2);
		}
	}
	
	public void clear() {
		items.removeAllElements();
	}
	
	public void addInt(int injectedValue) {
		Integer obj = new Integer(injectedValue);
		items.addElement(obj);
	}
	
	public void addBytes(byte[] bs) {
		items.addElement(bs);
		
	}

	public void addInts(int[] is) {
		items.addElement(is);
	}

	public int size() {
		return items.size();
	}

	public int getInt(int i) {
		Integer obj = (Integer) items.elementAt(i);
		// Unboxed on return; a null element would throw.
		return obj;
	}

	public int[] getInts(int i) {
		int[] obj = (int[]) items.elementAt(i);
		return obj;
	}

	public byte[] getBytes(int i) {
		byte[] obj = (byte[]) items.elementAt(i);
		return obj;
	}
	
	public void removeAt(int index) {
		items.removeElementAt(index);
	}
}
