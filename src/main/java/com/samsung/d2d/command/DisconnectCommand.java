/*
 * Disconnect exchange with a single int flag in each direction: the request body carries
 * flagClient, which the constructor sets to 1, and the ack body carries flagServer. Both bodies
 * are 4 bytes. receive and receiveAck store the peer's flag within the declared body length,
 * returning 1 on a read failure and 2 on success.
 */
package com.samsung.d2d.command;

import java.io.IOException;

public class DisconnectCommand extends Command {
	public int flagServer;
	public int flagClient;
	
	public DisconnectCommand() {
		super(COMMAND_DISCONNECT, COMMAND_DISCONNECT_ACK);
		flagClient = 1;
	}
	
	public int sendPacketLength() {
		int retVal = 0;
		retVal += 4;	// flagClient
		return retVal;
	}

	public int sendAckPacketLength() {
		int retVal = 0;
		retVal += 4;	// flagServer
		return retVal;
	}
	
	public boolean send(final D2DOutputStream out) throws IOException{
		boolean retVal = true;
		if (!super.send(out))
			return false;
		try {
			out.writeInt(flagClient);
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}

		return retVal;
	}
	
	public boolean sendAck(final D2DOutputStream out) throws IOException{
		boolean retVal = true;
		if (!super.sendAck(out))
			return false;
		try {
			out.writeInt(flagServer);
			
			try {
				// Holds the caller for one second after the ack is written; an interruption ends
				// the wait early and restores the thread's interrupt status.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}

		return retVal;
	}

	public int receive(final D2DInputStream in) throws IOException{
		super.receive(in);
		
		try {

			final int packetLength = in.readInt();
			in.setSkipLength(packetLength);
			
			flagClient = in.readInt();	
			
			in.doSkip();
		} catch (final IOException e) {
			e.printStackTrace();
			return 1;
		}

		return 2;
	}
	
	public int receiveAck(final D2DInputStream in) throws IOException{
		super.receiveAck(in);
		
		try {

			final int packetLength = in.readInt();
			in.setSkipLength(packetLength);
			
			flagServer = in.readInt();

			in.doSkip();
		} catch (final IOException e) {
			e.printStackTrace();
			return 1;
		}

		return 2;
	}
}
