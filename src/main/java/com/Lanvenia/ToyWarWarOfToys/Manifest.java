/*
 * Holds the custom JPUSH_MESSAGE permission name declared for this package.
 */
package com.Lanvenia.ToyWarWarOfToys;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.Lanvenia.ToyWarWarOfToys.permission.JPUSH_MESSAGE";
    }
}
