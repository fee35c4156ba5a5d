// Stand-in for the app store's billing service. No store is reached: every purchase answers
// unpaid, unless a test's own call to answerPaid says otherwise.
package store;

import android.content.Context;

public class Store {
    public static boolean connected;
    private static boolean paid;

    public static void connect(Context context) {
        connected = true;
    }

    /** Asks the store to buy the product; true when it is paid for. */
    public static boolean buy(Context context, int product) {
        return connected && paid;
    }

    public static void answerPaid(boolean answer) {
        paid = answer;
    }
}
