package com.af.v4.system.common.core.enums;

/**
 * Stand-in for the larger system's core module: the environment a program runs in.
 */
public enum EnvType {
    DEV,
    PROD
}
