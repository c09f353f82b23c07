/*
 * Stand-in for the ARCore SDK (a device), which no registry here serves: only the members that
 * ScanActivity calls. See Session for the simulated camera over one flat floor.
 */
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
}
