/*
 * Tests the Kerberos SASL authenticator and its SSPI structures. The authenticator must accept
 * only GSSAPI credentials and must refuse an empty user name. It must also name the right target
 * when its second step fails. The structure tests check how buffer descriptors join their bytes
 * and what lengths an identity records. Getting the service target from the error message lets the
 * test check it without any server answering.
 */
package com.mongodb.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.connection.WindowsKerberosSingleSignOn.KerberosSaslAuthenticator;
import com.mongodb.connection.WindowsKerberosSingleSignOn.SspiExt;

import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.junit.Test;

public class WindowsKerberosSingleSignOnTest {

    /**
     * A host with no port, used only for its name in the target.
     */
    private static final ServerAddress SERVER = new ServerAddress("db.example.net");

    @Test
    public void onlyGssapiCredentialsAreTaken() {
        // The authenticator reports GSSAPI as its mechanism.
        assertEquals("GSSAPI", new KerberosSaslAuthenticator(MongoCredential.createGSSAPICredential("alice")).getMechanismName());
        try {
            // A PLAIN credential is rejected, and the message names the wrong mechanism.
            new KerberosSaslAuthenticator(MongoCredential.createPlainCredential("alice", "admin", "pw".toCharArray()));
            fail();
        } catch (MongoException e) {
            assertEquals("Incorrect mechanism: PLAIN", e.getMessage());
        }
    }

    @Test
    public void theSecondChallengeBuildsTheContextForTheServiceOnTheServer() throws SaslException {
        // The default service name gives the target mongodb/db.example.net. With the SERVICE_NAME
        // property set to mongo, it becomes mongo/db.example.net.
        assertEquals("Error evaluating challenge on stage FIRST for target mongodb/db.example.net",
                secondChallengeError(MongoCredential.createGSSAPICredential("alice")));
        assertEquals("Error evaluating challenge on stage FIRST for target mongo/db.example.net",
                secondChallengeError(MongoCredential.createGSSAPICredential("alice").withMechanismProperty("SERVICE_NAME", "mongo")));
    }

    /**
     * Takes two steps with empty challenges. The first must return an empty response. The second
     * must throw, and its message is returned. The final return is only there for the compiler,
     * since fail always throws.
     */
    private static String secondChallengeError(MongoCredential credential) throws SaslException {
        SaslClient client = new KerberosSaslAuthenticator(credential).createSaslClient(SERVER);
        assertArrayEquals(new byte[0], client.evaluateChallenge(new byte[0]));
        try {
            client.evaluateChallenge(new byte[0]);
            fail();
        } catch (SaslException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test(expected = MongoException.class)
    public void aCredentialWithoutUserNameIsRefused() {
        new KerberosSaslAuthenticator(MongoCredential.createGSSAPICredential("")).createSaslClient(SERVER);
    }

    @Test
    public void bufferDescriptorsGiveTheirBytes() {
        // Three buffers, the middle one empty. getBytes joins them in order: {1, 2} + {} + {3}
        // gives {1, 2, 3}.
        SspiExt.SecBufferDesc several = new SspiExt.SecBufferDesc(
                new SspiExt.SecBuffer.ByReference(SspiExt.SECBUFFER_TOKEN, new byte[] {1, 2}),
                new SspiExt.SecBuffer.ByReference(SspiExt.SECBUFFER_DATA, new byte[0]),
                new SspiExt.SecBuffer.ByReference(SspiExt.SECBUFFER_PADDING, new byte[] {3}));
        assertArrayEquals(new byte[] {1, 2, 3}, several.getBytes());
        assertArrayEquals(new byte[] {4, 5}, new SspiExt.SecBufferDesc(SspiExt.SECBUFFER_TOKEN, new byte[] {4, 5}).getBytes());
        // A single empty buffer gives null, not an empty array.
        assertNull(new SspiExt.SecBufferDesc(SspiExt.SECBUFFER_TOKEN, new byte[0]).getBytes());
    }

    @Test
    public void authIdentityCarriesTheLengths() {
        // The lengths count characters: alice gives 5 and secret gives 6.
        SspiExt.AuthIdentityPtr identity = new SspiExt.AuthIdentityPtr("alice", "secret".toCharArray());
        assertEquals(5, identity.UsernameLength);
        assertEquals(6, identity.PasswordLength);
    }
}
