/*
 * The activity the host's WryActivity builds on; lifecycleRegistry mirrors the lifecycle's
 * current state for callers that read it as a field.
 */
package unnamed

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

open class HostActivity : ComponentActivity() {
    class LifecycleStateHolder {
        @JvmField var state: Lifecycle.State = Lifecycle.State.INITIALIZED
    }

    @JvmField val lifecycleRegistry = LifecycleStateHolder()

    init {
        lifecycle.addObserver(LifecycleEventObserver { _, _ -> lifecycleRegistry.state = lifecycle.currentState })
    }
}
