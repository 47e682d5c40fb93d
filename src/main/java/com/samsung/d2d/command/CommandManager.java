/*
 * Tracks commands awaiting an answer: pushCommand stores a command and stamps it with the next id
 * from a counter starting at 0, and popCommand removes and returns the first command with that id,
 * or null. Both methods are synchronized.
 */
package com.samsung.d2d.command;

import java.util.Vector;

public class CommandManager{
	
	private final Vector<Command> mCommandVector;
	private int mNextId;

	public CommandManager() {
		mCommandVector = new Vector<Command>();
	}

	public synchronized int pushCommand(final Command command) {
		mCommandVector.add(command);
		command.id = mNextId++;
		return command.id;
	}

	public synchronized Command popCommand(final int id) {
		if (mCommandVector.size() > 0 ) {
			for (int i = 0; i < mCommandVector.size(); i++) {
				if (mCommandVector.get(i).id == id) {
					return mCommandVector.remove(i);
				}
			}
			return null;
		}
		else {
			return null;
		}
	}
}
