/*
 * Plain holder for a menu entry: an id, a label given either as a string resource id or as literal
 * text, an icon resource id and an arbitrary source object.
 */
package jp.ne.calmebex.twipple.menu;

public class TwippleMenuItem {
    private int id;
    private int textRes;
    private String textStr;
    private int icon;
    private Object source;

    /**
     * Sets only textRes, so textStr stays null.
     */
    public TwippleMenuItem(int id, int text, int icon, Object source) {
        setId(id);
        setTextRes(text);
        setIcon(icon);
        setSource(source);
    }

    /**
     * Sets only textStr, so textRes stays 0; callers must check which label form was used.
     */
    public TwippleMenuItem(int id, String text, int icon, Object source) {
        setId(id);
        setTextStr(text);
        setIcon(icon);
        setSource(source);
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTextRes(int text) {
        textRes = text;
    }

    public int getTextRes() {
        return textRes;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public void setTextStr(String textStr) {
        this.textStr = textStr;
    }

    public String getTextStr() {
        return textStr;
    }
}
