/*
 * Keeps the sound and vibration flags as two bytes, sound first, in record 1 of a record store;
 * init applies them at start, and Scene calls save after changing either flag.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class Prefs {

    private static final String STORE = "prefs";

    /**
     * Applies the sound and vibration flags saved in the record store, when it holds them.
     */
    public static void init(MIDlet owner) {
        try {
            // With create false a missing store throws, so the defaults already set stay in place.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            SoundManager.setSoundOn(data[0] != 0);
            SoundManager.setVibrationOn(data[1] != 0);
        } catch (Exception ex) {
        }
    }

    public static void save() {
        byte[] data = new byte[]{(byte) (SoundManager.isSoundOn() ? 1 : 0), (byte) (SoundManager.isVibrationOn() ? 1 : 0)};
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // A fresh store's first added record gets id 1, which later saves overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
