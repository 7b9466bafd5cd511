/**
 * Runs map and NPC scripts (GameCanvas2.scriptRunner). choice receives the result of a closed
 * DialogBox; a window or boss sets waitFrames to 0 to let the script go on.
 *
 * A script is the resource "name.sc" (tools/make_scripts.py writes them): an int, the code's
 * length, the code, then a count byte and that many strings (a length byte, then the bytes;
 * length 0 is null). The code is a list of ops: an op byte, then its operands, each a tag byte
 * and one or two big-endian shorts, read with ShortDecoder over the runner's table of 32 ints
 * (slot 0 starts as the index of the NPC talked to, -1 for a map script):
 *   0x01 n  the number n          0x08 a  slot a          0x18 a b  slot a + b
 *   0x02 n  string n (a number)   0x40 p  code position p 0x38 a v  slot a + the value in slot v
 * V is a value (0x01, 0x02, 0x08, 0x18, 0x38), D a slot to store into (0x08, 0x18, 0x38), S a
 * string (0x02), L a jump target (0x40). The ops, each the call named:
 *   0 END                  1 GOTO L              2 IFEQ V V L (jump when equal)
 *   3 IFNE V V L           4 IFLT V V L          5 SET D V             6 ADD D V
 *   7 WAIT V (frames; -1 until a window or boss ends)    8 CHOICE D (the last dialog's answer)
 *   9 TALK S S (showTalk)  10 MSG S V (showMessage, V choices)   11 STATUS S V (ScreenState)
 *   12 SHOP V              13 SETFLAG V V        14 GETFLAG D V        15 LEVEL D
 *   16 EXP V (addExp)      17 GOLD V             18 ITEM V V (addItemEntry type, id)
 *   19 DROPITEM V V        20 BAG V (addBagItem) 21 DROPBAG V          22 HP V (restoreHp)
 *   23 MP V                24 JOB V (doJob)      25 KEY V V (setKeyState)
 *   26 LOCK V V (0 showHero, 1 inputLocked, 2 menuLocked, 3 freezeUpdates, 4 suppressed,
 *      5 keepMusic; V 0 clears, else sets)       27 DRAG V V (dragCamera)  28 CAMERA V V
 *   29 SAVESPEED V V       30 RESTORESPEED       31 WINDOW V V V V V (openWindow)
 *   32 WINSTATE D V        33 WINFWD V V V V     34 WINCLOSE           35 BOSS V V V V V
 *   36 BOSSVAL D V         37 BOSSFWD V V V V    38 BOSSCLOSE          39 MAP S V (enterMap)
 *   40 NPC S S V V V S (addNpc)       41 SETNPC V S S V V V S (updateNpc)   42 DELNPC
 *   43 PORTAL V V S V V (addPortal)   44 SETPORTAL V V V S V V (updatePortal)     45 DELPORTAL
 *   46 SPAWN V V V V V V V (spawnMonster)        47 MUSIC S (loadMusic)
 * TALK, MSG and SHOP open an overlay; the canvas steps the script again only once it closed.
 */
final class ScriptRunner {
    public int choice;
    public int waitFrames;
    private GameCanvas2 canvas;
    int[] table = new int[32];
    ShortDecoder code = new ShortDecoder(table);
    private String[] strings;

    public ScriptRunner(GameCanvas2 canvas) {
        this.canvas = canvas;
    }

    /** arg is null at every call. */
    public final void start(String script, String arg, int npcIndex) {
        ResourceReader res = new ResourceReader(script + ".sc");
        ByteReader reader = new ByteReader(res);
        res.close();
        code.data = new byte[reader.readInt()];
        reader.readBytes(code.data, 0, code.data.length);
        code.pos = 0;
        strings = new String[CommonUtil.toUnsigned(reader.readByte())];
        for (int idx = 0; idx < strings.length; idx++) {
            strings[idx] = reader.readString();
        }
        reader.release();
        table[0] = npcIndex;
    }

