/*
 * Stand-in for the entity codegen library, which no registry serves: the logger that the code
 * generator reports through.
 */
package com.elnovio.pl.metadata.codegen.util;

/**
 * Receives the code generator's messages, formatted with {@link String#format}.
 */
public interface Logger {

    void trace(String text, Object... args);

    void info(String text, Object... args);

    void error(String text, Throwable ex, Object... args);

    void warn(String text, Object... args);
}
