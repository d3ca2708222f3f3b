/*
 * Maps the integer result codes of the looper link to readable names. Each known code keeps its
 * number in brackets, so a log line shows both the name and the value. Only 0 through -15 have
 * names.
 */
package com.milerel.logbook;

/**
 * Human readable texts of looper returned codes
 */
public final class ErrorMessages
{
    /**
     * Codes without a name fall to the default branch and come back as bare decimal text. For
     * example, 5 gives "5" and -16 gives "-16", so the result is never null.
     */
    public static String describeCode(int code)
    {
        switch (code)
        {
            case 0:
                return "ErrNone (" + code + ")";
            case -1:
                return "ErrTimeout (" + code + ")";
            case -2:
                return "ErrCouldNotConnect (" + code + ")";
            case -3:
                return "ErrNoData (" + code + ")";
            case -4:
                return "ErrBadResponse (" + code + ")";
            case -5:
                return "ErrNotSupported (" + code + ")";
            case -6:
                return "ErrNoDataToSend (" + code + ")";
            case -7:
                return "ErrTripIdNotUnique (" + code + ")";
            case -8:
                return "ErrDriverIdMismatch (" + code + ")";
            case -9:
                return "ErrCarNotExistAnymore (" + code + ")";
            case -10:
                return "ErrNegativeAcknowledge (" + code + ")";
            case -11:
                return "ErrDisconnected (" + code + ")";
            case -12:
                return "ErrCompletion (" + code + ")";
            case -13:
                return "ErrConnectionTimedOut (" + code + ")";
            case -14:
                return "ErrNullData (" + code + ")";
            case -15:
                return "ErrAccessChallenge (" + code + ")";
            default:
                return String.valueOf(code);
        }
    }
}
