/*
 * Holds the app's custom permission name as a string constant.
 */
package jp.raltetro.dokonokoapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.raltetro.dokonokoapp.permission.C2D_MESSAGE";
    }
}
