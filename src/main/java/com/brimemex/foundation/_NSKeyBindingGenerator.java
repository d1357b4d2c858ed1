/*
 * Builds key-value coding bindings that read and write one property of an object through a class
 * generated at run time with Byte Buddy, whose get and set access the member directly.
 * AbstractKeyBindingFactory turns a key into candidate method and field names, tries them in an
 * order the caller gives, and caches each result, including misses, per object class and key. The
 * concrete factory finds the member by reflection and asks a builder for the binding. The builder
 * reuses an already loaded class named after the member or generates one, then instantiates it
 * through a shared base-class constructor.
 */
package com.brimemex.foundation;

import com.brimemex.foundation.NSKeyValueCoding.ValueAccessor;
import com.brimemex.foundation.NSKeyValueCoding._KeyBinding;
import com.brimemex.foundation.NSKeyValueCoding._KeyBindingCreation;
import com.brimemex.foundation.NSKeyValueCoding._KeyBindingCreation._KeyBindingFactory;
import com.brimemex.foundation.NSKeyValueCoding._KeyBindingCreation._KeyBindingFactory.Callback;
import com.brimemex.foundation.NSKeyValueCoding._KeyBindingCreation._KeyBindingFactory._BindingStorage;
import com.brimemex.foundation.NSKeyValueCodingAdditions.Statics.ClassKey;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.NamingStrategy;
import net.bytebuddy.description.field.FieldDescription;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.Implementation;
import net.bytebuddy.implementation.bytecode.Removal;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.implementation.bytecode.assign.TypeCasting;
import net.bytebuddy.implementation.bytecode.assign.primitive.PrimitiveTypeAwareAssigner;
import net.bytebuddy.implementation.bytecode.assign.primitive.VoidAwareAssigner;
import net.bytebuddy.implementation.bytecode.assign.reference.ReferenceTypeAwareAssigner;
import net.bytebuddy.implementation.bytecode.member.FieldAccess;
import net.bytebuddy.implementation.bytecode.member.MethodInvocation;
import net.bytebuddy.implementation.bytecode.member.MethodReturn;
import net.bytebuddy.implementation.bytecode.member.MethodVariableAccess;
import net.bytebuddy.matcher.ElementMatchers;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key binding factories that generate bytecode accessors for key-value coding,
 * and the base classes of the generated key bindings.
 */
public class _NSKeyBindingGenerator {
    /**
     * Concrete factory: each lookup hook resolves the receiver's class (the wrapped class for a
     * ClassKey), finds the member by reflection, and returns a generated binding for it or null
     * when nothing matches, which _createKeyBindingForKey records as a miss.
     */
    public static class BytecodeKeyBindingFactory extends AbstractKeyBindingFactory {
        public BytecodeKeyBindingFactory() {
            super();
        }

        /**
         * Naming strategy that derives the generated class name only from the member and the kind
         * suffix; the superclass argument is ignored, so every builder for the same member and
         * kind asks for the same name, which newInstance relies on to find a class generated
         * earlier.
         */
        private static final class ClassPrefixNamed implements NamingStrategy {
            private final Member _member;
            private final String _kind;

            public ClassPrefixNamed(Member member, String kind) {
                _member = member;
                _kind = kind;
            }

            public String name(TypeDescription superClass) {
                // Example: method getName declared in com.example.Person with kind get gives
                // com.example.Person$kvc_getName_get, so the class lands in the member's own
                // package.
                String wrapperName = new StringBuilder(_member.getDeclaringClass().getName()).append("$kvc_").append(_member.getName()).append("_").append(_kind).toString();
                // The JVM refuses to define classes in java.* packages from ordinary loaders, so
                // for a JDK member such as java.lang.String.length the name becomes
                // kvc.java.lang.String$kvc_length_get.
                if (wrapperName.startsWith("java.")) {
                    wrapperName = new StringBuilder("kvc.").append(wrapperName).toString();
                }
                return wrapperName;
            }

            @Override
            public String subclass(TypeDescription.Generic superClass) {
                // newInstance passes null here; the null check keeps asErasure from being called
                // on it, and name ignores the value anyway.
                return name(superClass == null ? null : superClass.asErasure());
            }

            @Override
            public String redefine(TypeDescription superClass) {
                return name(superClass);
            }

            @Override
            public String rebase(TypeDescription superClass) {
                return name(superClass);
            }
        }

        /**
         * Shared part of the three builders: holds the member and its naming strategy, decides
         * which loader receives the generated class, and turns a generated class into a binding
         * instance; subclasses supply only build, which generates and loads the class.
         */
        private static abstract class _KeyBindingBuilder<T extends Member> {
            /**
             * Object as a Byte Buddy generic type: get returns and set receives values of this
             * type, so the assigners box, unbox or cast between it and the member's own type.
             */
            public static final TypeDescription.Generic OBJECT_TYPE = new TypeDescription.ForLoadedType(Object.class).asGenericType();
            protected final NamingStrategy _namingStrategy;
            protected final T _member;

