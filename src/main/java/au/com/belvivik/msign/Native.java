package au.com.belvivik.msign;

class Native {
    static {
        System.loadLibrary("native-lib");
    }
    static native boolean isGodExist(String[] paths, String filename, String[] blps);
}
