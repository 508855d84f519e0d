package app.radio;

import java.util.ArrayList;
import java.util.List;

/** A directory entry that holds other entries. */
public class Category extends Node2 {
    private final List<Node2> children = new ArrayList<Node2>();

    public Category(String text) {
        super(text);
    }

    public List<Node2> getChildren() {
        return children;
    }
}
