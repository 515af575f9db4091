package unnamed;

public final class ThrowingHandler2 implements ErrorHandler {

  public static final ThrowingHandler2 INSTANCE = new ThrowingHandler2();

  static {
    // On class load, wraps TypeHolder over a Factory, indexing and rewrapping the result twice
    // before registering it.
    Registry.register(Registry.wrap(TypeHolder.class, Registry.withIndex(Registry.wrap(TypeHolder.class, Registry.withIndex(Registry.wrap(TypeHolder.class, new Factory(3)), 4)), 5)));
  }

  /**
   * Never returns normally: throws whatever Exceptions.forValue builds from value, ignoring extra.
   */
  @Override
  public final void handle(Object value, Object extra) {
    throw Exceptions.forValue(value);
  }

}
