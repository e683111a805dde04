package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import java.io.Serializable;

/**
 * The manifest of a package schema that has one. SchemaV1 packages have none: their parser
 * returns null.
 */
public class ApplicationManifest implements Serializable {
}
