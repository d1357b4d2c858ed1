package com.brimemex.foundation;

/**
 * <p>
 * Base interface for objects invoking a method or message on any <em>T</em> object.
 * </p>
 * 
 * <p>
 * <em>Generics:</em> <em>&lt;T&gt;</em> (<em>Target</em>) specifies the class of the receiving object of the
 * method invocation.
 * </p>
 * 
 * @see NSTargetInvocation.Utility#debugString(Class, String)
 * @see NSTargetInvocation.Utility#debugString(Class, String, Object[])
 * 
 */
public interface NSTargetInvocation<T> {

    /**
     * This method implements the method/message invocation.
     * 
     * @param target
     *            the receiver of the method/message.
     */
    public void invokeWithTarget(T target);

    /**
     * Builds String representations of method invocations in the form
     * <code>className#methodName(arg0, arg1, ...)</code>.
     */
    public class Utility {

        /**
         * Returns a string representation of a method invocation on <em>clazz</em> without arguments.
         * 
         * @param clazz
         *            the receiver class of the method invocation
         * @param methodSignature
         *            the method name
         * @return A string representation of the method as <code>"clazz.getName()#methodSignature()"</code>.
         */
        public static String debugString(Class<?> clazz, String methodSignature) {
            // Passing null rather than an empty array takes the null branch below, so the result
            // ends in "()" with no arguments.
            return debugString(clazz, methodSignature, null);
        }

        /**
         * Returns a string representation of a method invocation on <em>clazz</em> with the given arguments.
         * 
         * @param clazz
         *            the receiver class of the method invocation
         * @param methodSignature
         *            the method name
         * @param params
         *            the arguments of the method invocation.
         * @return A string representation of the method as
         *         <code>"clazz.getName()#methodSignature(param0, param1...)"</code>.
         */
        public static String debugString(Class<?> clazz, String methodSignature, Object... params) {
            StringBuilder sb = new StringBuilder();
            // clazz must not be null, since getName is called on it directly; the method name is
            // appended as given, without checking.
            sb.append(clazz.getName()).append("#").append(methodSignature).append("(");
            // The separator is written before every argument except the first, so no trailing
            // comma appears; for example arguments 1 and 2 give "(1, 2)".
            boolean isSecond = false; // we do not want to separate a single param by a coma
            // A null params array, as sent by the two-argument overload, adds nothing between the
            // parentheses.
            if (params != null) {
                for (Object param : params) {
                    if (isSecond)
                        sb.append(", ");
                    // StringBuilder.append(Object) writes a null argument as "null" and calls
                    // toString on any other value.
                    sb.append(param);
                    isSecond = true;
                }
            }
            sb.append(")");
            return sb.toString();
        }

    }

}
