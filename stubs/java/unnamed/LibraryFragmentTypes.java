/*
 * The library types that the Java library fragments in unnamed/ use (camera, insets, parcel,
 * font, future and serializer helpers; the app's features do not call these fragments). Each is
 * declared with only the members those files call.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.fonts.Font;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class BaseObject {}

interface ViewAnimationListener {
    void onAnimationStart();
    void onAnimationEnd();
    void onAnimationCancel();
}

class ActionBarContextView {
    Object visibilityAnim;
    static void makeVisible(ActionBarContextView view) {}
    static void setBaseVisibility(ActionBarContextView view, int visibility) {}
}

interface MemberAccessor {
    Object getValue(Object owner);
    String getName();
}

interface PropertyInfo {}

interface JsonOutput {}

interface ProviderContext {
    void reportProblem(String message);
}

interface PropertySerializer {
    void serialize(Object value, JsonOutput output, ProviderContext context);
}

class MapSerializer implements PropertySerializer {
    void serializeWithoutTypeInfo(Map value, JsonOutput output, ProviderContext context) {}

    @Override
    public void serialize(Object value, JsonOutput output, ProviderContext context) {}
}

class InsetsCompat {
    final WindowInsets insets;

    InsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    /**
     * The view argument is ignored in this stub; the androidx version also copies the root window
     * insets from the view when it is attached.
     */
    static InsetsCompat toCompat(WindowInsets insets, View view) {
        return new InsetsCompat(insets);
    }
}

class CutoutCompat {
    final DisplayCutout cutout;

    CutoutCompat(DisplayCutout cutout) {
        this.cutout = cutout;
    }
}

abstract class InsetsImplBase {
    final WindowInsets platformInsets;
    Object rootInsets;
    Object insetsState;

    InsetsImplBase(InsetsCompat owner, WindowInsets platformInsets) {
        this.platformInsets = platformInsets;
    }

    static boolean sameState(Object first, Object second) {
        return Objects.equals(first, second);
    }

    abstract InsetsCompat consumeDisplayCutout();

    abstract CutoutCompat getCutout();
}

abstract class LegacyInsetsImpl extends InsetsImplBase {
    LegacyInsetsImpl(InsetsCompat owner, WindowInsets platformInsets) {
        super(owner, platformInsets);
    }
}


@interface ConfigAttr {}

@interface ConfigProp {}

abstract class ParcelBase implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}

interface ResultEntry extends Parcelable {}

interface LinkEntry extends Parcelable {}

interface ExtraItem extends Parcelable {}

interface ProfileInfo extends Parcelable {}

/** Writes fields as (id, value) pairs inside a header whose length is filled in at the end. */
final class ParcelWriter {
    static int beginObjectHeader(Parcel parcel, int id) {
        parcel.writeInt(id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    static void finishObjectHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    static void writeString(Parcel parcel, int id, String value) {
        parcel.writeInt(id);
        parcel.writeString(value);
    }

    static void writeStringArray(Parcel parcel, int id, String[] value) {
        parcel.writeInt(id);
        parcel.writeStringArray(value);
    }

    static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
        parcel.writeInt(id);
        parcel.writeParcelable(value, flags);
    }

    static void writeTypedArray(Parcel parcel, int id, Parcelable[] value, int flags) {
        parcel.writeInt(id);
        parcel.writeTypedArray(value, flags);
    }
}

@SuppressWarnings("rawtypes")
class CreatorImpl implements Parcelable.Creator {
    CreatorImpl(byte kind) {}

    @Override
    public Object createFromParcel(Parcel source) {
        // Always gives null in this stub, whereas a Parcelable.Creator builds a new instance from
        // the data read out of the parcel.
        return null;
    }

    @Override
    public Object[] newArray(int size) {
        return new Object[size];
    }
}

interface ErrorHandler {
    void handle(Object value, Object extra);
}

final class Exceptions {
    static RuntimeException forValue(Object value) {
        return new IllegalStateException(String.valueOf(value));
    }
}

class TypeHolder {}

class Factory {
    Factory(int id) {}
}

final class Registry {
    static void register(Object entry) {}
    static Object wrap(Class<?> type, Object entry) { return entry; }
    static Object withIndex(Object entry, int index) { return entry; }
}

class SizedStore {
    final int size;

