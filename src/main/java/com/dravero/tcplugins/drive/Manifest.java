package com.dravero.tcplugins.drive;

/**
 * Holds no members of its own; permission names live in the nested permission class so callers
 * reference them as constants.
 */
public final class Manifest {

}
