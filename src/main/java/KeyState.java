/**
 * Latches key presses into static flags. pressKey sets the flag for a keypad digit, a soft key or
 * a game action. Consumers such as ListBox read a flag and clear it themselves once it is handled,
 * so a press stays pending until it is consumed or until clearKeys resets every flag.
 */
final class KeyState
{
    public KeyState() {}

    public static void clearKeys() {
        m_bMoveLeft = false;
        m_bMoveUp = false;
        m_bMoveRight = false;
        m_bMoveDown = false;
        m_bFire = false;
        m_bKey1 = false;
        m_bKey3 = false;
        m_bKey7 = false;
        m_bKey9 = false;
        m_bSoftkeyRight = false;
        m_bKeyCommand = false;
        m_bSoftkeyLeft = false;
        m_bKeyStar = false;
        m_bKey0 = false;
        m_bKeyPound = false;
    }
     
    /**
     * Returns true only when the code matched one of the explicit cases. Codes -1002 and -1001 are
     * accepted without setting any flag.
     */
    public static boolean pressKey(int key) {
        switch (key) {
        case -1002: 
            return true;
        case -1001: 
            return true;
        case -1000: 
            m_bKeyCommand = true;
            return true;
        case -7: 
            m_bSoftkeyRight = true;
            return true;
        case -6: 
            m_bSoftkeyLeft = true;
            return true;
        case 35: //#
            m_bKeyPound = true;
            return true;
        case 42: //*
            m_bKeyStar = true;
            return true;
        case 48: //0
            m_bKey0 = true;
            return true;
        case 49: //1
            m_bKey1 = true;
            return true;
        // Digits 2, 4, 6 and 8, and 5 further down, set the same movement and fire flags that the
        // directional game actions set in the default branch.
        case 50: //2
            m_bMoveUp = true;
            return true;
        case 51: //3
            m_bKey3 = true;
            return true;
        case 52: //4
            m_bMoveLeft = true;
            return true;
        case 53: //5
            m_bFire = true;
            return true;
        case 54: //6
            m_bMoveRight = true;
            return true;
        case 55: //7
            m_bKey7 = true;
            return true;
        case 56: //8
            m_bMoveDown = true;
            return true;
        case 57: //9
            m_bKey9 = true;
            return true;
        // Any other code is translated through the current displayable's MIDP game action (UP,
        // DOWN, LEFT, RIGHT, FIRE). The result is false even when a flag gets set. Nothing happens
        // when there is no current displayable.
        default: 
            if (GameCanvas2.getCurrent() != null) {
                switch (GameCanvas2.getCurrent().getGameAction(key)) {
                case 1:
                    m_bMoveUp = true;
                    break;
                case 6:
                    m_bMoveDown = true;
                    break;
                case 2:
                    m_bMoveLeft = true;
                    break;
                case 5:
                    m_bMoveRight = true;
                    break;
                case 8:
                    m_bFire = true;
                    break;
                }
            }
            break;
        }
        return false;
    }

    public static boolean m_bMoveLeft;
    public static boolean m_bMoveUp;
    public static boolean m_bMoveRight;
    public static boolean m_bMoveDown;
    public static boolean m_bFire;
    public static boolean m_bKey1;
    public static boolean m_bKey3;
    public static boolean m_bKey7;
    public static boolean m_bKey9;
    public static boolean m_bSoftkeyRight;
    public static boolean m_bKeyCommand;
    public static boolean m_bSoftkeyLeft;
    public static boolean m_bKeyStar;
    public static boolean m_bKey0;
    public static boolean m_bKeyPound;
}
