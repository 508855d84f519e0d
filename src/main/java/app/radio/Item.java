package app.radio;

/** A directory entry that links to another directory page. */
public class Item extends Node {
    private final String url;

    public Item(String text, String url) {
        super(text);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
