/*
 * Adapts the codegen Logger interface to Maven's plugin Log. Each message is formatted with
 * String.format before logging, and trace output is sent to the info level only when the trace
 * flag is set.
 */
package com.elnovio.build.plugins.entity;

import com.elnovio.pl.metadata.codegen.util.Logger;

import org.apache.maven.plugin.logging.Log;

/**
 * Maps entity codegen logger messages to maven plugin log
 *
 */
public class MavenLogger implements Logger {

	private final Log log;
	private final boolean trace;

	public MavenLogger(Log log, boolean trace) {
		this.log = log;
		this.trace = trace;
	}

	@Override
	public void trace(String text, Object... args) {
		if (trace) {
			log.info(String.format(text, args));
		}
	}

	@Override
	public void info(String text, Object... args) {
		log.info(String.format(text, args));
	}

	@Override
	public void error(String text, Throwable ex, Object... args) {
		// Chooses the Log overload by whether a throwable is given, so the stack trace is logged
		// only when there is one.
		if (ex == null ) {
			log.error(String.format(text, args));
		} else {
			log.error(String.format(text, args), ex);
		}
	}

	@Override
	public void warn(String text, Object... args) {
		log.warn(String.format(text, args));
	}

}
