/* Stand-in for the maker's remote-connection library (not served): only the members that 001 uses. */
package com.torrotro.overthere;

public enum OperatingSystemFamily {
    WINDOWS, UNIX
}
