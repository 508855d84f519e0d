package app.radio;

/** An entry of the radio directory: a line of text. */
public class Node {
    private final String text;

    public Node(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
