package com.app.bestride.customclasses;

import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;

public class CreditCardUtils {
    // CARD TYPES ----------------------------------------------------------------------------------
    public final static int NONE = 0; // UNKNOWN CARD TYPE
    public final static int VISA = 1; // ONLY 13 OR 16 DIGIT CARDS ARE CONSIDERED VALID
    public final static int MASTERCARD = 2; // ONLY 16 DIGIT CARDS ARE CONSIDERED VALID
    public final static int DISCOVER = 3;  // ONLY 16 DIGIT CARDS ARE CONSIDERED VALID
    public final static int AMEX = 4; // ONLY 15 DIGIT CARDS ARE CONSIDERED VALID


    public static final String MASTERCARD_PREFIX = "51,52,53,54,55,"; // CARD ONLY MASTERCARD
    public static final String VISA_PREFIX = "4"; // CARD ONLY VISA
    public static final String AMEX_PREFIX = "34,37,"; // CARD ONLY AMEX
    public static final String DISCOVER_PREFIX = "6011"; // CARD ONLY DISCOVER


    /**
     * Return card type according to card number
     *
     * @param number the card number
     * @return card type if this is a known card, NONE (0) otherwise
     */
    public static int getCardType(String number) {

        // Checks run in this order, so a leading 4 is always VISA. Strings shorter than the prefix
        // being tested throw from substring; isValid rejects anything under 4 characters first.
        if (number.substring(0, 1).equals(VISA_PREFIX)) {  // VISA CARD
            return VISA;
        }
        // The appended comma matches whole two-digit entries: "53" becomes "53,", which is in the
        // list.
        if ((MASTERCARD_PREFIX).contains(number.substring(0, 2) + ",")) { // MASTERCARD
            return MASTERCARD;
        }
        if ((AMEX_PREFIX).contains(number.substring(0, 2) + ",")) { // AMEX
            return AMEX;
        }
        if ((number.substring(0, 4).equals(DISCOVER_PREFIX))) { // DISCOVER
            return DISCOVER;
        }
        return NONE; // INVALID CARD

    }


    /**
     * Valid card lengths are 13 or 16 (visa), 16 (mastercard/discover) and 15 (amex) digits.
     */
    public static boolean isValid(String number) {

        // The 4-character minimum keeps every substring call in getCardType in range.
        if (TextUtils.isEmpty(number) || number.length() < 4) {
            return false;
        }
        else {
            // A 15-digit number starting 37 is AMEX and passes; 16 digits starting 37 fail.
            if (getCardType(number)== VISA) {  // VISA CARD
                return (number.length() == 13 || number.length() == 16);
            } else if (getCardType(number) == MASTERCARD) { // MASTERCARD
                return (number.length() == 16);
            } else if (getCardType(number) == AMEX) { // AMEX
                return (number.length() == 15);
            } else if (getCardType(number) == DISCOVER) { // DISCOVER
                return (number.length() == 16);
            } else {
                return false; // INVALID CARD
            }
        }

    }

    /**
     * Expects exactly 5 characters as MM?YY, e.g. "08/27"; the middle character is never checked.
     */
    public static boolean isValidDate(String expiry){
        if (TextUtils.isEmpty(expiry))
        {
            return false;
        }
        if (expiry.length()!=5)
        {
            return false;
        }
        String expiryMonthS=expiry.substring(0, 2);
        String expiryYearS=expiry.substring(3, 5);
        try {
            // Calendar months are zero-based, so "08" becomes 7.
            int expiryMonth = Integer.parseInt(expiryMonthS) - 1;
            int expiryYear = Integer.parseInt(expiryYearS);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DATE, 1); // RESET DAY IN MONTH TO ONE
            cal.set(Calendar.HOUR, 12); // SET HOUR TO 12
            cal.set(Calendar.MINUTE, 0); // RESET MINUTES, SECONDS, MILLISECONDS to ZERO
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Calendar expiryCalenderDate = Calendar.getInstance();
            expiryCalenderDate.set(Calendar.DATE, 1); // RESET DAY IN MONTH TO ONE
            expiryCalenderDate.set(Calendar.HOUR, 12); // SET HOUR TO 12
            expiryCalenderDate.set(Calendar.MINUTE, 0); // RESET MINUTES, SECONDS, MILLISECONDS to ZERO
            expiryCalenderDate.set(Calendar.SECOND, 0);
            expiryCalenderDate.set(Calendar.MILLISECOND, 0);

            // Month "00" or "13" fails here and the method returns false.
            if (expiryMonth>-1 && expiryMonth<12 && expiryYear>-1)
            {

                //SET CARD EXPIRY MONTH AND YEAR
                expiryCalenderDate.set(Calendar.MONTH, expiryMonth);
                // The two-digit year is read as 20YY, so "27" becomes 2027.
                expiryCalenderDate.set(Calendar.YEAR, expiryYear+2000);
                Log.d("Util", "isValidDate: "+cal.compareTo(expiryCalenderDate));
                // Both calendars use day 1 and the same reset time fields, so an expiry in the
                // current month still returns true.
                if (cal.compareTo( expiryCalenderDate )<=0) {
                    return true;
                }
            }
        }
        catch (Exception e){
            // A non-numeric month or year such as "ab/cd" ends up here, giving false.
            e.printStackTrace();
        }
        return false;
    }

}
