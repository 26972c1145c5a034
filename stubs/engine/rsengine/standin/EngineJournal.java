// Stand-in for the native engine (libRSEngineShared, libLanmenixGame): the journal that the
// engine shadows write. Every native call becomes one record, its name and arguments, in order.
package rsengine.standin;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EngineJournal {

    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int i) {
            return args[i];
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) sb.append(", ");
                Object a = args[i];
                if (a instanceof Object[]) sb.append(Arrays.deepToString((Object[]) a));
                else if (a instanceof byte[]) sb.append(Arrays.toString((byte[]) a));
                else sb.append(a);
            }
            return sb.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<Call>();

    private EngineJournal() {
    }

    public static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (calls) {
            calls.add(call);
            calls.notifyAll();
        }
        System.out.println("engine: " + call);
    }

    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<Call>(calls);
        }
    }

    public static List<Call> calls(String name) {
        List<Call> found = new ArrayList<Call>();
        for (Call call : calls()) {
            if (call.name.equals(name)) found.add(call);
        }
        return found;
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /**
     * Waits up to timeoutMs for the count-th call of that name (1-based) and returns it, or null.
     * On the main thread it runs the main looper meanwhile, so answers posted there arrive.
     */
    public static Call await(String name, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        while (true) {
            if (onMain) Shadows.shadowOf(Looper.getMainLooper()).idle();
            synchronized (calls) {
                int seen = 0;
                for (Call call : calls) {
                    if (call.name.equals(name) && ++seen == count) return call;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                calls.wait(Math.min(left, 20));
            }
        }
    }

    public static Call await(String name, long timeoutMs) throws InterruptedException {
        return await(name, 1, timeoutMs);
    }
}
