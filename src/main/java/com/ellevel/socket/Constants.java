/*
 * Shared limit: the client decoder accepts objects up to 5,242,880 bytes.
 */
package com.ellevel.socket;

public interface Constants {
    int MAX_SIZE_DECODER = 5*1024*1024;
}
