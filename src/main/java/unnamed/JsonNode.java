/*
 * Parses one text into a tree by recursive descent: each array or object becomes a new JsonNode
 * and each other value becomes a String, or null for the word null. Arrays fill elements and
 * objects fill fields. parseArray sets the shared text and cursor, parses the top value and keeps
 * only its elements, so a top-level string fails the cast and the word null fails on the field
 * access. Numbers and booleans stay as their raw text.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// A JSON array or object of a community page: an array of flat component objects whose values are read as text.
public final class JsonNode {

    private Vector elements = new Vector();
    private Hashtable fields = new Hashtable();
    private String text;
    /**
     * Cursor into text, shared by next and every nested parseValue call.
     */
    private int pos;

    public JsonNode() {
    }

    public final void parseArray(String s) {
        this.text = s;
        this.pos = 0;
        this.elements = ((JsonNode) this.parseValue()).elements;
    }

    public final int size() {
        return this.elements.size();
    }

    public final Object getAt(int i) {
        return this.elements.elementAt(i);
    }

    public final Object get(String key) {
        return this.fields.get(key);
    }

    private char next() {
        // Skips any character at or below space; running off the end throws
        // StringIndexOutOfBoundsException.
        while (this.text.charAt(this.pos) <= ' ') {
            this.pos++;
        }
        return this.text.charAt(this.pos++);
    }

    private Object parseValue() {
        char c = this.next();
        if (c == '[') {
            JsonNode node = new JsonNode();
            if (this.next() != ']') {
                // next already consumed the first non-blank character, so stepping back once lets
                // parseValue read it again.
                this.pos--;
                do {
                    node.elements.addElement(this.parseValue());
                } while ((c = this.next()) == ',');
                if (c != ']') {
                    throw new IllegalArgumentException("JSON: ] expected at " + this.pos);
                }
            }
            return node;
        }
        if (c == '{') {
            JsonNode node = new JsonNode();
            if (this.next() != '}') {
                this.pos--;
                do {
                    // Keys go through parseValue too, so unquoted words are accepted as keys.
                    Object key = this.parseValue();
                    if (this.next() != ':') {
                        throw new IllegalArgumentException("JSON: : expected at " + this.pos);
                    }
                    Object value = this.parseValue();
                    // Members whose value is null are dropped, so get returns null for them and
                    // for missing keys alike; a repeated key keeps the last value.
                    if (value != null) {
                        node.fields.put(key.toString(), value);
                    }
                } while ((c = this.next()) == ',');
                if (c != '}') {
                    throw new IllegalArgumentException("JSON: } expected at " + this.pos);
                }
            }
            return node;
        }
        if (c == '"' || c == '\'') {
            StringBuffer sb = new StringBuffer();
            char ch;
            // The string ends only at the quote kind that opened it, so the other kind may appear
            // inside unescaped.
            while ((ch = this.text.charAt(this.pos++)) != c) {
                if (ch == '\\') {
                    ch = this.text.charAt(this.pos++);
                    switch (ch) {
                        case 'n': ch = '\n'; break;
                        case 'r': ch = '\r'; break;
                        case 't': ch = '\t'; break;
                        case 'b': ch = '\b'; break;
                        case 'f': ch = '\f'; break;
                        case 'u':
                            ch = (char) Integer.parseInt(this.text.substring(this.pos, this.pos + 4), 16);
                            this.pos += 4;
                            break;
                        // Any other escaped character, such as a quote or a backslash, is kept as
                        // itself.
                        default: break;
                    }
                }
                sb.append(ch);
            }
            return sb.toString();
        }
        // next already consumed the word's first character, hence the minus one; e.g. true, yields
        // true and leaves pos on the comma.
        int start = this.pos - 1;
        while (this.pos < this.text.length() && ",:]} \t\r\n".indexOf(this.text.charAt(this.pos)) < 0) {
            this.pos++;
        }
        String word = this.text.substring(start, this.pos).trim();
        if (word.length() == 0 || ",:]}".indexOf(word.charAt(0)) >= 0) {
            throw new IllegalArgumentException("JSON: value expected at " + start);
        }
        return "null".equals(word) ? null : word;
    }
}
