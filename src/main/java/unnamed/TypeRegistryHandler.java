/*
 * Provides a single shared handler that throws the exception Exceptions.forValue builds from the
 * first argument, ignoring the second.
 */
package unnamed;

public final class TypeRegistryHandler implements ErrorHandler
{
    public static final TypeRegistryHandler INSTANCE;
    
    public TypeRegistryHandler() {
    }
    
    @Override
    public final void handle(final Object value, final Object extra) {
        throw Exceptions.forValue(value);
    }
    
    static {
        INSTANCE = new TypeRegistryHandler();
        // Loading the class also registers a chain of eight TypeHolder wraps. The innermost wraps
        // new Factory(1), and each outer wrap sits over withIndex applied with 2, then 3, up to 8.
        Registry.register(Registry.wrap(TypeHolder.class, Registry.withIndex(Registry.wrap(TypeHolder.class, Registry.withIndex(Registry.wrap(TypeHolder.class, Registry.withIndex(Registry.wrap(TypeHolder.class, Registry.withIndex(Registry.wrap(TypeHolder.class, Registry.withIndex(Registry.wrap(TypeHolder.class, Registry.withIndex(Registry.wrap(TypeHolder.class, Registry.withIndex(Registry.wrap(TypeHolder.class, new Factory(1)), 2)), 3)), 4)), 5)), 6)), 7)), 8)));
    }
}