            _KeyBindingBuilder(T member, String namingSuffix) {
                _namingStrategy = new ClassPrefixNamed(member, namingSuffix);
                _member = member;
            }

            /**
             * Chooses the parent of the generated class: boolean types get _BooleanKeyBinding and
             * number types _NumberKeyBinding, whose convert coerces mismatched values; anything
             * else gets _AbstractKeyBinding, which only checks assignability. Booleans are tested
             * first.
             */
            private static Class<? extends _KeyBinding> _parentClassForValueType(Class<?> valueClass) {
                if (_NSUtilities._isClassABoolean(valueClass)) {
                    return _BooleanKeyBinding.class;
                }
                if (_NSUtilities._isClassANumber(valueClass)) {
                    return _NumberKeyBinding.class;
                }
                return _AbstractKeyBinding.class;
            }

            /**
             * The loader of the member's class, so that the generated class reaches the member from
             * its package, where that loader sees the library's own binding classes; else the
             * library's loader (for JDK classes, and where the library is in a child loader).
             */
            protected ClassLoader _classLoader() {
                ClassLoader loader = _member.getDeclaringClass().getClassLoader();
                try {
                    // The identity comparison, not a name match, confirms that the member's loader
                    // resolves this very _AbstractKeyBinding class; initialize is false so the
                    // probe runs no static initializers. For a JDK member the declaring loader is
                    // null, forName searches the bootstrap loader, fails, and the fallback is
                    // used.
                    return Class.forName(_AbstractKeyBinding.class.getName(), false, loader) == _AbstractKeyBinding.class ? loader : getClass().getClassLoader();
                } catch (ClassNotFoundException e) {
                    return getClass().getClassLoader();
                }
            }

            protected abstract Class<? extends _KeyBinding> build(Class<? extends _KeyBinding> parentClass);

            public _KeyBinding newInstance(Class<?> objectClass, String key, Class<?> valueClass, boolean isPrimitive, ValueAccessor accessor) {
                Class<? extends _KeyBinding> clazz;
                // Locking on the member's declaring class makes look-up-then-generate atomic among
                // callers for members of that class, so two threads cannot both define a class
                // under the same name, which the loader would reject as a duplicate definition.
                synchronized (_member.getDeclaringClass()) {
                    try {
                        // reuse a binding class generated earlier, otherwise generate it
                        String className = _namingStrategy.subclass(null);
                        clazz = (Class<? extends _KeyBinding>) Class.forName(className, true, _classLoader());
                    } catch (ClassNotFoundException cne) {
                        // Reached only when no class of that name is visible yet. The parent is
                        // chosen from this call's valueClass, and because the name does not
                        // include it, later calls reuse whatever parent the first build chose.
                        clazz = build(_parentClassForValueType(valueClass));
                    }
                }
                try {
                    // The generated subclass keeps the parent's five-argument constructor (Byte
                    // Buddy's default subclass strategy imitates the superclass constructors), so
                    // this signature must match _AbstractKeyBinding's constructor.
                    return clazz.getConstructor(Class.class, String.class, Class.class, boolean.class, ValueAccessor.class).newInstance(objectClass, key, valueClass, isPrimitive, accessor);
                } catch (ReflectiveOperationException e) {
                    // Reflective failures, including an exception thrown inside the constructor,
                    // are rethrown unchecked.
                    throw NSForwardException._runtimeExceptionForThrowable(e);
                }

            }
        }

        /**
         * Builds a binding that reads and writes one field directly; one field binding serves both
         * directions, which is why _createKeyBindingForKey stores it for get and for set.
         */
        public static class FieldKeyBindingBuilder extends _KeyBindingBuilder<Field> {
            public FieldKeyBindingBuilder(Field field) {
                super(field, "field");
            }

            @Override
            public Class<? extends _KeyBinding> build(Class<? extends _KeyBinding> parentClass) {
                FieldDescription field = new FieldDescription.ForLoadedField(_member);
                // The primitive-aware assigner boxes and unboxes with DYNAMIC typing and hands
                // reference-to-reference assignments to the reference assigner, which casts; an
                // int field is boxed to Integer on get, and an incoming Object is cast and unboxed
                // to int on set.
                Assigner assigner = new PrimitiveTypeAwareAssigner(ReferenceTypeAwareAssigner.INSTANCE);
                // get(on): argument 1 is on; for a static field it is popped because getstatic
                // needs no receiver, otherwise cast to the declaring type; the field is read,
                // boxed if primitive and returned. set(on, value) treats on the same way, loads
                // argument 2, converts it to the field type and writes it. INJECTION defines the
                // class in _classLoader(), beside the member's class.
                return new ByteBuddy().with(_namingStrategy).subclass(parentClass)
                                .method(ElementMatchers.named("get"))
                                .intercept(new Implementation.Simple(
                                                MethodVariableAccess.REFERENCE.loadFrom(1),
                                                field.isStatic() ? Removal.SINGLE : TypeCasting.to(field.getDeclaringType().asErasure()),
                                                FieldAccess.forField(field).read(),
                                                assigner.assign(field.getType(), OBJECT_TYPE, Assigner.Typing.DYNAMIC),
                                                MethodReturn.REFERENCE
                                ))
                                .method(ElementMatchers.named("set"))
                                .intercept(new Implementation.Simple(
                                                MethodVariableAccess.REFERENCE.loadFrom(1),
                                                field.isStatic() ? Removal.SINGLE : TypeCasting.to(field.getDeclaringType().asErasure()),
                                                MethodVariableAccess.REFERENCE.loadFrom(2),
                                                assigner.assign(OBJECT_TYPE, field.getType(), Assigner.Typing.DYNAMIC),
                                                FieldAccess.forField(field).write(),
                                                MethodReturn.VOID
                                ))
                                .make()
                                .load(_classLoader(), ClassLoadingStrategy.Default.INJECTION)
                                .getLoaded();
            }
        }

