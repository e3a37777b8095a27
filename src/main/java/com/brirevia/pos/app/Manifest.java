/*
 * Exposes one permission name as a compile-time string constant, nested under permission.
 */
package com.brirevia.pos.app;

public final class Manifest {
    public static final class permission {
        public static final String app = "getui.permission.GetuiService.com.brirevia.pos.app";
    }
}
