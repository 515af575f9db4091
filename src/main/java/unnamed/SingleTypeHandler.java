/*
 * Provides a shared handler that throws the exception Exceptions.forValue builds from its first
 * argument.
 */
package unnamed;

public final class SingleTypeHandler implements ErrorHandler
{
    public static final SingleTypeHandler INSTANCE;
    
    public SingleTypeHandler() {
    }
    
    @Override
    public final void handle(final Object value, final Object extra) {
        throw Exceptions.forValue(value);
    }
    
    static {
        INSTANCE = new SingleTypeHandler();
        // Loading the class registers one TypeHolder wrap with index 2 over a wrapped Factory(1),
        // the two-level form of TypeRegistryHandler's chain.
        Registry.register(Registry.wrap(TypeHolder.class, Registry.withIndex(Registry.wrap(TypeHolder.class, new Factory(1)), 2)));
    }
}
