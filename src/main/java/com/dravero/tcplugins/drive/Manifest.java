/*
 * Exposes one permission name as a public compile-time string constant, nested under permission.
 */
package com.dravero.tcplugins.drive;

public final class Manifest {

    public static final class permission
    {
        public static final String restrictedPermission = "com.example.tcplugins.restricted";
    }
}
