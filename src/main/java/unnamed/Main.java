/*
 * Evaluates standard input line by line. The arguments give the bindings folder, the service, the
 * binding file name, the agent label and an optional JSON state file. One ExpressionEvaluator is
 * built, seeded with the state and reused for every input line, so a value assigned on one line
 * stays for later ones.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * The start: evaluates each line of standard input with the bindings of a service and interface
 * and an agent's state, and prints each result on a line of its own.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: java -jar target/backend-1.0-jar-with-dependencies.jar BINDINGS_FOLDER SERVICE INTERFACE AGENT_NAME [STATE_FILE]");
            System.exit(2);
        }
        // A missing or unreadable binding file leaves bindings null; evaluation still runs, and
        // translation-table lookups then give null.
        JSONObject bindings = new BindingRepository().getBinding(args[1], args[2],
                BindingLoader.folder(args[0]));
        JSONObject state = (args.length > 4) ? new JSONObject(Files.readString(Path.of(args[4]))) :
                new JSONObject();
        ExpressionEvaluator evaluator = new ExpressionEvaluator(bindings);
        evaluator.copyVariables(state);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println(evaluator.evaluateStringExpr(line, state, args[3]));
        }
    }
}
