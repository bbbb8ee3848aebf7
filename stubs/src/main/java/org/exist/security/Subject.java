// Stand-in for the eXist-db 2.0 API (not served): the user on whose behalf a query runs. The
// stand-in database checks no rights.
package org.exist.security;

public class Subject {
}
