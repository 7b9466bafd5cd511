import javax.microedition.rms.RecordStore;

/**
 * The fields are static, so one set of counters is shared by the whole program.
 */
final class Counters {

    public static int counterA;
    public static int counterB;
    public static int counterC;

    /**
     * Reads the settings record that save writes, over the defaults GameCanvas2.init has set; with
     * no record the defaults stay. Record layout, ints: music, sound, action speed (frameStep),
     * difficulty, scroll mode, jump keys, counterA (view tiles wide), counterB (tiles high),
     * counterC (bit depth), then the two "don't show again" flags. Booleans are 0 or 1.
     */
    static void load() {
        try {
            RecordStore store = RecordStoreUtil.openStore("/config.dat");
            if (store.getNumRecords() > 0) {
                ByteReader reader = new ByteReader(RecordStoreUtil.readRecord(store, 1));
                MusicPlayer.update(reader.readInt() != 0, null);
                MusicPlayer.setEnabled(reader.readInt() != 0);
                GameCanvas2.setActionSpeed(reader.readInt());
                GameCanvas2.setDifficulty(reader.readInt());
                GameCanvas2.setScrollMode(reader.readInt());
                GameCanvas2.useJumpKeys = reader.readInt() != 0;
                counterA = reader.readInt();
                counterB = reader.readInt();
                counterC = reader.readInt();
                SettingsScreen.tipShown = reader.readInt() != 0;
                SettingsScreen.extraUnlocked = reader.readInt() != 0;
                reader.release();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Writes the settings as record 1, the way saveGame writes a save slot. */
    static void save() {
        try {
            PacketWriter writer = new PacketWriter();
            writer.writeInt(MusicPlayer.isPlaying() ? 1 : 0);
            writer.writeInt(MusicPlayer.isEnabled() ? 1 : 0);
            writer.writeInt(GameCanvas2.frameStep);
            writer.writeInt(GameCanvas2.difficulty);
            writer.writeInt(GameCanvas2.scrollMode);
            writer.writeInt(GameCanvas2.useJumpKeys ? 1 : 0);
            writer.writeInt(counterA);
            writer.writeInt(counterB);
            writer.writeInt(counterC);
            writer.writeInt(SettingsScreen.tipShown ? 1 : 0);
            writer.writeInt(SettingsScreen.extraUnlocked ? 1 : 0);
            RecordStore store = RecordStoreUtil.openStore("/config.dat");
            if (store.getNextRecordID() == 1) {
                store.addRecord(writer.toByteArray(), 0, writer.size());
            } else {
                store.setRecord(1, writer.toByteArray(), 0, writer.size());
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
