/*
 * Implements ZoomImpl for camera zoom-ratio control. It also has constructors for other camera
 * helpers that reuse its two fields, an untyped state object and a boolean flag. The CameraSpecs
 * constructor stores the zoom-ratio range in state and sets the flag when the device lists
 * settings override 1. getMinZoom and getMaxZoom cast state back to a Range, so they work only on
 * instances built that way. addRequestOption always requests a zoom ratio of 1.0 and, with the
 * flag set on API 34 or later, that override.
 */
package unnamed;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.util.Range;

import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk;
import androidx.camera.core.internal.compat.quirk.LowMemoryQuirk;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public final class ZoomControl implements ZoomImpl
{
    /**
     * Its type depends on the constructor: a Range, a MemberAccessor, a QuirkList, a StateHolder
     * or a plain Object.
     */
    public final Object state;
    public boolean overrideSupported;
    
    public ZoomControl(final CameraSpecs specs) {
        boolean supported = false;
        this.overrideSupported = false;
        this.state = (Range) specs.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        // CONTROL_AVAILABLE_SETTINGS_OVERRIDES exists only from API 34, so on older devices the
        // flag stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            final ViewModelKeys characteristics = specs.characteristics;
            final CameraCharacteristics.Key<int[]> key = CameraCharacteristics.CONTROL_AVAILABLE_SETTINGS_OVERRIDES;
            final int[] overrides = ((CameraCharacteristics) characteristics.value).get(key);
            if (overrides != null) {
                for (final int override : overrides) {
                    // One match is enough to set the flag.
                    if (override == CameraMetadata.CONTROL_SETTINGS_OVERRIDE_ZOOM) {
                        supported = true;
                        break;
                    }
                }
            }
        }
        this.overrideSupported = supported;
    }

    // The low-light boost AE mode is reported only after API 34
    public static boolean isLowLightBoostSupported(final CameraSpecs specs) {
        // API 34 itself also returns false, so the check passes only from API 35.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return false;
        }
        final int[] modes = (int[]) specs.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (modes != null) {
            for (final int mode : modes) {
                if (mode == CameraMetadata.CONTROL_AE_MODE_ON_LOW_LIGHT_BOOST_BRIGHTNESS_PRIORITY) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final float getMaxZoom() {
        // The raw Range needs a cast to Float; for a range of 1.0 to 10.0 this returns 10.0.
        return (Float) ((Range) this.state).getUpper();
    }
    
    @Override
    public final void addRequestOption(final RequestOptions options) {
        options.setOption(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f);
        // The SDK check is repeated because the CONTROL_SETTINGS_OVERRIDE request key exists only
        // from API 34.
        if (this.overrideSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            options.setOption(CaptureRequest.CONTROL_SETTINGS_OVERRIDE, CameraMetadata.CONTROL_SETTINGS_OVERRIDE_ZOOM);
        }
    }
    
    @Override
    public final float getMinZoom() {
        return (Float) ((Range) this.state).getLower();
    }
    
    /**
     * Requests always carry a ratio of 1.0, so there is nothing to reset, and capture results are
     * ignored.
     */
    @Override
    public final void resetZoom() {
    }
    
    @Override
    public final void onCaptureResult(final TotalCaptureResult totalCaptureResult) {
    }

    /**
     * Stores the given accessor and flag as they are, with no checks.
     */
    public ZoomControl(final MemberAccessor state, final boolean overrideSupported) {
        this.state = state;
        this.overrideSupported = overrideSupported;
    }

    /**
     * Takes the shared QuirkList as state. The flag records whether that list contains
     * IncorrectJpegMetadataQuirk.
     */
    public ZoomControl(final Executor executor, final CameraCharacteristics characteristics) {
        final QuirkList quirks = QuirkRegistry.quirks;
        if (QuirkRegistry.quirks.get(LowMemoryQuirk.class) != null) {
            new OrderedExecutor(executor);
        }
        this.state = quirks;
        this.overrideSupported = ((QuirkList) this.state).contains(IncorrectJpegMetadataQuirk.class);
    }

    /**
     * Starts with the flag false and a new StateHolder as state.
     */
    public ZoomControl(final CameraControlHost host) {
        this.overrideSupported = false;
        this.state = new StateHolder((byte)12);
    }

    /**
     * Registers the capture listener with the host only when low-light boost is supported, which
     * means API 35 or later with AE mode 6 listed.
     */
    public ZoomControl(final CameraControlHost host, final CameraSpecs specs) {
        new AtomicInteger(-1);
        this.state = new Object();
        final boolean lowLightBoost = isLowLightBoostSupported(specs);
        new ObservableValue(Integer.valueOf(-1));
        final CaptureListener listener = new CaptureListener();
        if (lowLightBoost) {
            host.addCaptureCallback(listener);
        }
    }
}
