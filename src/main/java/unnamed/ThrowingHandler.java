/*
 * Holds a single shared handler whose handle always throws an exception built from the rejected
 * value, and registers a TypeHolder binding when the class is loaded.
 */
package unnamed;

public final class ThrowingHandler implements ErrorHandler {
  public static final ThrowingHandler INSTANCE;

  @Override
  public final void handle(Object value, Object extra) {
    throw Exceptions.forValue(value);
  }

  static {
    INSTANCE = new ThrowingHandler();

    Registry.register(Registry.wrap(TypeHolder.class, Registry.withIndex(Registry.wrap(TypeHolder.class, new Factory(1)), 2)));
  }
}
