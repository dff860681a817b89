/*
 * Runs three TaskRunner jobs and prints what each yields. Type 1 reads from a three-byte stream,
 * and type 8 steps through connection states. Type 7 takes a server response whose data field is
 * AES-encrypted JSON, and its session's type-7 handler wraps a callback that prints the result.
 */
package app.player;

import android.util.Base64;

import auth.AuthUtil;
import auth.ResultCallback;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import store.ActiveState;
import store.SuccessState;

/** A caller's part for three jobs, printing what came back. Run: mvn -q -B test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        TaskRunner stream = new TaskRunner(1, new ByteArrayInputStream(new byte[] {0x12, 0x34, 0x56}));
        System.out.println("readUInt16: 0x" + Integer.toHexString(stream.readUInt16()) + ", readByte: 0x" + Integer.toHexString(stream.readByte()));

        TaskRunner connection = new TaskRunner(8);
        System.out.print("state: " + connection.currentState().getClass().getSimpleName());
        connection.updateState(new ActiveState(1));
        System.out.print(" -> " + connection.currentState().getClass().getSimpleName());
        connection.updateState(new SuccessState(2));
        System.out.println(" -> " + connection.currentState().getClass().getSimpleName());

        // These 32 characters are the encryption key used below followed by its IV, 16 characters
        // each.
        AuthUtil.cipherKey = "0123456789abcdeffedcba9876543210";
        // Mode 1 is Cipher.ENCRYPT_MODE, and the 16-byte key makes this AES-128 CBC. NO_WRAP keeps
        // the Base64 ciphertext free of line breaks inside the JSON string.
        byte[] encrypted = AuthUtil.crypt("0123456789abcdef".getBytes(), "fedcba9876543210".getBytes(), "{\"user\":\"ann\"}".getBytes(), 1);
        String body = "{\"code\":100,\"msg\":\"ok\",\"seq\":\"1\",\"data\":\"" + Base64.encodeToString(encrypted, Base64.NO_WRAP) + "\"}";
        Session session = new Session();
        session.handler = new TaskRunner(7, (ResultCallback) result -> System.out.println("result: " + result));
        session.scheduler = Executors.newSingleThreadScheduledExecutor();
        new TaskRunner(7, session).onResponse(1, body);
    }
}
