/*
 * Starts a command line through Runtime.exec and blocks until the process exits; the exit code is
 * discarded.
 */
package com.fenrato.LiveSync;

/**
 * Runs a command line as a child process.
 */
public class ChildProcess {

	/**
	 * Waits for the process to end.
	 */
	public static void exec(String commandLine) throws Exception {
		Process process = Runtime.getRuntime().exec(commandLine);
		process.waitFor();
	}
}
