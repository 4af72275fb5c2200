/*
 * Holds this package's custom C2D_MESSAGE permission name as a string constant.
 */
package com.norvano.download.pro;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.norvano.download.pro.permission.C2D_MESSAGE";
    }

}
