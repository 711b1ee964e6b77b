/** Stand-in for the account SDK (sign-in service, not served by any registry): kind of a bound social account. */
package com.zenratra.auth.m;

public enum SType {
    OTHERS
}
