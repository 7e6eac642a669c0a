/*
 * Stand-in for the maker's utility library (no registry serves it): only what the Symbol Browser calls.
 */
package com.crt.utils.general;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Runs a command line and collects what it prints.
 */
public class RunCommand {

	/**
	 * @param commandLine the program and its arguments, separated by white space
	 * @return what the command printed on its output and error streams
	 * @throws IOException when the command cannot run
	 * @throws InterruptedException when interrupted while waiting for the command
	 */
	public String run(String commandLine) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(commandLine.trim().split("\\s+"));
		pb.redirectErrorStream(true);
		Process process = pb.start();
		try (InputStream in = process.getInputStream()) {
			String output = new String(in.readAllBytes(), Charset.defaultCharset());
			process.waitFor();
			return output;
		}
	}
}
