/*
 * Stand-in for the name of kotlinx-coroutines' anonymous class, which javac cannot name from the
 * library's jar; the build compiles no class from it, so the library's own class runs.
 */
package kotlinx.coroutines.internal;

public class ClassValueCtorCache$cache$1 extends ClassValue<Object> {
    @Override protected Object computeValue(Class<?> type) {
        return null;
    }
}
