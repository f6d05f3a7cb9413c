package com.mongodb.connection;

import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import javax.security.sasl.SaslClient;

/**
 * Usage: KerberosExample USER SERVER_HOST. Runs the Kerberos SASL conversation with empty
 * challenges, as no server answers here, and prints each step's response length or the error that
 * ends it.
 */
public class KerberosExample {

    public static void main(String[] args) {
        System.out.println("shouldUse: " + WindowsKerberosSingleSignOn.shouldUse);
        try {
            MongoCredential credential = MongoCredential.createGSSAPICredential(args[0]);
            SaslClient client = new WindowsKerberosSingleSignOn.KerberosSaslAuthenticator(credential)
                    .createSaslClient(new ServerAddress(args[1]));
            while (!client.isComplete()) {
                System.out.println("response: " + client.evaluateChallenge(new byte[0]).length + " bytes");
            }
        } catch (Exception e) {
            System.out.println("error: " + e.getMessage());
        }
    }
}
