/*
 * Runs MongoDB GSSAPI (Kerberos) SASL authentication on Windows by calling the native SSPI
 * functions in secur32 through JNA, instead of using Java's own GSS layer.
 * KerberosSaslAuthenticator creates one KerberosSaslClient per server address. The client moves
 * through fixed stages: ZERO, FIRST, INITIALIZE (repeated while SSPI asks to continue), NEGOTIATE,
 * COMPLETE. It hands all native work to a SecurityContext, which owns the credential and context
 * handles until dispose releases them. SspiExt and Secur32Ext declare the native structures and
 * function signatures, so their field orders and parameter lists must match the native layout
 * exactly.
 */
package com.mongodb.connection;

import com.google.common.base.Strings;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.diagnostics.logging.Logger;
import com.mongodb.diagnostics.logging.Loggers;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Sspi;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

public class WindowsKerberosSingleSignOn {

    /**
     * True when os.name, lower-cased, contains "win"; if the property is absent the default
     * "generic" makes it false.
     */
    public static final boolean shouldUse = System.getProperty("os.name","generic").toLowerCase().contains("win");
    private static final Logger LOGGER = Loggers.getLogger("connection.kerberos.3t");
    /**
     * The message is formatted only when debug logging is on, although the arguments themselves
     * are always evaluated by the caller.
     */
    private static void debug(String format, Object ... args){
        if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format(format, args));
    }


    /**
     * Fails at construction, with a MongoException, for any credential whose mechanism is not
     * GSSAPI, so later stages can assume Kerberos.
     */
    public static class KerberosSaslAuthenticator extends SaslAuthenticator {
        public KerberosSaslAuthenticator(final MongoCredential credentials) {
            super(credentials);
            LOGGER.debug("Using Windows 3T custom-made Kerberos SSO handler");
            if (!getCredential().getMechanism().equals(MongoCredential.GSSAPI_MECHANISM)) {
                throw new MongoException("Incorrect mechanism: " + getCredential().getMechanism());
            }
        }

        @Override
        protected SaslClient createSaslClient(final ServerAddress serverAddress) {
            try {
                return new KerberosSaslClient(serverAddress, getCredential());
            } catch (Exception e) {
                throw new MongoException("Exception initializing GSSAPI credentials", e);
            }
        }

        @Override
        public String getMechanismName() {
            return MongoCredential.GSSAPI_MECHANISM;
        }
    }


    /**
     * A SASL client driven as a state machine by evaluateChallenge; it holds at most one
     * SecurityContext, created in the FIRST stage and released in dispose.
     */
    private static class KerberosSaslClient implements SaslClient {
        private final String targetName;
        private final String serviceName;
        private final String realm;
        private final String kdc;

        private final ServerAddress serverAddress;
        private final String username;
        private final char[] password;

        /**
         * ZERO yields the empty initial response, FIRST creates the native context, INITIALIZE
         * feeds server tokens back, NEGOTIATE answers the final wrapped message, and COMPLETE
         * accepts no further challenges.
         */
        private static enum STAGE { ZERO, FIRST, INITIALIZE, NEGOTIATE, COMPLETE };
        private SecurityContext securityContext = null;
        private STAGE currentStage = STAGE.ZERO;


        /**
         * The SPN-style target is serviceName/host, so with the default service name and a host
         * "db1" the target is "mongodb/db1". A null or empty username is rejected here, before any
         * native call.
         */
        public KerberosSaslClient(final ServerAddress serverAddress, final MongoCredential credential) {
            this.serverAddress = serverAddress;
            this.realm = credential.getMechanismProperty("REALM", "");
            this.kdc = credential.getMechanismProperty("KDC", "");
            this.serviceName = credential.getMechanismProperty("SERVICE_NAME", "mongodb");
            this.targetName = String.format("%s/%s", this.serviceName, serverAddress.getHost());
            this.password = credential.getPassword();
            this.username = Strings.nullToEmpty(credential.getUserName());
            if(this.username.isEmpty()){
                LOGGER.warn("Username is empty/null - Unsupported.");
                throw new NullPointerException("Kerberos authentication without a username is not yet supported");
            }
            debug("Connecting to %s as user %s", this.targetName, credential.getUserName());

        }

        /**
         * The server data is not used here. Constructing SecurityContext acquires credentials and
         * runs the first InitializeSecurityContext with no input, and its output token is the
         * first message sent. The stage stays INITIALIZE while SSPI reports more round trips are
         * needed.
         */
        protected byte[] evaluateFirst(byte[] fromServer) throws SaslException {
            if(securityContext!=null) LOGGER.warn("evaluateFirst(): securityContext is NOT null");
            this.securityContext = new SecurityContext(this.targetName, this.username, this.password);
            this.currentStage = securityContext.getContinueFlag() ? STAGE.INITIALIZE : STAGE.NEGOTIATE;
            return securityContext.getToken();
        }

        /**
         * Passes the server's token into the existing context. The stage moves to NEGOTIATE only
         * once SSPI returns SEC_E_OK.
         */
        protected byte[] evaluateInitialize(byte[] fromServer) throws SaslException {
            securityContext.initialize(fromServer);
            this.currentStage = securityContext.getContinueFlag() ? STAGE.INITIALIZE : STAGE.NEGOTIATE;
            return securityContext.getToken();
        }

        /**
         * After the context is established, the server sends a wrapped message. It is unwrapped
         * with message length 0, so the whole input is handled as the trailer. The decrypted bytes
         * are not inspected, and only a native failure stops the exchange.
         */
        protected byte[] evaluateNegotiate(byte[] fromServer) throws  SaslException {
            securityContext.unwrap(0, fromServer);

            // Respond 0x01 - no security layer, 0x00 0x00 0x00 - 0 max output size, and append username.
            byte[] username = this.username.getBytes(StandardCharsets.UTF_8);
            // The reply is 1 flag byte, 3 size bytes, then the username bytes in UTF-8. For
            // example, "user1" gives 1+3+5 = 9 bytes before wrapping.
            int len = 1+3+username.length;
            byte[] plaintextToSend = new byte[len];
            plaintextToSend[0] = 0x01; // no security layer

            plaintextToSend[1] = 0x00; // max output size: 0
            plaintextToSend[2] = 0x00;
            plaintextToSend[3] = 0x00;

            // The username bytes follow the 4-byte header, so "user1" fills indices 4 to 8.
            for(int i=0; i<username.length; i++){
                plaintextToSend[4+i] = username[i];
            }
            currentStage = STAGE.COMPLETE;
            return securityContext.wrap(plaintextToSend);
        }

        @Override
        public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
            debug("evaluateChallenge(challenge is %d bytes) and currently on stage %s",
                    challenge.length, currentStage);
            try {
                byte[] response;
                switch (currentStage) {
                    case ZERO:
                        response = new byte[0];
                        currentStage = STAGE.FIRST;
                        break;
                    case FIRST:
                        response = evaluateFirst(challenge);
                        break;
                    case INITIALIZE:
                        response = evaluateInitialize(challenge);
                        break;
                    case NEGOTIATE:
                        response = evaluateNegotiate(challenge);
                        break;
                    default:
                        LOGGER.error("evaluateChallenge() called on stage COMPLETE");
                        throw new SaslException("SASL conversation is already complete.");
                }
                // Normalises a null result from a helper to an empty array, so callers never
                // receive null.
                response = response==null ? new byte[0] : response;
                debug("evaluateChallenge(..) response will be %d bytes long and transition to stage %s",
                        response.length, currentStage);
                return response;
            } catch (Throwable t) {
                SaslException e = new SaslException("Error evaluating challenge on stage "+currentStage+
                                        " for target "+ targetName, t);
                LOGGER.error("Error during evaluateChallenge() on stage "+currentStage, t);
                throw e;
            }
        }

        @Override
        public void dispose() throws SaslException {
            if(securityContext != null){
                LOGGER.debug("Disposing security context");
                securityContext.dispose();
            }
        }

        @Override
        public String getMechanismName() {
           return MongoCredential.GSSAPI_MECHANISM;
        }

        @Override
        public boolean isComplete() {
            // Becomes true only after NEGOTIATE has built its response.
            return currentStage == STAGE.COMPLETE;
        }

        @Override
        public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
            // not expected to be called
            LOGGER.error("Is not expected to be called");
            throw new SaslException("Operation not supported");
        }

        @Override
        public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
            // not expected to be called
            LOGGER.error("Is not expected to be called");
            throw new SaslException("Operation not supported");
        }

        @Override
        public Object getNegotiatedProperty(String propName) {
            LOGGER.error(String.format("KerberosSaslClient.getNegotiatedProperty(\"%s\"): This method is NOT expected to be called. null returned", propName));
            return null;
        }

        @Override
        public boolean hasInitialResponse()
        {
            return true;
        }

    }

    /**
     * Owns the native CredHandle and CtxtHandle for one authentication. token holds the output of
     * the latest InitializeSecurityContext, and continueFlag stays true until SSPI reports the
     * context is complete.
     */
    private static class SecurityContext  {
        protected SspiExt.SecBufferDesc            token;
        protected Sspi.CtxtHandle                  ctxHandle;
        protected Sspi.CredHandle                  credHandle;
        protected boolean                          continueFlag = true;
        protected final String                     targetName;
        /**
         * The package name passed to AcquireCredentialsHandle, which selects Kerberos rather than
         * another SSPI package.
         */
        protected final String                     securityPackage = "Kerberos";
        protected final String                     userName;
        protected final char[]                     password;


        /**
         * The password is copied, so later changes to the caller's array do not affect this
         * context. If acquiring credentials or the first initialize call throws, the finally block
         * releases any handle already obtained and the exception propagates. shouldDispose becomes
         * false only after both steps succeed.
         */
        public SecurityContext(final String targetName, final String userName, final char[] password) {
            boolean shouldDispose = true;
            this.userName = userName;
            // a missing password means single sign-on with the logged-in user's credentials
            this.password = password == null ? new char[0] : Arrays.copyOf(password, password.length);
            try{
                this.targetName = targetName;
                this.token = null;
                this.ctxHandle = new Sspi.CtxtHandle();
                initCredentialsHandle(this.securityPackage);
                // An empty input makes tokenFromServer null, and the null context handle makes
                // SSPI start a new context.
                initialize(new byte[]{} );


                // at this point, nothing should go wrong.
                shouldDispose = false;
            } finally {
                if(shouldDispose) dispose();
            }
        }

        /**
         * With an empty password, null auth data is passed, so SSPI uses the logged-on user's
         * credentials and ignores the username. Otherwise an AuthIdentityPtr carries the username
         * and password. The IntPtrZero constant fills the logon-id and key-argument pointers. A
         * non-zero return is logged and thrown as Win32Exception, leaving credHandle for dispose.
         */
        protected void initCredentialsHandle(String securityPackage){
            Pointer  IntPtrZero = Pointer.createConstant(0);

            this.credHandle = new Sspi.CredHandle();
            Sspi.TimeStamp expiryTimestamp = new Sspi.TimeStamp();

            int rc;
            if(this.password.length==0){
                LOGGER.debug("SecurityContext.initCredentialsHandle(..) Ignoring username/password");
                rc = Secur32Ext.INSTANCE.AcquireCredentialsHandle(null, securityPackage, Sspi.SECPKG_CRED_OUTBOUND,
                        IntPtrZero, null, 0, IntPtrZero, this.credHandle, expiryTimestamp);
            }else{
                LOGGER.debug("SecurityContext.initCredentialsHandle(..) Using username/password");
                rc = Secur32Ext.INSTANCE.AcquireCredentialsHandle(null, securityPackage, Sspi.SECPKG_CRED_OUTBOUND,
                        IntPtrZero, new SspiExt.AuthIdentityPtr(this.userName, this.password), 0, IntPtrZero,
                        this.credHandle, expiryTimestamp);
            }
            debug("AcquireCredentialsHandle(..) returned %s", getErrorMessage(rc));
            if(0 != rc){
                LOGGER.error("Failed to AcquireCredentialsHandle(..): "+getErrorMessage(rc));
                throw new Win32Exception(rc);
            }
        }

        /**
         * Each pass allocates a fresh output buffer of tokenSize bytes and calls
         * InitializeSecurityContext with the same server token. On SEC_E_BUFFER_TOO_SMALL or
         * SEC_E_INSUFFICIENT_MEMORY the size grows by 12 KiB and the call repeats, giving 12288,
         * 24576, then 36864 bytes. Any return other than OK or CONTINUE_NEEDED ends the loop with
         * an exception.
         */
        public void initialize(byte [] fromServer){
            IntByReference             pfContextAttr = new IntByReference();
            int tokenSize = 12*1024; // 12kb
            SspiExt.SecBufferDesc tokenFromServer = (fromServer==null || fromServer.length==0) ? null : new SspiExt.SecBufferDesc(Sspi.SECBUFFER_TOKEN, fromServer);
            int rc;
            do{
                Sspi.TimeStamp expiryTimestamp = new Sspi.TimeStamp();
                this.token = new SspiExt.SecBufferDesc(Sspi.SECBUFFER_TOKEN, tokenSize);
                Sspi.CtxtHandle newCtx = new Sspi.CtxtHandle();
                rc = Secur32Ext.INSTANCE.InitializeSecurityContext(
                        credHandle,
                        this.ctxHandle.isNull() ? null : this.ctxHandle,
                        this.targetName,
                        Sspi.SECPKG_CRED_OUTBOUND,
                        0,
                        0,
                            tokenFromServer,
                        0,
                        newCtx,
                        this.token,
                        pfContextAttr,
                        expiryTimestamp);
                // The handle written by this call becomes the existing context for the next call,
                // including for retries in this loop.
                this.ctxHandle = newCtx;

                switch(rc){
                    case(W32Errors.SEC_E_OK): {
                        this.continueFlag = false; // no need for further initialization calls
                        break;
                    }
                    case(W32Errors.SEC_I_CONTINUE_NEEDED):{
                        // do nothing
                        break;
                    }
                    case(W32Errors.SEC_E_INSUFFICIENT_MEMORY):{
                        // fall-through
                    }
                    case(W32Errors.SEC_E_BUFFER_TOO_SMALL):{
                        tokenSize += 12*1024; // increment by original value.
                        break;
                    }
                    // For any unexpected code, this.token still holds the buffer from the failed
                    // call when the exception propagates.
                    default:{
                        LOGGER.error(getErrorMessage(rc));
                        throw new Win32Exception(rc);
                    }
                }
            }while(rc == W32Errors.SEC_E_BUFFER_TOO_SMALL || rc == W32Errors.SEC_E_INSUFFICIENT_MEMORY);
        }

        public boolean getContinueFlag() { return continueFlag; }

        /**
         * Returns the bytes of the single output buffer, up to the size held in its sizeOfBuffer
         * field.
         */
        public byte[] getToken() { return this.token.getBytes(); }

        /**
         * Splits the input into the first messageLength bytes and a trailer made of the rest. For
         * example, messageLength 0 with a 40-byte input gives an empty message and a 40-byte
         * trailer. A messageLength larger than the input makes System.arraycopy throw. The DATA
         * buffer is given the full input and the STREAM buffer the trailer. DecryptMessage runs
         * with sequence number 0, and the result is the concatenation that SecBufferDesc.getBytes
         * produces.
         */
        public byte[] unwrap(int messageLength, byte[] encryptedBytes) {
            debug("unwrap()ing %d bytes of data", encryptedBytes.length);
            // Match memory layout required by DecryptMessage
            byte[] encryptedMessage = new byte[messageLength];
            System.arraycopy(encryptedBytes, 0, encryptedMessage, 0, messageLength);
            int securityTrailerLength = encryptedBytes.length - messageLength;
            byte[] securityTrailer = new byte[securityTrailerLength];
            System.arraycopy(encryptedBytes, messageLength, securityTrailer, 0, securityTrailerLength);
            SspiExt.SecBufferDesc bufferDesc = new SspiExt.SecBufferDesc(
                    new SspiExt.SecBuffer.ByReference(SspiExt.SECBUFFER_DATA, encryptedBytes),
                    new SspiExt.SecBuffer.ByReference(SspiExt.SECBUFFER_STREAM, securityTrailer)
            );
            NativeLongByReference quality = new NativeLongByReference(); // receives the quality of protection
            // Any return other than SEC_E_OK below is logged and thrown as Win32Exception.
            final int rc = Secur32Ext.INSTANCE.DecryptMessage(this.ctxHandle, bufferDesc, new NativeLong(0), quality);
            debug("DecryptMessage(..) returned %s", getErrorMessage(rc));
            if(rc != W32Errors.SEC_E_OK){
                LOGGER.error(getErrorMessage(rc));
                throw new Win32Exception(rc);
            }
            return bufferDesc.getBytes();
        }

        /**
         * Queries the context's sizes so the TOKEN buffer matches SecurityTrailer and the PADDING
         * buffer matches BlockSize, with the data in between. EncryptMessage uses the
         * WrapNoEncrypt quality flag. The sequence-number argument is SECURITY_NETWORK_DREP, whose
         * value is 0. The returned bytes are the token, data and padding buffers concatenated in
         * that order.
         */
        public byte[] wrap(byte[] inBytes) {
            debug("wrap()ing %d bytes of data", inBytes.length);
            SspiExt.SecurityPackageContextSizes sizes = new SspiExt.SecurityPackageContextSizes();
            int rc = Secur32Ext.INSTANCE.QueryContextAttributes(this.ctxHandle, SspiExt.QUERY_CONTEXT_ATTRIBUTES_SIZES, sizes);
            debug("QueryContextAttributes(..) returned %s", getErrorMessage(rc));
            if(W32Errors.SEC_E_OK != rc){
                LOGGER.error(getErrorMessage(rc));
                throw new Win32Exception(rc);
            }
            SspiExt.SecBufferDesc secBufferDesc = new SspiExt.SecBufferDesc(
                    new SspiExt.SecBuffer.ByReference(SspiExt.SECBUFFER_TOKEN,     new byte[sizes.SecurityTrailer]),
                    new SspiExt.SecBuffer.ByReference(SspiExt.SECBUFFER_DATA,      inBytes),
                    new SspiExt.SecBuffer.ByReference(SspiExt.SECBUFFER_PADDING,   new byte[sizes.BlockSize])
            );
            rc = Secur32Ext.INSTANCE.EncryptMessage(this.ctxHandle, SspiExt.ENCRYPT_QUALITY_WrapNoEncrypt, secBufferDesc, SspiExt.SECURITY_NETWORK_DREP);
            debug("EncryptMessage(..) returned %s", getErrorMessage(rc));
            if(W32Errors.SEC_E_OK != rc){
                LOGGER.error(getErrorMessage(rc));
                throw new Win32Exception(rc);
            }
            return secBufferDesc.getBytes();
        }

        /**
         * Releases the context handle, then the credential handle, each in its own try block. A
         * failure in one is only logged, so the other is still attempted and no exception leaves
         * this method.
         */
        public void dispose(){
            try{
                if(this.ctxHandle!=null && !this.ctxHandle.isNull()){
                    LOGGER.debug("Disposing context handle: Secur32.DeleteSecurityContext");
                    int rc = Secur32Ext.INSTANCE.DeleteSecurityContext(this.ctxHandle);
                    if( W32Errors.SEC_E_OK != rc){
                        throw new Win32Exception(rc);
                    }
                }
            } catch (Throwable t){
                LOGGER.error("SecurityContext.dispose().DeleteSecurityContext(..) "+t.getMessage());
            }
            try{
                if(this.credHandle!=null && !this.credHandle.isNull()){
                    LOGGER.debug("Disposing credential handle: Secur32.FreeCredentialsHandle");
                    int rc = Secur32Ext.INSTANCE.FreeCredentialsHandle(this.credHandle);
                    if(W32Errors.SEC_E_OK != rc){
                        throw new Win32Exception(rc);
                    }
                }
            }catch (Throwable t){
                LOGGER.error("SecurityContext.dispose().FreeCredentialsHandle(..) "+t.getMessage());
            }
        }

        @Override
        protected void finalize() throws Throwable{
            super.finalize();
            try {
                dispose();
            }catch(Throwable t){
                t.printStackTrace();
            }
        }

    }

    /**
     * Builds a message from the code in hex, a name for the few codes listed, and the system text
     * from Kernel32Util.formatMessage for the code converted with HRESULT_FROM_WIN32. For example,
     * 0 gives "0x0 SEC_E_OK (not an error) " followed by the system text.
     */
    private static String getErrorMessage(final int rc){
        String message = "0x" + Integer.toHexString(rc);
        switch(rc){
            case W32Errors.SEC_E_OK:
                message += " SEC_E_OK (not an error) ";
                break;
            case W32Errors.SEC_E_INVALID_HANDLE:
                message += " SEC_E_INVALID_HANDLE ";
                break;
            case W32Errors.SEC_E_MESSAGE_ALTERED:
                message += " SEC_E_MESSAGE_ALTERED ";
                break;
            case W32Errors.SEC_E_CRYPTO_SYSTEM_INVALID:
                message += " SEC_E_CRYPTO_SYSTEM_INVALID ";
                break;
            case W32Errors.SEC_E_QOP_NOT_SUPPORTED:
                message += " SEC_E_QOP_NOT_SUPPORTED ";
                break;
            case W32Errors.SEC_E_UNSUPPORTED_FUNCTION:
                message += " SEC_E_UNSUPPORTED_FUNCTION ";
                break;
            default:
                message += " (other) ";
        }

        WinNT.HRESULT hr = W32Errors.HRESULT_FROM_WIN32(rc);
        message += Kernel32Util.formatMessage(hr);
        return message;
    }

    /**
     * Adds to Sspi the constants and structures that the native calls in Secur32Ext need.
     */
    public static interface SspiExt extends Sspi {
        int ENCRYPT_QUALITY_WrapNoEncrypt = 0x80000001;
        int SECURITY_NETWORK_DREP = 0x00000000;
        int SECBUFFER_PADDING         = 9;
        int SECBUFFER_STREAM          = 10;
        int SEC_WINNT_AUTH_IDENTITY_UNICODE = 2;
        int QUERY_CONTEXT_ATTRIBUTES_SIZES = 0;

        /**
         * A JNA structure passed by reference as authentication data. WString fields are wide
         * strings, which is why Flags selects the Unicode form. Lengths count characters of the
         * username and password, without a terminator. Domain stays null with length 0.
         */
        public static class AuthIdentityPtr extends Structure implements Structure.ByReference {
            public WString  Username;
            public int      UsernameLength;
            public WString  Domain;
            public int      DomainLength;
            public WString  Password;
            public int      PasswordLength;
            public int      Flags = SEC_WINNT_AUTH_IDENTITY_UNICODE;

            public AuthIdentityPtr(String username, char[] password){
                this.Username = new WString(username);
                this.UsernameLength = username.length();
                this.Password = new WString(new String(password));
                this.PasswordLength = password.length;
                this.Domain = null;
                this.DomainLength = 0;
            }

            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList("Username",  "UsernameLength", "Domain", "DomainLength", "Password", "PasswordLength", "Flags");
            }
        }

        /**
         * A native buffer record holding a size, a type and a data pointer, in the order given by
         * getFieldOrder.
         */
        public static class SecBuffer extends Structure {
            public static class ByReference extends SecBuffer implements Structure.ByReference{
                public ByReference(){ super(); }
                public ByReference(int bufferType, int bufferSize){ super(bufferType, bufferSize); }
                public ByReference(int bufferType, byte[] bytes){ super(bufferType, bytes); }
            }
            public int      sizeOfBuffer;
            public int      BufferType = 0;
            public Pointer  bufferPtr;

            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList("sizeOfBuffer", "BufferType", "bufferPtr");
            }

            public SecBuffer(){ super(); }

            /**
             * Allocates native memory of bufferSize bytes for SSPI to write into, without
             * initialising it.
             */
            public SecBuffer(int type, int bufferSize){
                super();
                this.sizeOfBuffer = bufferSize;
                this.bufferPtr = new Memory(bufferSize);
                this.BufferType = type;
            }

            /**
             * Null or empty bytes produce size 0 and a null pointer, which getBytes reports as
             * null. Otherwise the bytes are copied into newly allocated native memory.
             */
            public SecBuffer(int type, byte[] bytes){
                super();
                this.BufferType = type;
                if(bytes==null || bytes.length==0){
                    this.sizeOfBuffer = 0;
                    this.bufferPtr = null;
                }else{
                    this.sizeOfBuffer = bytes.length;
                    this.bufferPtr = new Memory(bytes.length);
                    this.bufferPtr.write(0, bytes, 0, bytes.length);
                }
            }

            /**
             * Reads sizeOfBuffer bytes from the pointer, or returns null when there is no memory.
             */
            public byte[] getBytes(){
                return this.bufferPtr==null ? null : this.bufferPtr.getByteArray(0, this.sizeOfBuffer);
            }
        };

        /**
         * A native descriptor holding a version, a buffer count and a pointer to the first of
         * numOfBuffers contiguous SecBuffer records.
         */
        public static class SecBufferDesc extends Structure {
            public int      ulVersion = 0;
            public int      numOfBuffers = 1;
            public SecBuffer.ByReference bufferPtr = new SecBuffer.ByReference();

            /**
             * toArray lays out numOfBuffers contiguous records starting at bufferPtr's memory, and
             * each source's type, size and pointer are copied into one record. The records point
             * at the same native memory as the sources, so data written there by a native call is
             * visible through either.
             */
            public SecBufferDesc(SecBuffer.ByReference... buffers){
                super();
                this.numOfBuffers = buffers.length;
                SecBuffer[] intermediate = (SecBuffer[])this.bufferPtr.toArray(this.numOfBuffers);
                for(int i = 0; i < this.numOfBuffers; i++){
                    SecBuffer source = buffers[i];
                    SecBuffer dest   = intermediate[i];
                    dest.BufferType  = source.BufferType;
                    dest.sizeOfBuffer= source.sizeOfBuffer;
                    dest.bufferPtr   = source.bufferPtr;
                }
                this.write(); // mark changes to the native pointers
            }

            /**
             * A one-buffer descriptor filled with a copy of bytes; null or empty input gives a
             * buffer with a null pointer.
             */
            public SecBufferDesc(int bufferType, byte[] bytes){
                super();
                this.bufferPtr = new SecBuffer.ByReference(bufferType, bytes);
            }

            /**
             * A one-buffer descriptor with empty native space of the given size, used for output
             * tokens.
             */
            public SecBufferDesc(int bufferType, int bufferSize){
                super();
                this.bufferPtr = new SecBuffer.ByReference(bufferType, bufferSize);
            }

            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList("ulVersion", "numOfBuffers", "bufferPtr");
            }

            /**
             * With one buffer it returns that buffer's bytes, which may be null. With several, it
             * returns their concatenation, skipping buffers whose pointer is null; for example,
             * buffers of 3, 0 (null) and 5 bytes give 8 bytes. With no buffers it returns an empty
             * array.
             */
            public byte[] getBytes(){
                if(this.numOfBuffers == 1) return this.bufferPtr.getBytes();
                if(this.numOfBuffers > 1){
                    SecBuffer[] array = (SecBuffer[])this.bufferPtr.toArray(this.numOfBuffers);
                    int bytesToAllocate = 0;
                    for(int i=0; i <this.numOfBuffers; i++){
                        bytesToAllocate += array[i].sizeOfBuffer;
                    }
                    byte[] bytes = new byte[bytesToAllocate];
                    int bufferIndex = 0;
                    for(int i=0; i<this.numOfBuffers; i++){
                        SecBuffer currentBuffer = array[i];
                        byte[] bytesToCopy = currentBuffer.getBytes();
                        if(bytesToCopy != null){
                            System.arraycopy(bytesToCopy, 0, bytes, bufferIndex, bytesToCopy.length);
                            bufferIndex += bytesToCopy.length;
                        }
                    }
                    return bytes;
                }
                return new byte[0];
            }
        }

        /**
         * Filled by QueryContextAttributes with attribute 0, which wrap uses to size the trailer
         * and padding buffers.
         */
        public static class SecurityPackageContextSizes extends Structure {
            public int     MaxToken;
            public int     MaxSignature;
            public int     BlockSize; 		    //!< Block size
            public int     SecurityTrailer;

            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList("MaxToken", "MaxSignature", "BlockSize", "SecurityTrailer");
            }
        }
    }

    public static interface Secur32Ext extends StdCallLibrary {
        /**
         * The secur32 library loads when the interface is first initialised. The Unicode options
         * make String arguments pass as wide strings.
         */
        public static final Secur32Ext INSTANCE = Native.loadLibrary("secur32", Secur32Ext.class, W32APIOptions.UNICODE_OPTIONS);

        /**
         * Each function returns an SSPI status code, where 0 (SEC_E_OK) means success and callers
         * compare against W32Errors constants.
         */
        int EncryptMessage(Sspi.CtxtHandle phContext, int fQOP, SspiExt.SecBufferDesc pMessage, int MessageSeqNo);
        int DecryptMessage(Sspi.CtxtHandle phContext, SspiExt.SecBufferDesc pMessage, NativeLong MessageSeqNo, NativeLongByReference pfQOP);

        int AcquireCredentialsHandle(String pszPrincipal, String pszPackage, int fCredentialUse, Pointer pvLogonID, SspiExt.AuthIdentityPtr pAuthData, int pGetKeyFn, Pointer pvGetKeyArgument, Sspi.CredHandle phCredential, Sspi.TimeStamp ptsExpiry);

        int FreeCredentialsHandle(Sspi.CredHandle phCredential);

        /**
         * The argument order must match the native function. Here fContextReq receives
         * SECPKG_CRED_OUTBOUND, and pInput may be null on the first call.
         */
        int InitializeSecurityContext(Sspi.CredHandle phCredential, Sspi.CtxtHandle phContext, String pszTargetName,
                                      int fContextReq, int Reserved1, int TargetDataRep,
                                      SspiExt.SecBufferDesc pInput, int Reserved2, Sspi.CtxtHandle phNewContext,
                                      SspiExt.SecBufferDesc pOutput, IntByReference pfContextAttr, Sspi.TimeStamp ptsExpiry);

        int DeleteSecurityContext(Sspi.CtxtHandle context);

        int QueryContextAttributes(Sspi.CtxtHandle phContext, int ulAttribute, SspiExt.SecurityPackageContextSizes pBuffer);
    }
}
