/**
 * Exposes defaultValue, which its static initializer method sets to 1.
 */
interface Constants {
    int defaultValue = initDefaultValue();

    static int initDefaultValue() {
        return 1;
    }
}
