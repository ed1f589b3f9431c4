/*
 * Calls a public method by name through reflection and returns its result, cast to whatever type
 * the caller expects. The public entry point passes only a receiver, so the private helper
 * resolves the class from the receiver's runtime type. The helper could also take an explicit
 * class or a class name, and it checks them in that order. Every checked reflection failure is
 * rethrown wrapped in a RuntimeException.
 */
package com.common.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Reflector {

    public static <T> T invoke(Object receiver, String methodName, Class<?>[] argTypes, Object[] argValues) {
        // A null receiver leaves no class or class name to resolve, so callers must pass a real
        // object.
        return invokeReflective(receiver, null, null, methodName, argTypes, argValues);
    }

    @SuppressWarnings({"unchecked"})
    private static <T> T invokeReflective(Object receiver, Class<?> receiverClass, String receiverClassName, String methodName, Class<?>[] argTypes, Object[] argValues) {
        try {
            Class<?> clazz;
            if (receiverClass != null) {
                clazz = receiverClass;
            } else {
                if (receiver != null) {
                    clazz = receiver.getClass();
                } else {
                    clazz = Class.forName(receiverClassName);
                }
            }
            // getMethod matches only public methods, inherited ones included, whose parameter
            // types equal argTypes exactly.
            Method method = clazz.getMethod(methodName, argTypes);
            // The cast is unchecked, so a wrong T fails later at the caller with a
            // ClassCastException.
            return (T)method.invoke(receiver, argValues);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