    /**
     * Runs the script for one frame, up to an op that waits. True skips the frame's world update
     * and painting, as after a map load.
     */
    public final boolean step() {
        if (waitFrames != 0) {
            if (waitFrames > 0) {
                --waitFrames;
            }
            return false;
        }
        ShortDecoder c = code;
        while (true) {
            int op = c.data[c.pos++];
            switch (op) {
                case 0:
                    GameCanvas2.scriptRunner = null;
                    return false;
                case 1:
                    c.pos = c.readTarget();
                    break;
                case 2:
                case 3:
                case 4: {
                    int a = c.readValue();
                    int b = c.readValue();
                    int target = c.readTarget();
                    if (op == 2 ? a == b : op == 3 ? a != b : a < b) {
                        c.pos = target;
                    }
                    break;
                }
                case 5: {
                    int slot = c.readSlot();
                    table[slot] = c.readValue();
                    break;
                }
                case 6: {
                    int slot = c.readSlot();
                    table[slot] += c.readValue();
                    break;
                }
                case 7:
                    waitFrames = c.readValue();
                    return false;
                case 8:
                    table[c.readSlot()] = choice;
                    break;
                case 9: {
                    String title = getString(c.readStringId());
                    GameCanvas2.showTalk(title, getString(c.readStringId()));
                    return false;
                }
                case 10: {
                    String text = getString(c.readStringId());
                    GameCanvas2.showMessage(text, c.readValue());
                    return false;
                }
                case 11: {
                    String text = getString(c.readStringId());
                    ScreenState.showMessage(text, c.readValue());
                    break;
                }
                case 12:
                    GameCanvas2.showShop(c.readValue());
                    return false;
                case 13: {
                    int index = c.readValue();
                    GameCanvas2.setFlag(index, c.readValue());
                    break;
                }
                case 14: {
                    int slot = c.readSlot();
                    table[slot] = GameCanvas2.getFlag(c.readValue());
                    break;
                }
                case 15:
                    table[c.readSlot()] = GameCanvas2.getLevel();
                    break;
                case 16:
                    GameCanvas2.addExp(c.readValue());
                    break;
                case 17:
                    GameState.addGold(c.readValue());
                    break;
                case 18: {
                    int type = c.readValue();
                    GameState.addItemEntry(type, c.readValue());
                    MusicPlayer.play(GameCanvas2.itemSound, 6);
                    break;
                }
                case 19: {
                    int type = c.readValue();
                    GameState.removeItemEntry(type, c.readValue());
                    break;
                }
                case 20:
                    GameState.addBagItem(c.readValue());
                    MusicPlayer.play(GameCanvas2.itemSound, 6);
                    break;
                case 21:
                    GameState.removeBagItem(c.readValue());
                    break;
                case 22:
                    GameState.restoreHp(c.readValue());
                    break;
                case 23:
                    GameState.restoreMp(c.readValue());
                    break;
                case 24:
                    canvas.doJob(c.readValue());
                    break;
                case 25: {
                    int key = c.readValue();
                    GameCanvas2.setKeyState(key, c.readValue());
                    break;
                }
                case 26: {
                    int lock = c.readValue();
                    boolean on = c.readValue() != 0;
                    if (lock == 0) {
                        GameCanvas2.showHero = on;
                    } else if (lock == 1) {
                        GameCanvas2.inputLocked = on;
                    } else if (lock == 2) {
                        GameCanvas2.menuLocked = on;
                    } else if (lock == 3) {
                        GameCanvas2.freezeUpdates = on;
                    } else if (lock == 4) {
                        GameCanvas2.suppressed = on;
                    } else {
                        GameCanvas2.keepMusic = on;
                    }
                    break;
                }
                case 27: {
                    int type = c.readValue();
                    canvas.dragCamera(type, c.readValue());
                    break;
                }
                case 28: {
                    int x = c.readValue();
                    GameCanvas2.setCamera(x, c.readValue());
                    break;
                }
                case 29: {
                    int speed = c.readValue();
                    GameCanvas2.saveSpeed(speed, c.readValue());
                    break;
                }
                case 30:
                    GameCanvas2.restoreSpeed();
                    break;
                case 31:
                case 35: {
                    int type = c.readValue();
                    int p1 = c.readValue();
                    int p2 = c.readValue();
                    int p3 = c.readValue();
                    if (op == 31) {
                        GameCanvas2.openWindow(type, p1, p2, p3, c.readValue());
                    } else {
                        GameCanvas2.createBoss(type, p1, p2, p3, c.readValue());
                    }
                    break;
                }
                case 32: {
                    int slot = c.readSlot();
                    table[slot] = GameCanvas2.getWindowState(c.readValue());
                    break;
                }
                case 33:
                case 37: {
                    int p1 = c.readValue();
                    int p2 = c.readValue();
                    int p3 = c.readValue();
                    if (op == 33) {
                        GameCanvas2.forwardWindow(p1, p2, p3, c.readValue());
                    } else {
                        GameCanvas2.forwardBoss(p1, p2, p3, c.readValue());
                    }
                    break;
                }
                case 34:
                    GameCanvas2.closeWindow();
                    break;
                case 36: {
                    int slot = c.readSlot();
                    table[slot] = GameCanvas2.getBossValue(c.readValue());
                    break;
                }
                case 38:
                    GameCanvas2.closeBoss();
                    break;
                case 39: {
                    String map = getString(c.readStringId());
                    canvas.enterMap(map, c.readValue(), 0, 0, true, true, true, true);
                    return true;
                }
                case 40: {
                    String kind = getString(c.readStringId());
                    String image = getString(c.readStringId());
                    int x = c.readValue();
                    int y = c.readValue();
                    int flags = c.readValue();
                    MapManager.addNpc(kind, image, x, y, flags, getString(c.readStringId()));
                    break;
                }
                case 41: {
                    int index = c.readValue();
                    String kind = getString(c.readStringId());
                    String image = getString(c.readStringId());
                    int x = c.readValue();
                    int y = c.readValue();
                    int flags = c.readValue();
                    String script = getString(c.readStringId());
                    MapManager.updateNpc(index, kind, image, x, y, flags, script);
                    break;
                }
                case 42:
                    MapManager.removeLastNpc();
                    break;
                case 43: {
                    int x = c.readValue();
                    int y = c.readValue();
                    String map = getString(c.readStringId());
                    int entry = c.readValue();
                    MapManager.addPortal(x, y, map, entry, c.readValue());
                    break;
                }
                case 44: {
                    int index = c.readValue();
                    int x = c.readValue();
                    int y = c.readValue();
                    String map = getString(c.readStringId());
                    int entry = c.readValue();
                    MapManager.updatePortal(index, x, y, map, entry, c.readValue());
                    break;
                }
                case 45:
                    MapManager.removeLastPortal();
                    break;
                case 46: {
                    int unit = c.readValue();
                    int x = c.readValue();
                    int y = c.readValue();
                    int minX = c.readValue();
                    int maxX = c.readValue();
                    int pushMinX = c.readValue();
                    MapManager.spawnMonster(unit, x, y, minX, maxX, pushMinX, c.readValue());
                    // The camera stays where it is; this sets the new monster's screen position.
                    GameCanvas2.setCamera(GameCanvas2.camX, GameCanvas2.camY);
                    break;
                }
                case 47:
                    MapManager.loadMusic(getString(c.readStringId()));
                    break;
            }
        }
    }

    public final String getString(int index) {
        return strings[index];
    }
}
