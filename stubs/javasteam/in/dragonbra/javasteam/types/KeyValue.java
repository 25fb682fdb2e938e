// Stand-in for JavaSteam's KeyValue: a named node with a value or children.
package in.dragonbra.javasteam.types;

import java.util.ArrayList;
import java.util.List;

public final class KeyValue {
    private final String name;
    private final String value;
    private final List<KeyValue> children = new ArrayList<>();

    public KeyValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    public List<KeyValue> getChildren() { return children; }

    /** The first child of that name, ignoring case; a missing one is an empty node, so calls chain. */
    public KeyValue get(String key) {
        for (KeyValue c : children) if (key.equalsIgnoreCase(c.name)) return c;
        return new KeyValue(null, null);
    }
}
