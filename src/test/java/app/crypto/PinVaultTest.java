package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.Pair;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import au.com.belvivik.msign.host.HostKeyStore;
import prefs.store.SharedPrefsStore;

/** PinVault as App builds it: a SharedPrefsStore on the SDK's preferences file, a PinPolicy. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class PinVaultTest {
    private static final char[] PIN = "142857".toCharArray();
    private PinVault vault;

    @Before
    public void setUp() throws Exception {
        HostKeyStore.install();
        Field instance = PinVault.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PinPolicy policy = new PinPolicy();
        policy.setPinLength(6);
        policy.setPpv(24);
        vault = PinVault.getInstance(policy, new SharedPrefsStore(RuntimeEnvironment.getApplication()
                .getSharedPreferences("au.com.belvivik.android.multiprofilesdk", Context.MODE_PRIVATE)), "PRIMARY");
    }

    private static void assertResult(boolean ok, int attempts, Pair<Boolean, Integer> result) {
        assertEquals(ok, result.first);
        assertEquals(attempts, (int) result.second);
    }

    @Test
    public void changePinRefusesWrongLengthCharsetAndWeakPins() {
        assertFalse(vault.changePin("14285".toCharArray()));
        assertFalse(vault.changePin("14a857".toCharArray()));
        assertFalse(vault.changePin("777777".toCharArray()));
        assertFalse(vault.changePin("123456".toCharArray()));
        assertTrue(vault.changePin(PIN));
    }

    @Test
    public void verifyPinCountsWrongPinsDownAndRightPinResets() {
        vault.changePin(PIN);
        assertResult(true, 5, vault.verifyPin(PIN));
        assertResult(false, 4, vault.verifyPin("999999".toCharArray()));
        assertResult(false, 3, vault.verifyPin("142858".toCharArray()));
        assertResult(false, 3, vault.verifyPin("1428".toCharArray()));
        assertResult(true, 5, vault.verifyPin(PIN));
    }

    @Test
    public void verifyPinWithEncodedPinToken() {
        vault.changePin(PIN);
        char[] stale = vault.encryptPin(PIN);
        char[] token = vault.encryptPin(PIN);
        assertNull(vault.encryptPin("999999".toCharArray()));
        assertResult(false, 4, vault.verifyPin((new String(PIN) + "|" + new String(stale)).toCharArray()));
        assertResult(true, 5, vault.verifyPin((new String(PIN) + "|" + new String(token)).toCharArray()));
    }

    @Test
    public void savedProfileUnlocksWithPinOrToken() {
        vault.changePin(PIN);
        char[] secret = vault.newSecret();
        assertTrue(vault.saveProfile("alice", "alice_alias", PIN, secret, "tag", "subject", "value", "extra", "hint"));

        KeyRecord record = vault.unlockProfile("alice", null);
        assertEquals(Arrays.asList("alice", "alice_alias", "tag", "subject", "value", "extra", "hint"),
                Arrays.asList(record.getName(), record.getAlias(), record.getTag(), record.getSubject(),
                        record.getValue(), record.getExtra(), record.getHint()));
        assertNull(record.getSecret());
        assertArrayEquals(secret, vault.unlockProfile("alice", PIN).getSecret());
        assertArrayEquals(secret, vault.unlockProfile("alice", vault.encryptPin(PIN)).getSecret());
        assertFalse(Arrays.equals(secret, vault.unlockProfile("alice", "999999".toCharArray()).getSecret()));
    }

    @Test
    public void profilesAreListedRemovedAndReset() {
        assertFalse(vault.saveProfile("alice", null, PIN, vault.newSecret(), null, null, null, null, null));
        vault.changePin(PIN);
        vault.saveProfile("alice", null, PIN, vault.newSecret(), null, null, null, null, null);
        vault.saveProfile("bob", "bob_alias", null, null, null, null, null, null, null);
        assertEquals("bob_alias", vault.unlockProfile("bob", null).getAlias());

        String[] names = vault.getProfileNames();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"alice", "bob"}, names);
        assertTrue(vault.removeProfile("alice"));
        assertArrayEquals(new String[] {"bob"}, vault.getProfileNames());

        assertTrue(vault.clearVault());
        assertNull(vault.getProfileNames());
        assertNull(vault.unlockProfile("bob", null));
    }

    @Test
    public void keystoreEncryptWithoutItsKeyGivesNoPlainText() {
        assertNull(KeystoreCipher.getInstance().encrypt("no_such_alias", "142857"));
    }
}
