/*
 * Holds a single shared handler whose reject always throws an exception built from the rejected
 * value, and registers a TypeHolder binding when the class is loaded.
 */
package unnamed;

public final class ThrowingHandler implements ErrorHandler {
  public static final ThrowingHandler INSTANCE;

  @Override
  public final void reject(Object value, Object extra) {
    throw Exceptions.fromValue(value);
  }

  static {
    ThrowingHandler instance = new ThrowingHandler();
    INSTANCE = instance;

    Registry.register(Registry.bind(TypeHolder.class, Registry.withIndex(Registry.bind(TypeHolder.class, new RegistrableId(1)), 2)));
  }
}
