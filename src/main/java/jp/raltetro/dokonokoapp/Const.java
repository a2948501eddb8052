/*
 * Loads native library const and forwards each index lookup to native get.
 */
package jp.raltetro.dokonokoapp;

public class Const {
    static {
        System.loadLibrary("const");
    }

    public String getChar(int i) {
        return get(i);
    }

    public native String get(int i);
}
