/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time constant.
 */
package jp.ne.calmebex.twipple;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="jp.ne.calmebex.twipple.permission.C2D_MESSAGE";
    }
}
