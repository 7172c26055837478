/*
 * Reads and writes numbered records in one RMS record store, opening and closing the store on
 * every call. Failures are swallowed: readRecord then returns null and writeRecord gives up
 * silently.
 */
import javax.microedition.rms.RecordStore;

/**
 * RMS 存档：记录 1 音量，2 进度，3 关卡评价，4 购买标志。
 */
public class SaveStore {
	private String name;

	public SaveStore(String name) {
		this.name = name;
	}

	/** 读出一条记录，不存在时返回 null。 */
	public byte[] readRecord(int id) {
		try {
			RecordStore store = RecordStore.openRecordStore(this.name, true);
			try {
				if (id < store.getNextRecordID()) {
					return store.getRecord(id);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/** 写入一条记录，按需补齐前面的记录。 */
	public void writeRecord(int id, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(this.name, true);
			try {
				// Empty records are appended until id exists, because setRecord only replaces an
				// existing record.
				while (store.getNextRecordID() <= id) {
					store.addRecord(new byte[0], 0, 0);
				}
				store.setRecord(id, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}
}
