package com.dravero.tcplugins.drive;

public final class Manifest$permission
{
        /**
         * Compile-time constant, so code using it inlines this exact string; changing it needs
         * recompiling every referencing class.
         */
        public static final String restrictedPermission = "com.example.tcplugins.restricted";
}
