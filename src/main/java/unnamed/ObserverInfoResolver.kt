/*
 * Decides for each observer class whether lifecycle events are delivered through generated adapter
 * classes or by reflection, returning REFLECTIVE_CALLBACK or GENERATED_CALLBACK.
 * resolveObserverKind caches that decision in mInfoCache and keeps adapter constructors in
 * mCallbackMap. It first looks for a generated adapter by name, then for annotated methods through
 * ObserverClassCache, and then combines the adapters of observer superclasses and interfaces,
 * recursing into each. createGeneratedAdapter then builds an adapter from one constructor and the
 * observer.
 */
package unnamed

import androidx.lifecycle.GeneratedAdapter
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

object ObserverInfoResolver {

    private const val REFLECTIVE_CALLBACK = 1
    private const val GENERATED_CALLBACK = 2

    fun createGeneratedAdapter(
        constructor: Constructor<out GeneratedAdapter>,
        observer: Any,
    ): GeneratedAdapter {
        // Reflection failures are rethrown wrapped in RuntimeException, so callers see a single
        // unchecked type.
        return try {
            constructor.newInstance(observer)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        } catch (e: InstantiationException) {
            throw RuntimeException(e)
        } catch (e: InvocationTargetException) {
            throw RuntimeException(e)
        }
    }

    private fun generatedConstructor(klass: Class<*>): Constructor<out GeneratedAdapter>? {
        try {
            val aPackage = klass.getPackage()
            val name = klass.canonicalName
            val fullPackage = aPackage?.name ?: ""
            // Example: com.x.Outer.Inner in package com.x gives Outer.Inner, then
            // Outer_Inner_LifecycleAdapter, then com.x.Outer_Inner_LifecycleAdapter. A class in
            // the default package keeps its full name.
            val adapterName = if (fullPackage.isNotEmpty()) name.substring(fullPackage.length + 1) else name
            val generatedName = adapterClassName(adapterName)
            val mangledName = if (fullPackage.isNotEmpty()) "$fullPackage.$generatedName" else generatedName
            val aClass = Class.forName(mangledName) as Class<out GeneratedAdapter>

            // The adapter must declare a constructor whose only parameter is the observer class,
            // and it is made accessible before it is returned.
            val constructor = aClass.getDeclaredConstructor(klass)
            if (!constructor.isAccessible) {
                constructor.isAccessible = true
            }
            return constructor
        } catch (e: ClassNotFoundException) {
            // A missing adapter class means none exists and reflection is considered instead; a
            // class without the expected constructor is an error.
            return null
        } catch (e: NoSuchMethodException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Per-class result, stored on every returning path through resolveObserverKind, so each class
     * is resolved once.
     */
    val mInfoCache = HashMap<Class<*>, Int>()
    /**
     * Holds constructors for every class resolved as GENERATED_CALLBACK; the !! lookups below rely
     * on that.
     */
    val mCallbackMap = HashMap<Class<*>, List<Constructor<out GeneratedAdapter>>>()


    fun adapterClassName(className: String): String = className.replace(".", "_") + "_LifecycleAdapter"

    fun resolveObserverKind(observerClass: Class<*>): Int {
        mInfoCache[observerClass]?.let { return it }
        var callType = REFLECTIVE_CALLBACK
        // A class without a canonical name, such as an anonymous or local class, stays reflective.
        if (observerClass.canonicalName != null) {
            val ctor = generatedConstructor(observerClass)
            if (ctor != null) {
                mCallbackMap[observerClass] = listOf(ctor)
                callType = GENERATED_CALLBACK
            } else {
                var hasLifecycleMethods = ObserverClassCache.hasEventMethods[observerClass]
                if (hasLifecycleMethods == null) {
                    val declaredMethods = try {
                        observerClass.declaredMethods
                    } catch (e: NoClassDefFoundError) {
                        throw IllegalArgumentException(
                            "The observer class has some methods that use newer APIs "
                                + "which are not available in the current OS version. Lifecycles cannot access even "
                                + "other methods so you should make sure that your observer classes only access "
                                + "framework classes that are available in your min API level OR use lifecycle:compiler"
                                + " annotation processor.", e
                        )
                    }
                    hasLifecycleMethods = declaredMethods.any { it.getAnnotation(OnLifecycleEvent::class.java) != null }

                    // Annotated methods keep this class reflective. Otherwise the negative result
                    // is cached so the method scan is not repeated.
                    if (hasLifecycleMethods) {
                        ObserverClassCache.cacheAnnotatedMethods(observerClass, declaredMethods)
                    } else {
                        ObserverClassCache.hasEventMethods[observerClass] = false
                    }
                }
                if (!hasLifecycleMethods) {
                    var handlers: MutableList<Constructor<out GeneratedAdapter>>? = null
                    val superclass = observerClass.superclass
                    // If any observer ancestor resolves to reflection, this class does too, so
                    // adapters and reflection are not mixed for one class.
                    if (superclass != null && LifecycleObserver::class.java.isAssignableFrom(superclass)) {
                        if (resolveObserverKind(superclass) == REFLECTIVE_CALLBACK) {
                            mInfoCache[observerClass] = callType
                            return callType
                        }
                        handlers = ArrayList(mCallbackMap[superclass]!!)
                    }
                    for (observerInterface in observerClass.interfaces) {
                        if (observerInterface == null ||
                            !LifecycleObserver::class.java.isAssignableFrom(observerInterface)
                        ) {
                            continue
                        }
                        if (resolveObserverKind(observerInterface) == REFLECTIVE_CALLBACK) {
                            mInfoCache[observerClass] = callType
                            return callType
                        }
                        if (handlers == null) handlers = ArrayList()
                        handlers.addAll(mCallbackMap[observerInterface]!!)
                    }
                    // Example: an unannotated class whose only observer ancestor is an interface
                    // with a generated adapter gets that one constructor and GENERATED_CALLBACK.
                    // With no observer ancestors, handlers stays null and the class remains
                    // reflective.
                    if (handlers != null) {
                        mCallbackMap[observerClass] = handlers
                        callType = GENERATED_CALLBACK
                    }
                }
            }
        }
        mInfoCache[observerClass] = callType
        return callType
    }


}