        /**
         * Builds a binding whose get invokes a getter method.
         */
        public static class MethodKeyGetBindingBuilder extends _KeyBindingBuilder<Method> {
            public MethodKeyGetBindingBuilder(Method method) {
                super(method, "get");
            }

            @Override
            public Class<? extends _KeyBinding> build(Class<? extends _KeyBinding> parentClass) {
                MethodDescription method = new MethodDescription.ForLoadedMethod(_member);
                // The void-aware layer turns a void method's missing result into a default value
                // (null for Object) instead of failing the assignment; the inner layers box a
                // primitive return.
                Assigner assigner = new VoidAwareAssigner(new PrimitiveTypeAwareAssigner(ReferenceTypeAwareAssigner.INSTANCE));
                // get(on) loads on, pops it for a static method or casts it to the resolved
                // declaring type, invokes the method (a virtual or interface call still reaches
                // any override), then boxes and returns the result.
                return new ByteBuddy().with(_namingStrategy).subclass(parentClass)
                                .method(ElementMatchers.named("get"))
                                .intercept(new Implementation.Simple(
                                                MethodVariableAccess.REFERENCE.loadFrom(1),
                                                method.isStatic() ? Removal.SINGLE : TypeCasting.to(method.getDeclaringType().asErasure()),
                                                MethodInvocation.invoke(method),
                                                assigner.assign(method.getReturnType(), OBJECT_TYPE, Assigner.Typing.DYNAMIC),
                                                MethodReturn.REFERENCE
                                ))
                                .make()
                                .load(_classLoader(), ClassLoadingStrategy.Default.INJECTION)
                                .getLoaded();
            }
        }

        /**
         * Builds a binding whose set invokes a one-argument setter method.
         */
        public static class MethodKeySetBindingBuilder extends _KeyBindingBuilder<Method> {
            public MethodKeySetBindingBuilder(Method method) {
                super(method, "set");
            }

            @Override
            public Class<? extends _KeyBinding> build(Class<? extends _KeyBinding> parentClass) {
                MethodDescription method = new MethodDescription.ForLoadedMethod(_member);
                Assigner assigner = new VoidAwareAssigner(new PrimitiveTypeAwareAssigner(ReferenceTypeAwareAssigner.INSTANCE));
                // set(on, value) loads on (popped for a static method, else cast), loads value,
                // casts or unboxes it to the setter's first parameter type, invokes the setter and
                // returns void.
                return new ByteBuddy().with(_namingStrategy).subclass(parentClass)
                                .method(ElementMatchers.named("set"))
                                .intercept(new Implementation.Simple(
                                                MethodVariableAccess.REFERENCE.loadFrom(1),
                                                method.isStatic() ? Removal.SINGLE : TypeCasting.to(method.getDeclaringType().asErasure()),
                                                MethodVariableAccess.REFERENCE.loadFrom(2),
                                                assigner.assign(OBJECT_TYPE, method.getParameters().get(0).getType(), Assigner.Typing.DYNAMIC),
                                                MethodInvocation.invoke(method),
                                                MethodReturn.VOID
                                ))
                                .make()
                                .load(_classLoader(), ClassLoadingStrategy.Default.INJECTION)
                                .getLoaded();
            }
        }

