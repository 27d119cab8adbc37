/* Stand-in for the platform library: the platform's sign-in service. The generator only reads the database, so the system
 * sign-in it asks for is a plain stand-in that lets the code run. */
package com.core.cbx.security;

public final class AuthenticationUtil {

    private AuthenticationUtil() {
    }

    public static void systemTempLogin() {
    }
}
