/*
 * Keeps game data as strings in one RMS record store, reached through a lazily created singleton.
 * The first getInstance opens the store and, when it holds no records, deletes and recreates it
 * with a single empty record, so record 1 exists for readRecord and saveRecord. The static store
 * field is shared by openStore, closeStore and every read or write, and all of them need it open.
 */
package base.game;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStore2 {

	private static final String STORE_NAME = "puzzle5245";
	private static final byte[] EMPTY_RECORD = new byte[8];

	private static RecordStore store = null;
	private static RecordStore2 instance = null;

	public static RecordStore2 getInstance() throws RecordStoreException {
		if (instance == null) {
			instance = new RecordStore2();
		}
		return instance;
	}

	private RecordStore2() throws RecordStoreException {
		openStore();
		if (store.getNumRecords() == 0) {
			reset();
		}
	}

	public static void openStore() throws RecordStoreException {
		if (store == null) {
			store = RecordStore.openRecordStore(STORE_NAME, true);
		}
	}

	public static void closeStore() throws RecordStoreException {
		if (store != null) {
			store.closeRecordStore();
			store = null;
		}
	}

	/**
	 * deleteRecordStore fails on an open store, so the store is closed first. A missing store is
	 * ignored, and reopening it creates an empty one.
	 */
	private void deleteStore() throws RecordStoreException {
		closeStore();
		try {
			RecordStore.deleteRecordStore(STORE_NAME);
		} catch (RecordStoreNotFoundException e) {
			// ignore
		}
		openStore();
	}

	private void reset() throws RecordStoreException {
		deleteStore();
		addRecord("");
	}

	public String readRecord(int id) throws RecordStoreException {
		byte[] bs = store.getRecord(id);
		// getRecord gives null for a record with no data, and both that and a zero-length array
		// read back as an empty string.
		if (bs == null || bs.length == 0) {
			return "";
		} else {
			return new String(bs);
		}
	}

	public void saveRecord(int id, String record) throws RecordStoreException {
		writeRecord(id, record);
	}

	private void addRecord(String record) throws RecordStoreException {
		if (record == null || record.length() == 0) {
			store.addRecord(null, 0, 0);
		} else {
			store.addRecord(record.getBytes(), 0, record.length());
		}
	}

	private void writeRecord(int id, String record) throws RecordStoreException {
		if (record == null || record.length() == 0) {
			store.setRecord(id, EMPTY_RECORD, 0, 0);
		} else {
			byte[] bs = record.getBytes();
			store.setRecord(id, bs, 0, bs.length);
		}
	}
}