        /**
         * Looks for the given method up the class hierarchy and returns the first
         * interface declaring it, otherwise the declaration in the topmost superclass.
         * 
         * @param m the method to resolve
         * @return the accessible version of the given method (if available)
         */
        private static Method _resolveMethod(Method m) {
            // The reflection lookups feed this method directly and may yield null for a miss,
            // which passes through unchanged.
            if (m == null) {
                return null;
            }
            // Each class's directly implemented interfaces are searched before moving to its
            // superclass, and the first interface match is returned. Without one, the result is
            // the declaration in the topmost superclass that m overrides (one neither private nor
            // static), else m itself.
            // The generated code casts to and invokes through the resolved declaring type, while
            // virtual dispatch still reaches the override.
            Class<?> declaringClass = m.getDeclaringClass();
            Method resolvedMethod = m;
            while (declaringClass != null) {
                // Class.getMethod on an interface also searches its superinterfaces, so a
                // declaration inherited by an interface is found through the directly implemented
                // one.
                for (Class<?> iface : declaringClass.getInterfaces()) {
                    try {
                        return iface.getMethod(m.getName(), m.getParameterTypes());
                    } catch (NoSuchMethodException e) {
                        // ignore
                    }
                }
                declaringClass = declaringClass.getSuperclass();
                if (declaringClass != null) {
                    try {
                        Method superMethod = declaringClass.getDeclaredMethod(m.getName(), m.getParameterTypes());
                        // A private or static match is skipped and the earlier result kept.
                        // Example: C extends B extends A, each declaring public void foo() and
                        // none implementing interfaces; starting from C.foo the loop records
                        // B.foo, then A.foo, Object has none, so A.foo is returned.
                        resolvedMethod = (superMethod.getModifiers() & (Modifier.PRIVATE | Modifier.STATIC)) == 0 ? superMethod : resolvedMethod;
                    } catch (NoSuchMethodException e) {
                        // ignore
                    }
                }
            }
            return resolvedMethod;
        }

        /**
         * Looks up field fieldKey on the receiver's class and wraps it in a generated field
         * binding, or returns null when no field matches.
         */
        @Override
        public _KeyBinding _fieldKeyBinding(Object object, String key, String fieldKey) {
            // A ClassKey receiver means the class it wraps is searched, with isStatic set.
            boolean isStatic = object instanceof ClassKey;
            Class<?> objectClass = isStatic ? (((ClassKey) object).clazz()) : object.getClass();
            ValueAccessor accessor = ValueAccessor._valueAccessorForClass(objectClass);
            // Without a ValueAccessor for the class the field must be public; with one, the public
            // requirement is dropped.
            boolean mustBePublicField = accessor == null;
            Field field = _NSReflectionUtilities._fieldForClass(objectClass, fieldKey, mustBePublicField, isStatic);

            if (field != null) {
                Class<?> fieldType = field.getType();
                boolean isABooleanOrANumber = _NSUtilities._isClassABoolean(fieldType) || _NSUtilities._isClassANumber(fieldType);
                // Boolean and number types are reported through classObjectForClass; an int field
                // passes classObjectForClass(int.class) as valueClass and true as isPrimitive, so
                // the binding is scalar and a null set goes to _unableToSetNull.
                Class<?> valueClass = isABooleanOrANumber ? _NSUtilities.classObjectForClass(fieldType) : field.getType();
                return new FieldKeyBindingBuilder(field).newInstance(
                                objectClass,
                                key,
                                valueClass,
                                fieldType.isPrimitive(),
                                accessor);
            }
            return null;
        }

        /**
         * Finds a getter named methodKey, resolves it to the declaration the generated code calls
         * through, and wraps it in a generated get binding.
         */
        @Override
        public _KeyBinding _methodKeyGetBinding(Object object, String key, String methodKey) {
            boolean isStatic = object instanceof ClassKey;
            Class<?> objectClass = isStatic ? (((ClassKey) object).clazz()) : object.getClass();
            ValueAccessor accessor = ValueAccessor._valueAccessorForClass(objectClass);
            boolean mustBePublicMethod = accessor == null;
            Method method = _resolveMethod(_NSReflectionUtilities._methodForClass(objectClass, methodKey, null, mustBePublicMethod, isStatic));
            if (method != null) {
                Class<?> returnType = method.getReturnType();
                Class<?> valueClass = _NSUtilities.classObjectForClass(returnType);
                // Number and boolean return types are passed as their object class, other types as
                // declared; isScalar is passed as false here whatever the return type.
                return new MethodKeyGetBindingBuilder(method).newInstance(
                                objectClass,
                                key,
                                _NSUtilities._isClassANumberOrABoolean(valueClass) ? valueClass : returnType,
                                false,
                                accessor);
            }
            return null;
        }

        /**
         * Finds a one-argument setter named methodKey, resolves it as for getters and wraps it in
         * a generated set binding.
         */
        @Override
        public _KeyBinding _methodKeySetBinding(Object object, String key, String methodKey) {
            boolean isStatic = object instanceof ClassKey;
            Class<?> objectClass = isStatic ? (((ClassKey) object).clazz()) : object.getClass();
            ValueAccessor accessor = ValueAccessor._valueAccessorForClass(objectClass);
            boolean mustBePublicMethod = accessor == null;
            Method method = _resolveMethod(_NSReflectionUtilities._methodWithOneArgumentOfUnknownType(objectClass, methodKey, key, mustBePublicMethod, false, objectClass, true, isStatic));
            if (method != null) {
                // The first parameter decides both the value class and scalarness: a setter taking
                // int yields a scalar binding, so a null value is refused before the generated set
                // is reached.
                Class<?> parameterType = method.getParameterTypes()[0];
                Class<?> valueClass = _NSUtilities.classObjectForClass(parameterType);
                return new MethodKeySetBindingBuilder(method).newInstance(
                                objectClass,
                                key,
                                _NSUtilities._isClassANumberOrABoolean(valueClass) ? valueClass : parameterType,
                                parameterType.isPrimitive(),
                                accessor);
            }
            return null;
        }

    } // END - public static class BytecodeKeyBindingFactory

