import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the third-party SMS billing SDK (not available): it keeps what the game hands it,
 * never sends anything and always answers unpaid. Only a test may set `paid`.
 */
public class SmcPlayer {

    public static final int MODE_ON = 1;
    public static final int MODE_OFF = 0;

    /** Dialog page: 0 idle, 1 info, 3 purchase prompt, 5 result. */
    public int mode;
    public int fallbackMode;
    public boolean paid;
    private MIDlet midlet;
    private String[] names;
    private int background;

    public void init(MIDlet midlet, String product, String channel, String sdkData, String sdkText,
                     String servicePhone, boolean flag, int value, int keyMode, int width, int height) {
        this.midlet = midlet;
        names = new String[]{product, channel, sdkData, sdkText, servicePhone};
    }

    public void setBackground(int rgb) {
        background = rgb;
    }

    /** The SDK asks the game to quit at start-up: never. */
    public boolean isReady() {
        return false;
    }

    /** Sends the purchase: no SMS goes out, the result page says unpaid. */
    public void confirm() {
        mode = 5;
    }

    public void dismiss() {
        mode = 0;
    }
}
