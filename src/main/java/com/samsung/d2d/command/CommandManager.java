package com.samsung.d2d.command;

import java.util.Vector;

public class CommandManager{
	
	private final Vector<Command> mCommandVector;

	public CommandManager() {
		mCommandVector = new Vector<Command>();
	}

	public synchronized int pushCommand(final Command command) {
		mCommandVector.add(command);
		command.id = mCommandVector.indexOf(command);
		return command.id;
	}

	public synchronized Command popCommand(final int id) {
		if (mCommandVector.size() > 0 ) {
			return mCommandVector.remove(id);
		}
		else {
			return null;
		}
	}
}
