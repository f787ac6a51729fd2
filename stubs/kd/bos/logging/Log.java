// Platform stand-in: log, handing on to slf4j.
package kd.bos.logging;

import org.slf4j.Logger;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class Log {

    private final Logger logger;

    public void info(String text, Object... args) {
        logger.info(text, args);
    }

    public void error(String text, Object... args) {
        logger.error(text, args);
    }
}
