package com.calnefen.drawinglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnefen.drawinglib.stubs.StandInPen;

import org.junit.Before;
import org.junit.Test;

/** Jobs 16 to 20: security state, bind, verify, unbind, nickname, timeout and password change; and their error paths. */
public class SecurityTest extends PenTestBase {
    /**
     * The pen keeps credentials exactly as it received them, so the expected values go through the
     * same encoder as the requests.
     */
    private static final String UID = ConnectionManagerImpl.encodeCredential("user-1");
    private static final String PWD = ConnectionManagerImpl.encodeCredential("secret");

    @Before
    public void connectToPen() {
        connect();
    }

    /**
     * Binds without sending any command, so only the request under test reaches the pen; the pen
     * counts as bound only while both fields are non-null.
     */
    private void bindPen() {
        pen.ownerUid = UID;
        pen.ownerPwd = PWD;
    }

    @Test
    public void penIsBoundToItsOwner() {
        run(manager::requestSecurityState);
        // The state is 0 before binding and 1 after it, following whether the pen holds both
        // credentials.
        assertCalled("onRequestSecurityStateResponse", OK, 0);
        run(() -> manager.requestBindDevice("user-1", "secret"));
        assertCalled("onRequestBindDeviceResponse", OK, 0);
        assertEquals(UID, pen.ownerUid);
        assertEquals(PWD, pen.ownerPwd);
        run(manager::requestSecurityState);
        assertCalled("onRequestSecurityStateResponse", OK, 1);

        // Unbinds the pen again, so the separate uid and password binds are each seen to set their
        // own field.
        pen.ownerUid = null;
        pen.ownerPwd = null;
        run(() -> manager.requestBindUid("user-2"));
        assertCalled("onRequestBindUidResponse", OK, 0);
        assertEquals(ConnectionManagerImpl.encodeCredential("user-2"), pen.ownerUid);
        run(() -> manager.requestBindPwd("other"));
        assertCalled("onRequestBindPwdResponse", OK, 0);
        assertEquals(ConnectionManagerImpl.encodeCredential("other"), pen.ownerPwd);
    }

    @Test
    public void ownerIsVerified() {
        bindPen();
        run(() -> manager.requestVerifyUid("user-1"));
        assertCalled("onRequestVerifyUidResponse", OK, 0);
        run(() -> manager.requestVerifyPwd("secret"));
        assertCalled("onRequestVerifyPwdResponse", OK, 0);
    }

    @Test
    public void ownerUnbindsThePen() {
        bindPen();
        run(() -> manager.requestUnbindDevice("secret"));
        assertCalled("onRequestUnbindDeviceResponse", OK, 0);
        assertNull(pen.ownerUid);
        assertNull(pen.ownerPwd);
    }

    @Test
    public void nicknameIsSetAndAdvertised() {
        run(() -> manager.requestSetNickName("Anna"));
        assertCalled("onRequestSetNicknameResponse", OK, 0);
        assertEquals("Anna", pen.nickname);
        // Scanning must be running for the advertisement to reach a scan callback; the pen puts
        // its stored nickname into that advertisement.
        manager.startScanRyDrawingDevice();
        pen.advertise();
        assertEquals("Anna", manager.getBleDevice(pen.getDevice()).getNickname());
    }

    @Test
    public void timeoutDisconnectAndPasswordChangeAreAnswered() {
        bindPen();
        run(manager::requestTimeoutDisconnect);
        assertCalled("onRequestTimeoutDisconnectResponse", OK, 0);
        // A password change takes two steps: the current password is checked first, and the pen
        // stores the acknowledged new one only if that check passed.
        run(() -> manager.requestModifyPwd("secret"));
        assertCalled("onRequestModifyPwdResponse", OK, 0);
        run(() -> manager.acknowledgeModifyPwd("new-secret"));
        assertCalled("onAcknowledgeModifyPwdResponse", OK, 0);
        assertEquals(ConnectionManagerImpl.encodeCredential("new-secret"), pen.ownerPwd);
    }

    @Test
    public void wrongUidOrPasswordGivesNonZeroState() {
        bindPen();
        run(() -> manager.requestVerifyUid("user-2"));
        assertCalled("onRequestVerifyUidResponse", OK, 1);
        run(() -> manager.requestVerifyPwd("wrong"));
        assertCalled("onRequestVerifyPwdResponse", OK, 1);
        // A failed unbind answers 1 and leaves the owner in place.
        run(() -> manager.requestUnbindDevice("wrong"));
        assertCalled("onRequestUnbindDeviceResponse", OK, 1);
        assertEquals(UID, pen.ownerUid);
    }

    @Test
    public void emptyValuesSendNothing() {
        // Only commands sent after this point count; each empty or null value must be refused
        // before any write and without any callback.
        int sent = pen.commands.size();
        run(() -> manager.requestBindDevice("", "secret"));
        run(() -> manager.requestBindUid(null));
        run(() -> manager.requestVerifyPwd(""));
        run(() -> manager.requestModifyPwd(""));
        run(() -> manager.requestSetNickName(""));
        assertEquals(sent, pen.commands.size());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void longNicknameGoesInSeveralPackages() {
        // The pen takes at most 9 name bytes per package, so the 13 bytes of this name go in 2
        // packages (9 + 4), and the name is kept once the last index arrives.
        run(() -> manager.requestSetNickName("Sketchbook-12"));
        assertCalled("onRequestSetNicknameResponse", OK, 0);
        assertEquals("Sketchbook-12", pen.nickname);
        assertEquals(2, pen.commands.stream().filter(cmd -> cmd == 0x1B).count());
    }
}