    /**
     * Base factory holding the key-to-name search order and the per-class caches; subclasses
     * decide how a named field or method becomes a binding.
     */
    public static abstract class AbstractKeyBindingFactory implements _KeyBindingFactory {
        // Binding storage caches for instance keys and for class (static) keys
        private final ConcurrentHashMap<_KeyBinding, _KeyBindingCreation._KeyBindingFactory._BindingStorage> _bindingStorageMapTable = new ConcurrentHashMap<>(256);
        /**
         * Class keys (ClassKey receivers) and instance keys use separate tables, so the same class
         * and key can hold different bindings in each.
         */
        private final ConcurrentHashMap<_KeyBinding, _KeyBindingCreation._KeyBindingFactory._BindingStorage> _staticBindingStorageMapTable = new ConcurrentHashMap<>(256);

        protected AbstractKeyBindingFactory() {
            super();
        }

        /**
         * Marker for the "No binding was found for this key" case
         */
        private final _KeyBinding _NotAvailableIndicator = new _KeyBinding(null, null);

        /**
         * Drops all cached bindings and misses. Generated classes stay loaded, so rebuilding a
         * binding afterwards finds its class by name instead of generating it again.
         */
        public void _flushCaches() {
            _bindingStorageMapTable.clear();
            _staticBindingStorageMapTable.clear();
        }

        /*************************************************************************
         * Return the key get binding for the receiver and specified key, trying
         * the lookups in the given ordering.
         *************************************************************************/
        @Override
        public _KeyBinding _createKeyGetBindingForKey(Object object, String key, int[] keyBindingCreationOrdering) {
            // false selects get names and the _keyGetBindings cache.
            return _createKeyBindingForKey(object, key, keyBindingCreationOrdering, false);
        }

        /**
         * Create the set binding for the given object and key. Note that the
         * creation order is specified by the given orderings.
         * 
         * Be careful when changing the ordering!
         */
        @Override
        public _KeyBinding _createKeySetBindingForKey(Object object, String key, int[] keyBindingCreationOrdering) {
            // true selects set names and the _keySetBindings cache.
            return _createKeyBindingForKey(object, key, keyBindingCreationOrdering, true);
        }

