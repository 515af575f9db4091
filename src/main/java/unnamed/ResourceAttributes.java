/*
 * Wraps three untyped slots whose meaning depends on which methods the caller uses. For styled
 * attributes, context holds a Context and attributes holds a TypedArray; the getters resolve
 * colors, drawables and fonts through their resource ids before falling back to the TypedArray.
 * For createEncoder, attributes is a set of supported encodings. For get, the slots hold providers
 * that are combined into an EncoderSpec. Each method casts the fields, so callers must only use
 * methods that match how the object was built.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import java.io.IOException;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ResourceAttributes implements ResourceLoader {
  /**
   * Holds a TypedArray, a Set of encodings or a TaskUploaderProvider, depending on how the object
   * is used.
   */
  public Object attributes;
  public Object context;
  public static ResourceAttributes instance;
  /**
   * loadFont creates and keeps a TypedValue here on first use; in other uses it holds an
   * EncoderSpec or a SensorAlertHub.
   */
  public Object extra;

  public ResourceAttributes(Object context, Object attributes, Object extra) {
    this.context = context;
    this.attributes = attributes;
    this.extra = extra;
  }

  public ResourceAttributes() {
  }

  public ResourceAttributes(Context context, TypedArray typedArray) {
    this.context = context;
    this.attributes = typedArray;
  }

  /**
   * Passes 0 as the default style resource; the TypedArray this returns must later be released
   * through recycle.
   */
  public static ResourceAttributes obtain(Context context, AttributeSet set, int[] attrs, int defStyleAttr) {
    return new ResourceAttributes(
        context,
        context.obtainStyledAttributes(set, attrs, defStyleAttr, 0));
  }

  public final ColorStateList getColorStateList(int index) {
    ColorStateList list;
    int resourceId;
    TypedArray typedArray = (TypedArray) this.attributes;
    // A resource id of 0 means the value is not a reference, so the loader is skipped; if the
    // loader returns null, the TypedArray supplies the color instead.
    if (typedArray.hasValue(index)
        && (resourceId = typedArray.getResourceId(index, 0)) != 0
        && ((list = ColorStateListLoader.load((Context)this.context, resourceId)) != null)) {
      return list;
    }
    return typedArray.getColorStateList(index);
  }

  public final Drawable getDrawable(int index) {
    int resourceId;
    TypedArray typedArray = (TypedArray) this.attributes;
    if (typedArray.hasValue(index)
        && (resourceId = typedArray.getResourceId(index, 0)) != 0) {
      return DrawableLoader.load((Context)this.context, resourceId);
    }
    return typedArray.getDrawable(index);
  }

  /**
   * Unlike getDrawable, this returns null when there is no resource id instead of falling back.
   * Holding the manager's lock serializes access to its resource manager.
   */
  public final Drawable getCachedDrawable(int index) {
    if (((TypedArray) this.attributes).hasValue(index)
        && (index = ((TypedArray) this.attributes).getResourceId(index, 0)) != 0) {
      DrawableManager manager = DrawableManager.get();
      Context context = (Context) this.context;
      synchronized (manager) {
        return manager.resourceManager.getDrawable(context, index, true);
      }
    }
    return null;
  }

  public final Typeface loadFont(int id, int bold, FontCallback callback) {
    TypedValue typedValue;
    Typeface cached;
    // On entry, id is an attribute index; this line overwrites it with the font resource id that
    // the attribute references.
    id = ((TypedArray) this.attributes).getResourceId(id, 0);
    if (id == 0) {
      return null;
    }
    // The same TypedValue is reused on later calls instead of allocating a new one each time.
    typedValue = (TypedValue) this.extra;
    if (typedValue == null) {
      typedValue = new TypedValue();
      this.extra = typedValue;
    }
    Context context = (Context) this.context;
    ThreadLocal<?> threadLocal = ThreadLocalStore.local;
    if (context.isRestricted()) {
      return null;
    }
    Resources resources = context.getResources();
    resources.getValue(id, typedValue, true);
    CharSequence file = typedValue.string;
    if (file == null) {
      throw new Resources.NotFoundException("Resource \""
          + resources.getResourceName(id) + "\" ("
          + Integer.toHexString(id) + ") is not a Font: "
          + typedValue);
    }
    String filename = file.toString();
    // Only files under res/ are loaded; any other path reports failure through the callback.
    if (!filename.startsWith("res/")) {
      callback.onFailure();
      return null;
    }
    int cookie = typedValue.assetCookie;
    MemoryCache cache = TypefaceLoader.cache;
    // The key includes the asset cookie and the bold value, so the same file requested with a
    // different bold argument is cached under a separate entry.
    String key = TypefaceLoader.cacheKey(resources, id, filename, cookie, bold);
    Typeface cachedTypeface = (Typeface) cache.get(key);
    if (cachedTypeface != null) {
      // Even when the typeface is already cached, the callback is posted to the main looper, so it
      // runs after this method returns.
      new Handler(Looper.getMainLooper()).post(new CallbackRunnable(callback, cachedTypeface, (byte) 28));
      return cachedTypeface;
    }
    try {
      // XML files describe a font family and are passed to createFromFamily together with the
      // callback; other files are loaded directly and cached here.
      if (filename.toLowerCase().endsWith(".xml")) {
        XmlPullParser parser = resources.getXml(id);
        FontFamilyNode node = FontXmlParser.parse(parser, resources);
        if (node == null) {
          Log.e("ResourcesCompat", "Failed to find font-family tag");
          callback.onFailure();
          return null;
        }
        return TypefaceLoader.createFromFamily(context, node, resources, id, filename, typedValue.assetCookie, bold, callback);
      }
      cached = TypefaceLoader.impl.createFromFontFile(context, resources, id, filename);
      if (cached != null) {
        cache.put(TypefaceLoader.cacheKey(resources, id, filename, typedValue.assetCookie, bold), cached);
        new Handler(Looper.getMainLooper()).post(new CallbackRunnable(callback, cached, (byte) 28));
        return cached;
      }
    } catch (XmlPullParserException e) {
      Log.e("ResourcesCompat", "Failed to parse xml resource ".concat(filename), e);
    } catch (IOException e) {
      Log.e("ResourcesCompat", "Failed to read xml resource ".concat(filename), e);
    }
    // Reached when direct loading returns null or when reading or parsing the XML throws.
    callback.onFailure();
    return null;
  }

  /**
   * Creates an encoder only if the encoding is in the supported set; otherwise it logs the
   * supported encodings and returns null.
   */
  public final TextEncoder createEncoder(Encoding encoding, EncodingOptions encodingOptions) {
    Set set = (Set) this.attributes;
    if (set.contains(encoding)) {
      return new TextEncoder((EncodingTable) this.context, encoding, encodingOptions, (EncoderSpec) this.extra);
    } else {
      Logger.log("%s is not supported byt this factory. Supported encodings are: %s.", new Object[]{encoding, set});
    }
    return null;
  }

  public final void recycle() {
    ((TypedArray) this.attributes).recycle();
  }

  @Override
  public final Object get() {

    // Each call builds a new ResultCache and ByteTag and takes new values from all three
    // providers.
    ResultCache resultCache = new ResultCache();
    ByteTag byteTag = new ByteTag((byte)9);

    TaskSchedulerProvider schedulerProvider = (TaskSchedulerProvider) this.context;
    TaskScheduler scheduler = (TaskScheduler) schedulerProvider.get();

    TaskUploaderProvider uploaderProvider = (TaskUploaderProvider) this.attributes;
    TaskUploader uploader = (TaskUploader) uploaderProvider.get();

    SensorAlertHub sensorAlertHub = (SensorAlertHub) this.extra;
    Object alertHub = sensorAlertHub.get();

    return new EncoderSpec(resultCache, byteTag, scheduler, uploader, (SensorAlertHub) alertHub);
  }
}
