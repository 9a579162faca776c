/*
 * Holds the app's custom permission names as string constants, so code can refer to them without
 * retyping them.
 */
package com.mirabex.mobile;

public final class Manifest {
    public static final class permission {
        /**
         * Permission for cloud to device messaging.
         */
        public static final String C2D_MESSAGE = "com.mirabex.mobile.permission.C2D_MESSAGE";

        public static final String TALK_POP = "com.mirabex.mobile.permission.TALK_POP";
    }
}
