/*
 * Stand-in for the Tauri Android runtime's Invoke: one call from the web page to a plug-in command,
 * with its id and JSON arguments. The answer is printed as one line ("resolve {json}" or
 * "reject MESSAGE") and kept for the host.
 */
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;

public final class Invoke {
    public final String id;
    private final String argsJson;
    private final ObjectMapper jsonMapper =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** The answer once given: "resolve {json}" or "reject MESSAGE". */
    public volatile String answer;

    public Invoke(String id, String args) {
        this.id = id;
        this.argsJson = args;
    }

    /** Reads the JSON arguments into an @InvokeArg class; a bad argument fails unchecked. */
    public <T> T parseArgs(Class<T> type) {
        try {
            return jsonMapper.readValue(argsJson, type);
        } catch (com.fasterxml.jackson.core.JsonProcessingException exception) {
            throw new IllegalArgumentException(exception.getOriginalMessage(), exception);
        }
    }

    /** Rejects the call with a message and an optional code. */
    public void reject(String message, String code) {
        answer("reject " + message + (code == null ? "" : " " + code));
    }

    /** Resolves the call with no data. */
    public void resolve() {
        resolve(Collections.emptyMap());
    }

    /** Resolves the call with data. */
    public void resolve(Map<String, ?> data) {
        try {
            answer("resolve " + jsonMapper.writeValueAsString(data));
        } catch (Exception exception) {
            reject(exception.toString(), null);
        }
    }

    private synchronized void answer(String line) {
        if (answer != null) return;
        answer = line;
        System.out.println(line);
        notifyAll();
    }
}
