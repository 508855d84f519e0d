package app.radio;

import java.util.ArrayList;
import java.util.List;

/** A directory entry that holds other entries. */
public class Category extends Node {
    private final List<Node> children = new ArrayList<Node>();

    public Category(String text) {
        super(text);
    }

    public List<Node> getChildren() {
        return children;
    }
}
