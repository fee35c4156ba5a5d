// Stand-in for libmoob, the game's native engine, which is not rebuilt here. It has no game logic:
// each request query hands out what a run queued for it, one a call, then 0; what the engine is
// told is kept, one line a call, for a run to read. The shadows beside it bind it to the app's
// native methods under Robolectric.
package libmoob;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class Engine {
    private static final Map<String, Queue<Integer>> queued = new HashMap<String, Queue<Integer>>();

    /** What the engine was told: the native method's name and its arguments, one line a call. */
    public static final List<String> told = Collections.synchronizedList(new ArrayList<String>());

    /** What nativePressBack answers: whether the game lets the activity close. */
    public static volatile boolean pressBackAnswer;

    /** Queues answers for a request query, named as its native method is. */
    public static synchronized void queue(String query, int... answers) {
        if (!queued.containsKey(query)) {
            queued.put(query, new ArrayDeque<Integer>());
        }
        for (int answer : answers) {
            queued.get(query).add(answer);
        }
    }

    static synchronized int answer(String query) {
        Queue<Integer> answers = queued.get(query);
        Integer answer = answers == null ? null : answers.poll();
        return answer == null ? 0 : answer;
    }

    static void tell(String call, Object... args) {
        StringBuilder line = new StringBuilder(call);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        told.add(line.toString());
    }

    /** Forgets all, as a new process of the engine would start. */
    public static synchronized void reset() {
        queued.clear();
        told.clear();
        pressBackAnswer = false;
    }
}
