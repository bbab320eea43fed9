/*
 * Stand-in for the Google Pay payment sheet, a billing service that can't be had here.
 * It takes no payment: every request is answered "unavailable" (unpaid). Only a test's own
 * call to setAnswer may make it give another answer ("completed", "failed" or "cancelled").
 */
package googlepay;

public class GooglePaySheet {

    private static String answer = "unavailable";

    public static void setAnswer(String testAnswer) {
        answer = testAnswer;
    }

    /** Asks for the payment behind the client secret and returns how it ended. */
    public static String requestPayment(String clientSecret) {
        return answer;
    }
}
