package com.draronex.dcloud.models;

/**
 * Base of the requests sent to the pad cloud's upgrade services.
 */
public class PadCloudUpgradeWebServiceParameter extends PadCloudWebServiceParameter {
}