        /*****************************************************************************
         * Return the get or set binding for the specified key, trying the lookups in
         * the order given by keyBindingOrder: 0) get<Key>, <key>, is<Key> methods
         * (set<Key> for a set binding) 1) _get<Key>, _<key>, _is<Key> methods
         * (_set<Key> for a set binding) 2) fields <key> and is<Key> 3) fields _<key>
         * and _is<Key> 4) the callback object's other storage binding. Results of
         * lookups 0 to 3 are cached in the binding storage for the object class and
         * key, including misses.
         * @param object the object
         * @param key the key
         * @param keyBindingOrder ordering for the key.
         *************************************************************************************/
        protected _KeyBinding _createKeyBindingForKey(Object object, String key, int[] keyBindingOrder, boolean getOrSet) {
            // Rejecting null and empty keys also protects every key.charAt(0) below.
            if (key == null || key.length() == 0) {
                return null;
            }
            /*
             * Check if there's already a binding storage for this key-object
             * combination in the cache.
             */
            boolean isClassKey = object instanceof ClassKey;
            Class<?> objectClass = isClassKey ? (((ClassKey) object).clazz()) : object.getClass();

            boolean canAccessFieldsDirectlyPerformed = false;
            boolean canAccessFieldsDirectly = false;

            // The lookup key is a _KeyBinding for the resolved class, so all instances of one
            // class share a storage entry.
            _KeyBinding lookupKey = new _KeyBinding(objectClass, key);
            Map<_KeyBinding, _BindingStorage> bindingStorageMapTable = isClassKey ? _staticBindingStorageMapTable : _bindingStorageMapTable;
            // The storage is created and registered before any lookup runs, so misses recorded
            // below persist for later calls.
            _BindingStorage bindingStorage = bindingStorageMapTable.get(lookupKey);
            if (bindingStorage == null) {
                // no binding storage yet - create a new one and stick in lookup
                // table
                bindingStorage = new _BindingStorage();
                bindingStorageMapTable.put(lookupKey, bindingStorage);
            }

            _KeyBinding keyBinding = null;
            // A receiver implementing Callback answers the lookups itself; otherwise this
            // factory's hooks run with the receiver passed in.
            Callback callbackObject = (object instanceof Callback) ? (Callback) object : null;
            // Method lookups are cached separately per direction; cases 0 and 1 read and write
            // this array.
            _KeyBinding bindingArray[] = getOrSet == true ? bindingStorage._keySetBindings : bindingStorage._keyGetBindings;
            /*
             * Check each method name/field specified by the keyBindingOrder
             * parameter and break out as soon as a usable binding is found.
             */
            for (int i = 0; i < keyBindingOrder.length; i++) {
                int binding = keyBindingOrder[i];
                // Only codes 0 to 3 are cached: a cached binding or the miss marker is non-null
                // and skips the switch, while code 4 and any other code always reach it. A code
                // outside 0 to 4 matches no case and counts as a miss.
                keyBinding = binding >= 0 && binding <= 3 ? bindingArray[binding] : null;
                if (keyBinding == null) {
                    switch (binding) {
                    /*
                     * Case 0: check for get<Key> or set<Key> -- depending on
                     * getOrSet value.
                     */
                        case 0: {
                            // For key name a get binding tries getName, then name, then isName; a
                            // set binding tries only setName.
                            StringBuilder methodNameBuffer = new StringBuilder(key.length() + 3);
                            String methodKey;
                            methodNameBuffer.append(getOrSet ? "set" : "get");
                            // Only the first character is uppercased: key x gives getX, and key
                            // URL gives getURL.
                            methodNameBuffer.append(Character.toUpperCase(key.charAt(0)));
                            methodNameBuffer.append(key.substring(1));
                            methodKey = methodNameBuffer.toString();
                            if (getOrSet == true)
                            	keyBinding = callbackObject != null ? callbackObject._methodKeySetBinding(key, methodKey) : this._methodKeySetBinding(object, key, methodKey);
                            else {
                            	keyBinding = callbackObject != null ? callbackObject._methodKeyGetBinding(key, methodKey) : this._methodKeyGetBinding(object, key, methodKey);
                                /* Check also for <key> and is<Key> keys */
                    if (keyBinding == null)
                        keyBinding = callbackObject != null ? callbackObject._methodKeyGetBinding(key, key) : this._methodKeyGetBinding(object, key, key);		
                    if (keyBinding == null) {
                        methodNameBuffer.setLength(0);
                        methodNameBuffer.append("is");
                        methodNameBuffer.append(Character.toUpperCase(key.charAt(0)));
                        methodNameBuffer.append(key.substring(1));
						methodKey = methodNameBuffer.toString();	
						keyBinding = callbackObject != null ? callbackObject._methodKeyGetBinding(key, methodKey) : this._methodKeyGetBinding(object, key, methodKey);
					}
				}

			}

			break;
		    /*
		     * Case 1: check for _get<Key> or _set<Key> -- depending on getOrSet
		     * value.
		     */

			case 1: {
				// For key name a get binding tries _getName, then _name, then _isName; a set
				// binding tries only _setName.
				StringBuilder underbarMethodNameBuffer = new StringBuilder(key.length() + 4);
				String underbarMethodKey;

				underbarMethodNameBuffer.append(getOrSet ? "_set" : "_get");
				underbarMethodNameBuffer
						.append(Character.toUpperCase(key.charAt(0)));
				underbarMethodNameBuffer.append(key.substring(1));
				underbarMethodKey = underbarMethodNameBuffer.toString();
				if (getOrSet  == true) {
					keyBinding = callbackObject != null ? callbackObject._methodKeySetBinding(key,
									underbarMethodKey) : this._methodKeySetBinding(object, key,
									underbarMethodKey);
				} else {
					keyBinding = callbackObject != null ? callbackObject._methodKeyGetBinding(key,
							underbarMethodKey) : this._methodKeyGetBinding(object, key, underbarMethodKey);
					
					/* Check also for _<KEY> keys */
					if (keyBinding == null) {
						underbarMethodNameBuffer.setLength(0);
						underbarMethodNameBuffer.append("_");
						underbarMethodNameBuffer.append(key);
						underbarMethodKey = underbarMethodNameBuffer.toString();
						keyBinding = callbackObject != null ? callbackObject._methodKeyGetBinding(key, underbarMethodKey)
											: this._methodKeyGetBinding(object, key, underbarMethodKey);
					}
					/* Check as well for _is<KEY> keys */
					if (keyBinding == null) {
						underbarMethodNameBuffer.setLength(0);
						underbarMethodNameBuffer.append("_is");
						underbarMethodNameBuffer.append(Character.toUpperCase(key.charAt(0)));
						underbarMethodNameBuffer.append(key.substring(1));
						underbarMethodKey = underbarMethodNameBuffer.toString();
						keyBinding = callbackObject != null ? callbackObject._methodKeyGetBinding(key, underbarMethodKey)
								: this._methodKeyGetBinding(object, key, underbarMethodKey);
					}
				}
				
				break;
			    }
		   /*
		    * Case 2: check for a field named <key>.
		    */
			case 2: {
				// canAccessFieldsDirectly is asked at most once per call and the answer is shared
				// by cases 2 and 3.
				if (canAccessFieldsDirectlyPerformed == false) {
					canAccessFieldsDirectlyPerformed = true;

					canAccessFieldsDirectly = _canAccessFieldsDirectlyForClass(objectClass);
				}
				// When the class disallows direct field access, cases 2 and 3 yield misses, which
				// are cached like any other.
				if (canAccessFieldsDirectly == true) {
					keyBinding = callbackObject != null ? callbackObject._fieldKeyBinding(key, key)
							: this._fieldKeyBinding(object, key, key);

					/*
					 * If there isn't a field named <key>, check the field
					 * named is<Key>, i.e. isCase if a boolean key is used
					 */
					if (keyBinding == null) {
						// For key name this tries field isName after field name.
						StringBuilder fieldNameBuffer = new StringBuilder(key.length() + 2);
						String fieldKey;
						fieldNameBuffer.append("is");
						fieldNameBuffer.append(Character.toUpperCase(key.charAt(0)));
						fieldNameBuffer.append(key.substring(1));
						fieldKey = fieldNameBuffer.toString();
						keyBinding = callbackObject != null ? callbackObject._fieldKeyBinding(key, fieldKey)
								: this._fieldKeyBinding(object, key, fieldKey);

					}
				}

				break;
			}
		    /*
		     * Case 3: check for a field named _<key>, also do _is.
		     */
			case 3: {
				if (canAccessFieldsDirectlyPerformed == false) {
					canAccessFieldsDirectlyPerformed = true;

					canAccessFieldsDirectly = _canAccessFieldsDirectlyForClass(objectClass);
				}
				if (canAccessFieldsDirectly == true) {
					StringBuilder underbarFieldNameBuffer = new StringBuilder(
							key.length() + 3);
					String underbarFieldKey;

					// For key name this tries field _name, then _isName.
					underbarFieldNameBuffer.append("_");
					underbarFieldNameBuffer.append(key);
					underbarFieldKey = underbarFieldNameBuffer.toString();
					keyBinding = callbackObject != null ? callbackObject._fieldKeyBinding(key,
									underbarFieldKey) : this._fieldKeyBinding(object, key,
									underbarFieldKey);

					/*
					 * If there isn't a field named _<key>, check the field
					 * named _is<Key>, a combination _ and is to support similar 
					 * combinations for bindings to methods.
					 */
					if (keyBinding == null) {
						underbarFieldNameBuffer.setLength(0);
						underbarFieldNameBuffer.append("_is");
						underbarFieldNameBuffer.append(Character.toUpperCase(key.charAt(0)));
						underbarFieldNameBuffer.append(key.substring(1));
						underbarFieldKey = underbarFieldNameBuffer.toString();
						keyBinding = callbackObject != null ? callbackObject._fieldKeyBinding(key,
										underbarFieldKey) : this._fieldKeyBinding(object, key,
										underbarFieldKey);

					}
				}

				break;
			}
		    /*
		     * Case 4: ask the callback object for another kind of storage
		     * binding for the given key.
		     */
			case 4:
				// Case 4 consults the callback on every call, since its result is not cached;
				// without a callback it is a miss.
				keyBinding = callbackObject != null ? callbackObject._otherStorageBinding(key) : null;
				break;
			    }
			}
		    /*
		     * Cache the result of lookups 0 to 3, a miss as
		     * _NotAvailableIndicator. Field bindings serve both get and set,
		     * so they are stored for both.
		     */
			if (keyBinding == null) {
				// From here a miss is the marker rather than null, so when every lookup misses the
				// return below turns it back into null.
				keyBinding = this._NotAvailableIndicator;
			}
			// A field binding found through a get lookup is thus reused by a later set lookup for
			// the same class and key, and the reverse.
			if (binding == 2 || binding == 3) {
				bindingStorage._keyGetBindings[binding] = keyBinding;
				bindingStorage._keySetBindings[binding] = keyBinding;
			} else if (binding == 0 || binding == 1) {
				// Method bindings are stored only for the direction looked up, since a getter
				// cannot serve a set.
				bindingArray[binding] = keyBinding;
			}
			// The first real binding ends the loop, so the order of keyBindingOrder decides
			// precedence. An empty ordering leaves keyBinding null and the method returns null.
			if (keyBinding != null && keyBinding != _NotAvailableIndicator) {
				break;
			}
		}
		/*
		 * Return the binding found, or null if none of the lookups produced a
		 * usable binding.
		 */
		return keyBinding != null && keyBinding != _NotAvailableIndicator ? keyBinding
				: null;
	}


