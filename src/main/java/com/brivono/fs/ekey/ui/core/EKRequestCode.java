package com.brivono.fs.ekey.ui.core;

/**
 * Request codes for the flows below. All values are distinct, and new codes should stay distinct
 * from these so they can be told apart.
 */
public class EKRequestCode {

    /**
     * Ask for feedback
     */
    public static final int EOS_ASK_FOR_FEEDBACK = 1010;
    public static final int EOS_REMINDER = 1011;
    /**
     * Open the showings list
     */
    public static final int PUSH_OPEN_SHOWINGS = 1001;
    /**
     * Open the messages list
     */
    public static final int PUSH_OPEN_MESSAGES = 1002;
    /**
     * Open the buyer feedback dialog(s)
     */
    public static final int PUSH_OPEN_BUYER_FEEDBACK = 1003;
    /**
     * Open the buyers list
     */
    public static final int PUSH_OPEN_BUYERS = 1004;

}
