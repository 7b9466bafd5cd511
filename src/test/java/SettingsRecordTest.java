/*
 * Unit test in which MicroEmulator is a proxy that returns an in-memory record store manager for
 * getRecordStoreManager and null for every other call, so SettingsRecord.save and load work
 * without the emulator. It sets values that differ from the defaults, saves, resets to init's
 * defaults, loads, and checks that each value came back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The settings record: what the options menus leave behind is what the next start reads.
 */
public class SettingsRecordTest {

    @Test
    public void settingsSurviveARestart() {
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores : null));

        // An action speed of 1 shows up after the load as frameStep 1.
        GameCanvas2.setActionSpeed(1);
        GameCanvas2.setDifficulty(3);
        GameCanvas2.setScrollMode(2);
        GameCanvas2.useJumpKeys = true;
        SettingsRecord.tilesWide = 17;
        SettingsRecord.tilesHigh = 13;
        SettingsRecord.colorDepth = 8;
        SettingsScreen.sizeTipMuted = true;
        SettingsRecord.save();

        // a new run: init's defaults, then the record
        GameCanvas2.setActionSpeed(2);
        GameCanvas2.setDifficulty(0);
        GameCanvas2.setScrollMode(1);
        GameCanvas2.useJumpKeys = false;
        // The size and colour fields are zeroed, so 17, 13 and 8 can only come from the record.
        SettingsRecord.tilesWide = SettingsRecord.tilesHigh = SettingsRecord.colorDepth = 0;
        SettingsScreen.sizeTipMuted = false;
        SettingsRecord.load();

        assertEquals(1, GameCanvas2.frameStep);
        assertEquals(3, GameCanvas2.difficulty);
        assertEquals(2, GameCanvas2.scrollMode);
        assertTrue(GameCanvas2.useJumpKeys);
        assertEquals(17, SettingsRecord.tilesWide);
        assertEquals(13, SettingsRecord.tilesHigh);
        assertEquals(8, SettingsRecord.colorDepth);
        assertTrue(SettingsScreen.sizeTipMuted);
    }
}
