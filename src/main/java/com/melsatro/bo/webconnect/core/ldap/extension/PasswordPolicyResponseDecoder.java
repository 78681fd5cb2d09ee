/*
 * Parses a password policy response control's BER value and stores what it finds in that control's
 * package-private fields. The control's constructor creates the decoder and calls decode(), so the
 * fields are filled before the constructor returns. A custom tag decoder builds the context-tagged
 * elements the generic BER reader cannot type by itself. decode() then walks the top-level
 * sequence and copies out the warning number and the mapped error.
 */
package com.melsatro.bo.webconnect.core.ldap.extension;

import com.melsatro.bo.webconnect.core.ldap.LDAPException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import netscape.ldap.ber.stream.BERChoice;
import netscape.ldap.ber.stream.BERElement;
import netscape.ldap.ber.stream.BEREnumerated;
import netscape.ldap.ber.stream.BERInteger;
import netscape.ldap.ber.stream.BERIntegral;
import netscape.ldap.ber.stream.BERSequence;
import netscape.ldap.ber.stream.BERTag;
import netscape.ldap.ber.stream.BERTagDecoder;

/**
 * Helper that decodes a ppolicy response control.
 */
class PasswordPolicyResponseDecoder {

    /**
     * The control whose encodedValue is read and whose warning and error fields are written.
     */
    private final PasswordPolicyResponseControl control;

    /**
     * Creates a decoder that reads the encoded value from the control.
     *
     * @param control The control
     */
    PasswordPolicyResponseDecoder(PasswordPolicyResponseControl control) {
        this.control = control;
    }

    /**
     * Decodes the value.
     *
     * @throws IOException on an I/O problem.
     */
    void decode() throws IOException {
        //  PasswordPolicyResponseValue ::= SEQUENCE {
        //                  warning  [0] CHOICE {
        //                     timeBeforeExpiration   [0] INTEGER (0 .. maxInt),
        //                     graceAuthNsRemaining   [1] INTEGER (0 .. maxInt) } OPTIONAL,
        //                  error    [1] ENUMERATED {
        //                     passwordExpired             (0),
        //                     accountLocked               (1),
        //                     changeAfterReset            (2),
        //                     passwordModNotAllowed       (3),
        //                     mustSupplyOldPassword       (4),
        //                     insufficientPasswordQuality (5),
        //                     passwordTooShort            (6),
        //                     passwordTooYoung            (7),
        //                     passwordInHistory           (8) } OPTIONAL }
        //
        BERSequence sequence = (BERSequence) BERElement.getElement(new SpecificTagDecoder(),
                new ByteArrayInputStream(control.encodedValue), new int[]{0});
        // Both members are optional, so the sequence may hold zero, one or two elements. An empty
        // sequence leaves all three fields null. Any tag other than 0 or 1 is skipped.
        for (int i = 0; i < sequence.size(); i++) {
            BERTag elt = (BERTag) sequence.elementAt(i);
            // Masking with 0x1F keeps only the low five bits, the tag number, so a constructed [0]
            // byte of 0xA0 gives 0 and a primitive [1] byte of 0x81 gives 1.
            int tag = elt.getTag() & 0x1F;
            if (tag == 0) {
                BERChoice warning = (BERChoice) elt.getValue();
                BERTag content = (BERTag) warning.getValue();
                int value = ((BERInteger) content.getValue()).getValue();
                // Inner tag 0 is timeBeforeExpiration. Any other inner tag is taken as
                // graceAuthNsRemaining.
                if ((content.getTag() & 0x1F) == 0) {
                    control.timeBeforeExpiration = value;
                } else {
                    control.remainingGracefulLoginTimes = value;
                }
            } else if (tag == 1) {
                // Cast to the shared integral type because the tag decoder returns a BERInteger
                // rather than a BEREnumerated for tag 1 when a warning came first.
                BERIntegral error = (BERIntegral) elt.getValue();
                control.error = parsePasswordPolicyError(error.getValue());
            }
        }
    }

    /**
     * Maps the ENUMERATED values 0 to 8 onto the enum constants in declaration order. Any other
     * value throws LDAPException, which is unchecked, so it escapes the control's constructor
     * unwrapped instead of going through the IOException catch.
     */
    private PasswordPolicyError parsePasswordPolicyError(int value) {
        switch (value) {
            case 0:
                return PasswordPolicyError.PASSWORD_EXPIRED;
            case 1:
                return PasswordPolicyError.ACCOUNT_LOCKED;
            case 2:
                return PasswordPolicyError.MUST_CHANGE_PASSWORD_AFTER_RESET;
            case 3:
                return PasswordPolicyError.PASSWORD_CHANGE_NOT_ALLOWED;
            case 4:
                return PasswordPolicyError.MUST_SUPPLY_OLD_PASSWORD;
            case 5:
                return PasswordPolicyError.INSUFFICIENT_PASSWORD_QUALITY;
            case 6:
                return PasswordPolicyError.PASSWORD_TOO_SHORT;
            case 7:
                return PasswordPolicyError.PASSWORD_TOO_YOUNG;
            case 8:
                return PasswordPolicyError.PASSWORD_IN_HISTORY;
            default:
                throw new LDAPException("unexpected password policy error value, value=" + value);
        }
    }

    /**
     * A new instance is created for each decode() call because it keeps parse state in inChoice.
     */
    static class SpecificTagDecoder extends BERTagDecoder {

        /**
         * Tri-state parse state: null until the first context tag is seen, true once the warning
         * CHOICE was entered, and false once the top-level error came first.
         */
        private Boolean inChoice;

        public BERElement getElement(BERTagDecoder decoder, int tag, InputStream stream, int[] bytes_read,
                                     boolean[] implicit) throws IOException {
            tag &= 0x1F;
            // Cleared, so the BERTag built around the element returned here is not marked implicit.
            implicit[0] = false;
            // For the first tag 0 the explicit [0] wrapper's length octets are consumed and the
            // inner CHOICE is read through the same decoder. Any later tag 0 is the inner
            // timeBeforeExpiration INTEGER.
            if (tag == 0) {
                if (inChoice == null) {
                    inChoice = true;
                    BERElement.readLengthOctets(stream, bytes_read);
                    int[] component_length = new int[1];
                    BERElement choice = new BERChoice(decoder, stream, component_length);
                    // Adds the CHOICE's own byte count to the caller's running total so the
                    // enclosing sequence length still adds up.
                    bytes_read[0] += component_length[0];
                    return choice;
                } else {
                    return new BERInteger(stream, bytes_read);
                }
            } else if (tag == 1) {
                // A tag 1 seen first is the top-level error. After a warning it is read as an
                // INTEGER. Tag 1 when inChoice is false falls through to the exception.
                if (inChoice == null) {
                    inChoice = false;
                    return new BEREnumerated(stream, bytes_read);
                } else if (inChoice) {
                    return new BERInteger(stream, bytes_read);
                }
            }
            throw new LDAPException("unexpected tag, tag=" + tag);
        }
    }
}
