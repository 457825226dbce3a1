/* The log of schema runs. */
package kd.data.idi.engine;

import java.util.logging.Logger;

/**
 * Writes each run's text at INFO level to the java.util.logging logger kd.data.idi.engine.
 */
public class SchemaExecutorLogger {

    private static final Logger LOGGER = Logger.getLogger("kd.data.idi.engine");

    public static void info(String text) {
        LOGGER.info(text);
    }
}
