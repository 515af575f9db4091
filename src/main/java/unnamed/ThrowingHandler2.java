package unnamed;

public final class ThrowingHandler2 implements ErrorHandler {

  public static final ThrowingHandler2 INSTANCE = new ThrowingHandler2();

  static {
    // On class load, binds TypeHolder to a Factory, wrapping and rebinding the result twice before
    // installing it.
    TypeRegistry.install(TypeRegistry.bind(TypeHolder.class, TypeRegistry.wrap(TypeRegistry.bind(TypeHolder.class, TypeRegistry.wrap(TypeRegistry.bind(TypeHolder.class, new Factory(3)), 4)), 5)));
  }

  /**
   * Never returns normally: throws whatever Exceptions.create builds from rec, ignoring context.
   */
  @Override
  public final void fail(Object rec, Object context) {
    throw Exceptions.create(rec);
  }

}
