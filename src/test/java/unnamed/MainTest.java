/*
 * Runs Main end to end with a binding file, a state file and four input lines, and captures
 * standard output in memory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void printsTheResultOfEachLine() throws Exception {
        Files.writeString(folder.getRoot().toPath().resolve("lights"),
                "{\"service\": \"home\", \"color\": {\"go\": 1}}");
        Path state = folder.newFile("state.json").toPath();
        Files.writeString(state, "{\"$n\": 2, \"lamp\": {\"w\": 3}}");
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("color('go')\n$m = lamp.($n + w)\n$m * 2\nnope\n".getBytes()));
            System.setOut(new PrintStream(printed, true));
            Main.main(new String[] {folder.getRoot().getPath(), "home", "lights", "robot", state.toString()});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // One result per line: the lookup gives 1, and the assignment gives 2 + 3 with w read from
        // lamp. The next line reads the kept $m, and the unknown name prints null.
        assertEquals("1\n5\n10\nnull\n", printed.toString());
    }
}
