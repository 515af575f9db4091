/*
 * Writes the Map returned by a bean's any-getter member into JSON output. The accessor fetches the
 * value. A serializer that is a Jackson MapSerializer is kept separately so the map can be written
 * without type information, and any other serializer is called through its generic serialize
 * method.
 */
package unnamed;


import java.util.Map;

public final class AnyGetterSerializer
{
    public final MemberAccessor accessor;
    public MapSerializer mapSerializer;
    public final PropertyInfo property;
    public PropertySerializer serializer;
    
    public AnyGetterSerializer(final PropertyInfo property, final MemberAccessor accessor, final PropertySerializer serializer) {
        this.accessor = accessor;
        this.property = property;
        this.serializer = serializer;
        // The type test is done once here, so each serializeAnyGetter call only checks for null.
        if (serializer instanceof MapSerializer) {
            this.mapSerializer = (MapSerializer)serializer;
        }
    }
    
    public final void serializeAnyGetter(final Object o, final JsonOutput output, final ProviderContext context) {
        final Object value = this.accessor.getValue(o);
        // A null any-getter result writes nothing.
        if (value == null) {
            return;
        }
        if (!(value instanceof Map)) {
            // A non-Map result is reported through the context with the member name and the actual
            // class. The throw that follows stops the method if reportProblem returns.
            context.reportProblem("Value returned by 'any-getter' " + accessor.getName() + "() not java.util.Map but " + value.getClass().getName());
            throw null;
        }
        final MapSerializer mapSerializer = this.mapSerializer;
        if (mapSerializer != null) {
            // Writes the map's entries without type information and skips the generic serializer.
            mapSerializer.serializeWithoutTypeInfo((Map)value, output, context);
            return;
        }
        this.serializer.serialize(value, output, context);
    }
}
