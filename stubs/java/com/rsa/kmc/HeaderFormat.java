// Stand-in for com.rsa.kmc.HeaderFormat of the RSA Key Manager client (not available from any registry).
package com.rsa.kmc;

/**
 * The layout of the header put in front of a ciphertext; see {@link KMContext}. DEFAULT is the 2.1 layout.
 */
public enum HeaderFormat {
    VERSION_1_5, VERSION_2_1, DEFAULT
}
