/*
 * Stand-in for the loader of the platform's client-crypto module, which can't be had here: it
 * hands back the stand-in ClientCrypto whatever class name it is given.
 */
package com.lorvadex.android.ssm.service;

/**
 * Loads the client-crypto class.
 */
public class ClientCryptoLoader {

    /** Returns the stand-in class; the name is not looked at. */
    public static Class<?> load(String name) {
        return ClientCrypto.class;
    }

    /** Returns the stand-in class; the name is not looked at. */
    public static Class<?> loadClass(String name) {
        return ClientCrypto.class;
    }
}
