/*
 * Stand-in for the Tauri Android runtime's Invoke: one call from the web page to a plug-in command.
 * a is the call id, f the JSON arguments and g the mapper that reads them. The answer is printed as
 * one line ("resolve {json}" or "reject MESSAGE") and kept for the host.
 */
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;

public final class Invoke {
    public final String a;
    public final String f;
    public final ArgsReader g = new ArgsReader();

    /** Reads the JSON arguments into an @InvokeArg class; a bad argument fails unchecked. */
    public static final class ArgsReader {
        private final ObjectMapper mapper =
                new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        public <T> T readValue(String json, Class<T> type) {
            try {
                return mapper.readValue(json, type);
            } catch (com.fasterxml.jackson.core.JsonProcessingException exception) {
                throw new IllegalArgumentException(exception.getOriginalMessage(), exception);
            }
        }

        public String writeValueAsString(Object value) throws com.fasterxml.jackson.core.JsonProcessingException {
            return mapper.writeValueAsString(value);
        }
    }
    /** The answer once given: "resolve {json}" or "reject MESSAGE". */
    public volatile String answer;

    public Invoke(String id, String args) {
        this.a = id;
        this.f = args;
    }

    /** Rejects the call with a message and an optional code. */
    public void a(String message, String code) {
        answer("reject " + message + (code == null ? "" : " " + code));
    }

    /** Resolves the call with no data. */
    public void b() {
        d(Collections.emptyMap());
    }

    /** Resolves the call with data. */
    public void d(Map<String, ?> data) {
        try {
            answer("resolve " + g.writeValueAsString(data));
        } catch (Exception exception) {
            a(exception.toString(), null);
        }
    }

    private synchronized void answer(String line) {
        if (answer != null) return;
        answer = line;
        System.out.println(line);
        notifyAll();
    }
}
