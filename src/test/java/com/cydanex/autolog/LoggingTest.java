/*
 * Checks that a logger fetched before Configurator.init follows the back-end and level that init
 * sets later. It also checks that init, given Log4j and stdout as choices, picks Log4j when Log4j
 * is on the class path.
 */
package com.cydanex.autolog;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J9: the back-end chosen by Configurator.init serves loggers fetched before it.
 */
public class LoggingTest {

    @Test
    public void stdoutAtWarnPrintsWarningsOnly() {
        Logger logger = Logger.getLogger(LoggingTest.class);
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is redirected before init and restored in finally, so the stdout back-end
        // writes into the buffer and later tests get the real stream back.
        System.setOut(new PrintStream(out, true));
        try {
            Configurator.init(4, PrintStreamLogger.STDOUT);
            logger.info("quiet line");
            logger.warn("loud line");
        } finally {
            System.setOut(old);
        }
        assertEquals("STDOUT", Configurator.getBackendIdentifier());
        String text = out.toString();
        assertTrue(text, text.contains("WARN") && text.contains("LoggingTest") && text.contains("loud line"));
        assertFalse(text, text.contains("quiet line"));
        assertFalse(logger.isInfoEnabled());
    }

    @Test
    public void log4jIsChosenWhenOnTheClassPath() {
        Configurator.init(Level.INFO, Log4jLogger.LOG4J, PrintStreamLogger.STDOUT);
        assertEquals("LOG4J", Configurator.getBackendIdentifier());
        assertTrue(Logger.getLogger(LoggingTest.class).isInfoEnabled());
        // Resets to the null back-end with logging off, so later tests do not inherit Log4j at
        // INFO.
        Configurator.init(Level.OFF, NullLogger.NULL);
    }
}
