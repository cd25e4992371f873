/*
 * Checks BindingRepository against real files in a temporary folder. Every load goes through a
 * wrapping source that counts it, which shows which lookups are cached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BindingRepositoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so the count starts at zero in every test.
     */
    private int loads = 0;

    private BindingLoader.BindingSource source() throws Exception {
        Files.writeString(folder.getRoot().toPath().resolve("one"), "{\"service\": \"s1\", \"x\": 1}");
        Files.writeString(folder.getRoot().toPath().resolve("many"),
                "[{\"service\": \"s2\", \"x\": 2}, {\"service\": \"s3\", \"x\": 3}]");
        Files.writeString(folder.getRoot().toPath().resolve("bad"), "not json");
        BindingLoader.BindingSource files = BindingLoader.folder(folder.getRoot().getPath());
        // Each call to the returned source counts one load before reading the folder.
        return fname -> {
            loads++;
            return files.load(fname);
        };
    }

    @Test
    public void objectAndArrayFilesAreCached() throws Exception {
        BindingLoader.BindingSource source = source();
        BindingRepository repository = new BindingRepository();
        assertEquals(1, repository.getBinding("s1", "one", source).getInt("x"));
        // Both s3 and s2 come from the array file "many", where each element is matched by its
        // service field.
        assertEquals(3, repository.getBinding("s3", "many", source).getInt("x"));
        assertEquals(2, repository.getBinding("s2", "many", source).getInt("x"));
        assertEquals(1, repository.getBinding("s1", "one", source).getInt("x"));
        // Four lookups load only two files: "one" and "many" are each read once, and the later
        // lookups in them are served from the repository.
        assertEquals(2, loads);
    }

    @Test
    public void missingOrBadFilesGiveNull() throws Exception {
        BindingLoader.BindingSource source = source();
        BindingRepository repository = new BindingRepository();
        assertNull(repository.getBinding("s1", "missing", source));
        assertNull(repository.getBinding("s1", "bad", source));
        // The file exists and parses, but no entry in it has the service s9.
        assertNull(repository.getBinding("s9", "one", source));
    }
}
