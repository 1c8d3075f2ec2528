package com.sendbird.android;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for any handler interface and records each call made on it, by method name.
 */
final class Events implements InvocationHandler {
    /**
     * Handlers are called from SDK threads while the test reads, so writes and iteration must not
     * clash.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();

    <T> T as(Class<T> type) {
        // The proxy implements only this interface, so every handler call reaches invoke.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    /**
     * Calls the handler's start with a new recorder and waits for its first call of the method.
     */
    static <T> Object[] first(Class<T> type, String method, Start<T> start) throws Exception {
        Events events = new Events();
        // The recorder exists before start runs, so no early call is missed.
        start.run(events.as(type));
        return events.await(method);
    }

    interface Start<T> {
        void run(T handler) throws Exception;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (method.getDeclaringClass() == Object.class) {
            // Object methods are not recorded: equals compares identity, and the others run on the
            // recorder itself.
            return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
        }
        // Methods without arguments get null args; an empty array keeps all entries the same
        // shape.
        calls.add(new Object[]{method.getName(), args == null ? new Object[0] : args});
        return null;
    }

    /**
     * The arguments of each call of the method so far.
     */
    List<Object[]> all(String method) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            // Each entry is the method name, then its arguments.
            if (call[0].equals(method)) found.add((Object[]) call[1]);
        }
        return found;
    }

    /**
     * Waits for the n-th call of the method (the first by default) and returns its arguments.
     */
    Object[] await(String method) throws Exception {
        return await(method, 1);
    }

    Object[] await(final String method, final int n) throws Exception {
        try {
            TestUtil.await(() -> all(method).size() >= n);
        } catch (AssertionError e) {
            // On timeout, the names of all calls seen so far go into the failure message.
            List<Object> names = new ArrayList<>();
            for (Object[] call : calls) {
                names.add(call[0]);
            }
            throw new AssertionError("No call " + n + " of " + method + "; calls: " + names);
        }
        // n counts from 1.
        return all(method).get(n - 1);
    }
}
