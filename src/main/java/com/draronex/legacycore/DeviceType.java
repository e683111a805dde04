package com.draronex.legacycore;

/**
 * Key programmers (immobiliser boxes) on USB: KC100 (WCH CH34x) and KC501 (STM32 CDC).
 */
public enum DeviceType {
    Unknown,
    KC100,
    KC501
}
