/**
 * Sets codeSize to 226 and ready to true through static initializer methods.
 */
interface Sizes {
    int codeSize = initCodeSize();
    boolean ready = initReady();

    static int initCodeSize() {
        return 226;
    }

    static boolean initReady() {
        int[] buffer = {17, 14, 13, 16, 17, 18, 13};

        return true;
    }
}