     /**
      * Reads the class's static boolean canAccessFieldsDirectly through _NSReflectionUtilities;
      * the answer gates cases 2 and 3.
      */
     public boolean _canAccessFieldsDirectlyForClass(Class<?> clazz) {
        return _NSReflectionUtilities._staticBooleanMethodValue("canAccessFieldsDirectly", null, null, clazz, NSKeyValueCoding._CLASS, true);
    }

    /**
     * Hooks for subclasses: each returns a binding for the named member or null when none exists,
     * and _createKeyBindingForKey caches null as a miss.
     */
    public abstract _KeyBinding _fieldKeyBinding(Object object, String key, String fieldKey);

    public abstract _KeyBinding _methodKeyGetBinding(Object object, String key, String methodKey);

    public abstract _KeyBinding _methodKeySetBinding(Object object, String key, String methodKey);

    public _KeyBinding _otherStorageBinding(Object object, String key) {
        return null;
    }

    }

    /**
     * Base class of the generated key bindings; the generated subclasses
     * implement get and set.
     */
    public static abstract class _AbstractKeyBinding extends _KeyBinding {

        /**
         * _valueType is the type valueType() reports; _valueClass is its object class, the type
         * convert checks incoming values against.
         */
        protected final Class<?> _valueType, _valueClass;
        protected final boolean _isScalar;

