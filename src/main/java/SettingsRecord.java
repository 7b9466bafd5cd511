import javax.microedition.rms.RecordStore;

/**
 * The fields are static, so one set of counters is shared by the whole program.
 */
final class SettingsRecord {

    public static int tilesWide;
    public static int tilesHigh;
    public static int colorDepth;

    /**
     * Reads the settings record that save writes, over the defaults GameCanvas2.init has set; with
     * no record the defaults stay. Record layout, ints: music, sound, action speed (frameStep),
     * difficulty, scroll mode, jump keys, tilesWide (view tiles wide), tilesHigh (tiles high),
     * colorDepth (bit depth), then the two "don't show again" flags. Booleans are 0 or 1.
     */
    static void load() {
        try {
            RecordStore store = RecordStoreUtil.openStore("/config.dat");
            if (store.getNumRecords() > 0) {
                ByteReader reader = new ByteReader(RecordStoreUtil.readRecord(store, 1));
                MusicPlayer.setMusicOn(reader.readInt() != 0, null);
                MusicPlayer.setEnabled(reader.readInt() != 0);
                GameCanvas2.setActionSpeed(reader.readInt());
                GameCanvas2.setDifficulty(reader.readInt());
                GameCanvas2.setScrollMode(reader.readInt());
                GameCanvas2.useJumpKeys = reader.readInt() != 0;
                tilesWide = reader.readInt();
                tilesHigh = reader.readInt();
                colorDepth = reader.readInt();
                SettingsScreen.sizeTipMuted = reader.readInt() != 0;
                SettingsScreen.depthTipMuted = reader.readInt() != 0;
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
            ByteWriter writer = new ByteWriter();
            writer.writeInt(MusicPlayer.isMusicOn() ? 1 : 0);
            writer.writeInt(MusicPlayer.isEnabled() ? 1 : 0);
            writer.writeInt(GameCanvas2.frameStep);
            writer.writeInt(GameCanvas2.difficulty);
            writer.writeInt(GameCanvas2.scrollMode);
            writer.writeInt(GameCanvas2.useJumpKeys ? 1 : 0);
            writer.writeInt(tilesWide);
            writer.writeInt(tilesHigh);
            writer.writeInt(colorDepth);
            writer.writeInt(SettingsScreen.sizeTipMuted ? 1 : 0);
            writer.writeInt(SettingsScreen.depthTipMuted ? 1 : 0);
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
