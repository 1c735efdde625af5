/*
 * Holds a notice's integer type and its text, both public and set by the constructor.
 */
package unnamed;

public final class Notice {

    public int type = 0;
    public String text = null;

    public Notice(int type, String text) {
        this.type = type;
        this.text = text;
    }
}
