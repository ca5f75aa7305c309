/*
 * Hands out record ids from 1 up to the store's record count taken at the last reset, one per
 * nextRecordId call, without reading any record. hasNextElement and nextRecordId share nextIndex;
 * reset, which the constructor also runs, reloads the count and starts again at 1.
 */
package unnamed;

import android.util.Log;

class RecordEnumerationImpl implements RecordEnumeration {

	final RecordStore store;
	
	private RecordFilter filter;
	private RecordComparator comparator;
	private boolean keepUpdated;
	
	private int nextIndex;
	private int recordCount;

	public RecordEnumerationImpl(RecordStore store, RecordFilter filter, RecordComparator comparator, boolean keepUpdated) {
		this.store = store;
		nextIndex = 1;
		recordCount = 0;
		Log.v("RecordStore.enumerateRecords()", "init enumeration class");
		this.filter = filter;
		this.comparator = comparator;
		this.keepUpdated = keepUpdated;
		
		reset();
	}

	@Override
	public int nextRecordId() throws InvalidRecordIdException {
		Log.v("RecordEnumeration.nextRecordId()", "a");
		// Example: with 3 records the calls return 1, 2 and 3, and a fourth throws
		// InvalidRecordIdException.
		if (nextIndex > recordCount) {
			throw new InvalidRecordIdException();
		}
        nextIndex++;
        return (nextIndex-1);
	}
	
	@Override
	public boolean hasNextElement() {
		Log.v("RecordEnumeration.hasNextElement()", "a");
		return nextIndex <= recordCount;
	}

	@Override
	public void destroy() {
			Log.v("RecordEnumeration.destroy()", "a");
	}
	
	public void reset() {
		Log.v("RecordEnumeration.reset()", "a");
        try {
			recordCount = store.getNumRecords();
		} catch (StoreNotOpenException e) {
			e.printStackTrace();
		}
		nextIndex = 1;
	}
}
