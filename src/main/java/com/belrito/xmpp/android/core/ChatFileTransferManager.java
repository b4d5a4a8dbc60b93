package com.belrito.xmpp.android.core;

import java.io.File;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

/**
 * 
 * This class will be responsible for managing file transfer support to the
 * chats.
 * 
 */

public class ChatFileTransferManager implements FileTransferListener {

	private FileTransferManager fileTransferManager;

	/**
	 * This constructor will get XMPP connection instance, then it will create a
	 * new instance of Smack file transfer manager using it.
	 * 
	 * @param conn
	 *            The XMPP connection.
	 */
	public ChatFileTransferManager(Connection conn) {
		fileTransferManager = new FileTransferManager(conn);
		// Registering this instance routes every incoming request to fileTransferRequest.
		fileTransferManager.addFileTransferListener(this);
	}

	/**
	 * The method to use to send the file to the other side.
	 * 
	 * @param file
	 *            The file to send.
	 * @param desc
	 *            The description of the file.
	 * @param userID
	 *            the other side.
	 */
	public void sendFile(File file, String desc, String userID) {
		// A new outgoing transfer is created on each call. Failures are only printed and are never
		// reported to the caller.
		OutgoingFileTransfer ofTranfer = this.fileTransferManager
				.createOutgoingFileTransfer(userID);
		try {
			ofTranfer.sendFile(file, desc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This will be invoked when a new file transfer request has been received
	 * from the XMPP server.
	 * 
	 * @param request
	 *            The request to receive the new file.
	 */
	@Override
	public void fileTransferRequest(FileTransferRequest request) {
		// Every incoming request is passed on to be accepted; no request is ever rejected here.
		receiveFile(request);
	}

	/**
	 * This method will get the transfer request from the XMPP server to accept
	 * it.
	 * 
	 * @param request
	 *            The request to receive the new file.
	 */
	public void receiveFile(FileTransferRequest request) {
		// The request is accepted before the target file is chosen. Receive errors are only
		// printed and do not reach the sender's side from here.
		IncomingFileTransfer ifTransfer = request.accept();
		File receivedFile = createNewReceivedFile();
		try {
			ifTransfer.recieveFile(receivedFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * An internal method for the file that the received data will be written
	 * to.
	 * 
	 * @return Currently always null.
	 */
	private File createNewReceivedFile() {
		return null;
	}

}
