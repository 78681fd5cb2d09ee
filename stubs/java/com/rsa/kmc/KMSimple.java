// Stand-in for com.rsa.kmc.KMSimple of the RSA Key Manager client (not available from any registry).
package com.rsa.kmc;

public interface KMSimple {

    byte[] encrypt(String keyName, byte[] plain, HeaderFormat headerFormat) throws KMException;

    byte[] decrypt(byte[] cipherText) throws KMException;
}
