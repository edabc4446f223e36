package com.drariria.rdpserver.protocol;

/**
 * Stand-in for the MCS layer of the RDP client (served by no registry); the stand-in client has no
 * MCS domain, so this only names the type.
 */
public class MCS {
}
