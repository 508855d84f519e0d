package app.radio;

/** An entry of the radio directory: a line of text. */
public class Node2 {
    private final String text;

    public Node2(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
