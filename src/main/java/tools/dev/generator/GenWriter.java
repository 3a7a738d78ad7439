package tools.dev.generator;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The writer that Generate writes a generated file to: template text goes through write, and the
 * value of each @variable@ through writeVariable. Subclasses can treat either differently for
 * their kind of target file. Generate flushes it at the end; nobody closes it.
 */
public class GenWriter extends BufferedWriter {

    public GenWriter(Writer out) {
        super(out);
    }

    /**
     * Writes the text a template variable evaluated to, as it is.
     */
    public void writeVariable(String s) throws IOException {
        write(s);
    }
}
