package com.drariria.rdpserver.protocol;

/**
 * Stand-in for the RDP security layer of the RDP client (served by no registry); the stand-in
 * client does no RDP encryption, so this only names the type.
 */
public class Secure {
}
