// Stand-in for the native Qt client: every call that Java makes to it, in call order.
package nativeclient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeCalls {

    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> CALLS = new ArrayList<>();

    private NativeCalls() {}

    static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (CALLS) {
            CALLS.add(call);
        }
        System.out.println("native <- " + call);
    }

    public static List<Call> all() {
        synchronized (CALLS) {
            // A copy is returned, so callers can iterate it while another thread records further
            // calls.
            return new ArrayList<>(CALLS);
        }
    }

    public static List<Call> named(String name) {
        List<Call> result = new ArrayList<>();
        for (Call call : all()) {
            if (call.name.equals(name)) {
                result.add(call);
            }
        }
        return result;
    }

    public static void clear() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }
}
