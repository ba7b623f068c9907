/*
 * Part of the stand-in for the native recognition-and-conversion library (see Rac).
 */
package racstub;

/**
 * A configuration (RACConfig), read when it is used.
 */
final class Config {
    String lang;
    int filter;
    boolean conversionEnabled = true;
    boolean learningEnabled = true;
    int recognitionMode;
    int schoolYear;

    /** A request's token (RACExecContext). */
    static final class Exec {
        volatile boolean canceled;
    }
}
