/*
 * Holds the local broadcast action and extra name that TUDBUtilityFunctionsTest registers for, so
 * sender and receiver share one pair of strings.
 */
package com.pritavex.utilities;

/**
 * Names of the local broadcasts that the library sends to its caller.
 */
public class TUSDKCallbacks {

    private static final String MAXIMUM_DB_FILE_SIZE_LIMIT_EXCEEDED_ACTION = "com.pritavex.utilities.MAXIMUM_DB_FILE_SIZE_LIMIT_EXCEEDED";
    /**
     * A receiver reads this extra as a boolean, defaulting to false when it is missing.
     */
    private static final String MAXIMUM_DB_FILE_SIZE_LIMIT_EXCEEDED_EXTRA = "com.pritavex.utilities.IS_HARD_FILE_SIZE_LIMIT";

    /**
     * Action of the broadcast sent when the database file reaches its soft or hard size limit.
     */
    public static String getMaximumDBFileSizeLimitExceeded_Action() {
        return MAXIMUM_DB_FILE_SIZE_LIMIT_EXCEEDED_ACTION;
    }

    /**
     * Name of the broadcast's boolean extra: true for the hard limit, false for the soft one.
     */
    public static String getMaximumDBFileSizeLimitExceeded_Extra() {
        return MAXIMUM_DB_FILE_SIZE_LIMIT_EXCEEDED_EXTRA;
    }
}
