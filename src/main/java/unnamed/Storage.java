/*
 * Reads and writes one string per named MIDP record store, opening and closing the store on every
 * call.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Each record store holds one string, in its first record.
public class Storage {

	public static String read(String name) {
		RecordStore rs = null;
		try {
			// Opening with false makes a missing store throw, which read returns as null.
			rs = RecordStore.openRecordStore(name, false);
			if (rs.getNumRecords() == 0)
				return null;
			byte[] data = rs.getRecord(1);
			return data == null ? "" : new String(data);
		} catch (RecordStoreException ex) {
			return null;
		} finally {
			close(rs);
		}
	}

	public static void write(String name, String value) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			byte[] data = value.getBytes();
			// An empty store gets its first record; otherwise record 1 is overwritten.
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}
}