        /**
         * The parameter list must stay in step with the constructor lookup in
         * _KeyBindingBuilder.newInstance, since generated subclasses inherit this constructor.
         */
        public _AbstractKeyBinding(Class<?> objectType, String bindingKey, Class<?> valueType, boolean isScalar, ValueAccessor valueAccessor) {
            super(objectType, bindingKey);
            _valueType = valueType;
            _isScalar = isScalar;
            _valueClass = classObjectForClass(_valueType);
        }

        private static Class<?> classObjectForClass(Class<?> valueType) {
            // byte is mapped to Byte here before the general mapping is consulted.
            return valueType == byte.class ? Byte.class : _NSUtilities.classObjectForClass(valueType);
        }

        /**
         * Checks that the value fits the value class; subclasses convert
         * values before this check.
         */
        public Object convert(Object value) {
            // null and any instance of _valueClass pass unchanged; with _valueClass Number an
            // Integer passes, while a String throws IllegalArgumentException.
            if (value != null && !_valueClass.isAssignableFrom(value.getClass())) {
                throw new IllegalArgumentException("Cannot convert class " + value.getClass() + " to " + _valueClass);
            }
            return value;
        }

        /**
         * Implemented by generated subclasses, which read the field or call the getter on the
         * given object directly.
         */
        public abstract Object get(Object on);

        public abstract void set(Object on, Object value);

        @Override
        public Object valueInObject(Object object) {
            return get(object);
        }

        @Override
        public void setValueInObject(Object value, Object object) {
            // A scalar property cannot hold null, so null goes to _unableToSetNull instead of set;
            // any other value is converted first, and the generated set then casts or unboxes it.
            if (value == null && _isScalar) {
                _unableToSetNull(object);
            } else {
                set(object, convert(value));
            }
        }

        @Override
        public Class<?> valueType() {
            return _valueType;
        }

        @Override
        public boolean isScalarProperty() {
            return _isScalar;
        }

        @Override
        public String toString() {
            // Appends the value type's name, or <NULL> when no value type was given.
            return super.toString() + ", value class = " + ((valueType() != null) ? valueType().getName() : "<NULL>");
        }
    }

    /**
     * Parent of generated bindings for boolean-typed members; it coerces mismatched values before
     * the assignability check.
     */
    public static abstract class _BooleanKeyBinding extends _AbstractKeyBinding {
        public _BooleanKeyBinding(Class<?> objectType, String bindingKey, Class<?> valueType, boolean isScalar, ValueAccessor valueAccessor) {
            super(objectType, bindingKey, valueType, isScalar, valueAccessor);
        }

        @Override
        public Object convert(Object value) {
            // Only mismatched non-null values are coerced, and the result still goes through
            // super.convert, so a value _convertValueIntoBoolean cannot turn into _valueClass
            // still throws IllegalArgumentException.
            if (value != null && !_valueClass.isAssignableFrom(value.getClass())) {
                return super.convert(_convertValueIntoBoolean(value));
            }
            return value;
        }
    }

    /**
     * Parent of generated bindings for number-typed members.
     */
    public static abstract class _NumberKeyBinding extends _AbstractKeyBinding {
        public _NumberKeyBinding(Class<?> objectType, String bindingKey, Class<?> valueType, boolean isScalar, ValueAccessor valueAccessor) {
            super(objectType, bindingKey, valueType, isScalar, valueAccessor);
        }

        @Override
        public Object convert(Object value) {
            if (value != null && !_valueClass.isAssignableFrom(value.getClass())) {
                // A mismatched value, such as a Long for an Integer binding, is handed to
                // _convertValueIntoNumberOfValueType with Integer as the target and then
                // rechecked, so an unsuccessful coercion ends in IllegalArgumentException.
                return super.convert(_convertValueIntoNumberOfValueType(value, _valueClass));
            }
            return value;
        }
    }
}
