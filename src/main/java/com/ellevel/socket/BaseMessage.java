/*
 * Serializable message base whose subclasses report a byte type code.
 */
package com.ellevel.socket;

import java.io.Serializable;

import lombok.Data;

@Data
public abstract class BaseMessage implements Serializable {
    public abstract byte getType();
}
