/*
 * Tests the sync library's wire framing and its trust store under Robolectric. Each command is
 * written as a type byte, an int id and then a body. A reader takes the first two itself and hands
 * the rest to receive or receiveAck, so each test reads to end of stream to check that nothing is
 * left over or read past the end. The store tests set up DBManager and TrustFolderManager on the
 * app's files directory. They check that trusts survive a reload and are removed cleanly, and that
 * a file request gets the file only when the file is in the folder's shared list.
 */
package com.samsung.d2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.samsung.d2d.command.D2DInputStream;
import com.samsung.d2d.command.D2DOutputStream;
import com.samsung.d2d.command.DisconnectCommand;
import com.samsung.d2d.command.InviteTrustCommand;
import com.samsung.d2d.command.RemoveTrustCommand;
import com.samsung.d2d.command.RequestFileCommand;
import com.samsung.d2d.db.TrustFolderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** The sync library's wire framing and its trust store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class D2DStoreTest {

    @Test
    public void commandWrittenReadsBackEqual() throws Exception {
        RemoveTrustCommand sent = new RemoveTrustCommand();
        sent.id = 7;
        sent.trustUUID = "3f2a-uuid";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(sent.send(new D2DOutputStream(bytes)));

        D2DInputStream in = new D2DInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The header is read here, before receive, so receive must start at the body.
        assertEquals(sent.commandType, in.readByte());
        assertEquals(7, in.readInt());
        RemoveTrustCommand received = new RemoveTrustCommand();
        // The expected status is the literal 2, not a named D2D constant.
        assertEquals(2, received.receive(in));
        assertEquals("3f2a-uuid", received.trustUUID);
        // Reading -1 shows receive stopped exactly where send's output ended.
        assertEquals(-1, in.read());
    }

    @Test
    public void disconnectAckAfterADeclinedInvitationReadsBackWhole() throws Exception {
        // the peer declines the invitation, then answers the client's disconnect, on one stream
        DeviceInformation peer = new DeviceInformation("02:00:00:00:00:01", "peer", "10.0.0.2");
        // Both acks share one buffer back to back, so a byte left unread or read too far by the
        // first reply would misalign the second.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        D2DOutputStream out = new D2DOutputStream(bytes);
        // The ack of a newly built invitation carries a decline, read back below as RETURN_NO;
        // this call's return value is not checked.
        new InviteTrustCommand(peer).sendAck(out);
        DisconnectCommand bye = new DisconnectCommand();
        bye.flagServer = D2D.FLAG_SUCCEED;
        assertTrue(bye.sendAck(out));

        // read as D2DClient reads a reply: type, id, then the body
        D2DInputStream in = new D2DInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        InviteTrustCommand invite = new InviteTrustCommand(peer);
        assertEquals(invite.commandAckType, in.readByte());
        // Acks written this way carry id 0.
        assertEquals(0, in.readInt());
        assertEquals(D2D.RETURN_NO, invite.receiveAck(in));
        DisconnectCommand received = new DisconnectCommand();
        assertEquals(received.commandAckType, in.readByte());
        assertEquals(0, in.readInt());
        assertEquals(D2D.RETURN_OK, received.receiveAck(in));
        assertEquals(D2D.FLAG_SUCCEED, received.flagServer);
        // The second ack ends exactly at the end of the buffer.
        assertEquals(-1, in.read());
    }

    @Test
    public void aFileRequestIsAnsweredWithTheFileOnlyWhenItIsInTheSharedList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DBManager.initialize(context);
        TrustFolderManager.getInstance().initialize(context.getFilesDir().getPath());
        // DBManager is reached through getInstance, so earlier tests can leave stored trusts
        // behind; clearing them first gives each test an empty store.
        DBManager.getInstance().clearAllConfiguration();
        File folder = new File(context.getFilesDir(), "DCIM/Shared");
        folder.mkdirs();
        Files.write(new File(folder, "a.jpg").toPath(), new byte[3000]);
        // Same size as a.jpg, so only the file itself can make the two answers differ.
        Files.write(new File(folder, "notes.txt").toPath(), new byte[3000]);
        String uuid = DBManager.getInstance().generateUUID();
        DeviceInformation peer = new DeviceInformation("02:00:00:00:00:01", "peer", "10.0.0.2");
        assertTrue(DBManager.getInstance().addTrust(peer, uuid, folder.getPath() + "/", "/peer/Camera/", 2));
        // The shared list is built now that both files exist; the answers below are judged against
        // this list.
        TrustFolderManager.getInstance().getTrustFolder(folder.getPath() + "/").updateFileList();

        for (String name : new String[] {"a.jpg", "notes.txt"}) {
            // the peer asks for the file by name, as D2DClient does; this side answers as D2DServer does
            RequestFileCommand request = new RequestFileCommand();
            request.setUUID(uuid);
            request.fileName = name;
            ByteArrayOutputStream asked = new ByteArrayOutputStream();
            assertTrue(request.send(new D2DOutputStream(asked)));
            D2DInputStream in = new D2DInputStream(new ByteArrayInputStream(asked.toByteArray()));
            // Skip the type byte and the id so that receive starts at the body.
            in.readByte();
            in.readInt();
            RequestFileCommand answer = new RequestFileCommand();
            assertEquals(D2D.RETURN_OK, answer.receive(in));
            // Passing the sync-possible check makes the answer depend only on the shared list.
            answer.callerCheckSyncPossible = () -> true;
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            assertTrue(answer.sendAck(new D2DOutputStream(sent)));
            // An ack longer than 3000 bytes must include the file's content. a.jpg must be sent
            // and notes.txt must not, and the file name is the failure message.
            assertEquals(name, name.equals("a.jpg"), sent.size() > 3000);
        }
    }

    @Test
    public void trustIsStoredFoundAfterReloadAndRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        DBManager.initialize(context);
        TrustFolderManager.getInstance().initialize(context.getFilesDir().getPath());
        DBManager db = DBManager.getInstance();
        db.clearAllConfiguration();
        String folder = new File(context.getFilesDir(), "DCIM/Camera").getPath() + "/";
        new File(folder).mkdirs();
        String uuid = db.generateUUID();

        assertTrue(db.addTrust(new DeviceInformation("02:00:00:00:00:01", "peer", "10.0.0.2"), uuid, folder, "/peer/Camera/", 2));
        assertFalse("same folders and mode under a new UUID",
                db.addTrust(new DeviceInformation("02:00:00:00:00:01", "peer", "10.0.0.2"), db.generateUUID(), folder, "/peer/Camera/", 2));
        assertFalse("a MAC no stored device has", db.updateDeviceInformation("02:00:00:00:00:09", "other", "10.0.0.9"));

        // Emptying the in-memory list means what follows can only pass if loadConfig rebuilds it
        // from storage.
        db.getDeviceList().clear();
        db.loadConfig();
        // Folder lookup ignores case: the upper-cased path still matches.
        assertTrue(db.hasTrust(folder.toUpperCase()));
        assertTrue(db.hasTrust("02:00:00:00:00:01", uuid));
        assertEquals(folder, db.getFolderPath(uuid));
        assertEquals(2, db.getTrustMode(uuid));
        assertTrue(TrustFolderManager.getInstance().hasTrustFolder(folder));

        // After removal and a reload, the device that had only this trust leaves the device list,
        // and the folder manager drops the folder.
        db.removeTrust(uuid);
        db.loadConfig();
        assertFalse(db.hasTrust(folder));
        assertFalse(db.hasTrust("02:00:00:00:00:01", uuid));
        assertTrue(db.getDeviceList().isEmpty());
        assertFalse(TrustFolderManager.getInstance().hasTrustFolder(folder));
    }
}
