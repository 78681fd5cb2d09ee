/*
 * Two logging modes matching LogLevelConfig's always() and onError() choices.
 */
package com.melsatro.bo.webconnect.core.platform.log;

public enum LogOption {
    ALWAYS,
    ON_ERROR
    ;
}