    SizedStore(int size) {
        this.size = size;
    }
}

class FontInfo {
    Uri uri;
    String variationSettings;
}

abstract class TypefaceCompatImpl {
    abstract Font getSystemFont(FontInfo fontInfo);

    Typeface createFromFontFile(Context context, Resources resources, int id, String path) {
        return null;
    }
}

final class TypefaceCompat {
    static Font firstFont(Typeface typeface) {
        return null;
    }
}

interface Promise {
    boolean set(Object value);
}

interface TrustedFuture {
    Object pendingToString(Promise promise);
}

interface ScheduledExecutor {
    ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit);
}

interface ObservableFuture {
    boolean isDone();
    void addListener(Runnable listener, Executor executor);
}

final class FutureUtils {
    static void propagate(ObservableFuture future, Promise promise) {}
}

class TimeoutTask implements Runnable {
    TimeoutTask(Promise promise, ObservableFuture future, long timeoutMillis) {}

    @Override
    public void run() {}
}

interface ZoomImpl {
    float getMaxZoom();
    float getMinZoom();
    void addRequestOption(RequestOptions options);
    void resetZoom();
    void onCaptureResult(TotalCaptureResult result);
}

abstract class CameraSpecs {
    ViewModelKeys characteristics;

    abstract Object get(CameraCharacteristics.Key<?> key);
}

interface RequestOptions {
    <T> void setOption(CaptureRequest.Key<T> key, T value);
}

interface CameraControlHost {
    void addCaptureCallback(CaptureListener listener);
}

class CaptureListener {}

class StateHolder {
    StateHolder(byte kind) {}
}

class ObservableValue {
    ObservableValue(Object value) {}
}

class OrderedExecutor {
    OrderedExecutor(Executor executor) {}
}


final class QuirkRegistry {
    static QuirkList quirks;
}

interface ResourceLoader {
    Object get();
}

interface FontCallback {
    void onFailure();
}

class Encoding {}

class EncodingOptions {}

final class ColorStateListLoader {
    static ColorStateList load(Context context, int id) {
        return context.getColorStateList(id);
    }
}

final class DrawableLoader {
    static Drawable load(Context context, int id) {
        return context.getDrawable(id);
    }
}

class ResourceManager {
    /**
     * Goes straight to the context here and ignores failIfNotKnown, unlike AppCompat's resource
     * manager, which also applies tints and loads vector and animated drawables.
     */
    Drawable getDrawable(Context context, int id, boolean failIfNotKnown) {
        return context.getDrawable(id);
    }
}

final class DrawableManager {
    private static final DrawableManager INSTANCE = new DrawableManager();
    final ResourceManager resourceManager = new ResourceManager();

    static DrawableManager get() {
        return INSTANCE;
    }
}

final class ThreadLocalStore {
    static final ThreadLocal<Object> local = new ThreadLocal<>();
}

interface MemoryCache {
    Object get(Object key);
    void put(Object key, Object value);
}

class FontFamilyNode {}

final class FontXmlParser {
    /**
     * Always gives null in this stub, whereas the androidx font parser returns the font family
     * entry read from the XML.
     */
    static FontFamilyNode parse(XmlPullParser parser, Resources resources) throws XmlPullParserException, IOException {
        return null;
    }
}

final class TypefaceLoader {
    static MemoryCache cache;
    static TypefaceCompatImpl impl;

    static String cacheKey(Resources resources, int id, String path, int cookie, int style) {
        return resources.getResourcePackageName(id) + '-' + path + '-' + cookie + '-' + id + '-' + style;
    }

    static Typeface createFromFamily(Context context, FontFamilyNode family, Resources resources, int id, String path,
            int cookie, int style, FontCallback callback) {
        return null;
    }
}

class CallbackRunnable implements Runnable {
    CallbackRunnable(FontCallback callback, Typeface typeface, byte kind) {}

    @Override
    public void run() {}
}


class ResultCache {}

class ByteTag {
    ByteTag(byte kind) {}
}

interface TaskSchedulerProvider {
    Object get();
}

interface TaskUploaderProvider {
    Object get();
}

interface TaskScheduler {}

interface TaskUploader {}

class EncoderSpec {
    EncoderSpec(ResultCache cache, ByteTag tag, TaskScheduler scheduler, TaskUploader uploader, SensorAlertHub hub) {}
}

class TextEncoder {
    TextEncoder(EncodingTable table, Encoding encoding, EncodingOptions options, EncoderSpec spec) {}
}
