package com.draronex.bugm;

/**
 * Stands for the crash-report SDK's application hook. The SDK is not wired in this build, so
 * DiagnosticApplication only carries the type and never creates one.
 */
public class BuglyApplication {
}
