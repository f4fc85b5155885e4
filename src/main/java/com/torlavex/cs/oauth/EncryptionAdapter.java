/*
 * JAXB adapter: the XML holds the encrypted secret, the bound property the clear text; each call
 * creates a new PasswordManager.
 */
package com.torlavex.cs.oauth;

import com.torlavex.cs.util.PasswordManager;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Keeps a friend's consumer secret encrypted in oauth_friends.xml.
 */
public class EncryptionAdapter extends XmlAdapter<String, String> {

    @Override
    public String unmarshal(String encrypted) {
        return new PasswordManager().decrypt(encrypted);
    }

    @Override
    public String marshal(String clear) {
        return new PasswordManager().encrypt(clear);
    }
}
