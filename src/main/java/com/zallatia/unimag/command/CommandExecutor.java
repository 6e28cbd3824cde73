package com.zallatia.unimag.command;

/**
 * Runs auto-config commands on a thread of its own. Nothing creates one yet; AutoConfig stops it when it has one.
 */
public class CommandExecutor {
	private volatile boolean bStopped = false;

	public void stop() {
		bStopped = true;
	}
}
