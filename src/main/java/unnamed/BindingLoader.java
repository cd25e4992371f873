/*
 * Turns a folder path into a BindingSource that reads binding files by name for BindingRepository
 * to call; read failures are logged and come back as null rather than being thrown.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Where BindingRepository reads binding files from.
 */
public final class BindingLoader {

    private BindingLoader() {
    }

    /**
     * Gives the text of the binding file named fname, or null when there is none.
     */
    public interface BindingSource {
        String load(String fname);
    }

    /**
     * Reads the file named exactly fname from the folder; null when it is missing or can't be
     * read.
     */
    public static BindingSource folder(String folder) {
        return fname -> {
            try {
                return Files.readString(Path.of(folder, fname));
            } catch (IOException e) {
                // Only IOException is caught here, so the caller gets the same null for a missing
                // file and an unreadable one.
                Log.log("Can not read binding file " + e.toString());
                return null;
            }
        };
    }
}
