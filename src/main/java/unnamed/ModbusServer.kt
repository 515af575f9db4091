/*
 * The app's Modbus TCP server. Reads of holding and input registers are served from the register
 * banks that applyRegisterPatches fills; a write of one or more holding registers becomes the
 * pending command (a ticket and its values) that the page takes and finishes, and only then does
 * the client get its response, or the Modbus exception code the page gave.
 */
package unnamed

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.EnumMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import tms.zipptork.modbus.ConfigureModbusArgs

/**
 * HOLDING is read by function 3 and INPUT by function 4; each bank holds 65536 registers.
 */
enum class RegisterBank { HOLDING, INPUT }

/** The page's answer to a pending command: success, or the exception code in error (1..8). */
class ModbusCommandResult(
    @JvmField val sequence: Long,
    @JvmField val success: Boolean,
    @JvmField val error: Int,
    @JvmField val revision: Long
)

class CommandSnapshot(val commandTicket: String, val values: IntArray)

/** The register banks and the one pending write command, guarded by lock. */
class ModbusState {
    /**
     * Guards the banks and the three pending fields together, so a command's ticket, values and
     * future are set or cleared as one.
     */
    val lock = Any()
    var pendingTicket: String? = null
    /**
     * Holds the write's address followed by its values: a function 6 write of 7 to address 40
     * gives [40, 7].
     */
    var pendingValues: IntArray? = null
    internal var pendingResult: CompletableFuture<ModbusCommandResult>? = null
    /**
     * Every bank is sized to the full 16-bit address space, so any address the checks allow
     * indexes it directly.
     */
    internal val banks = EnumMap<RegisterBank, IntArray>(RegisterBank::class.java).apply {
        for (bank in RegisterBank.entries) put(bank, IntArray(65536))
    }

    /**
     * Patches apply in list order, so a later patch overwrites an earlier one at the same address.
     * Holding the lock makes a concurrent register read see the batch wholly or not at all.
     */
    fun applyPatches(patches: List<ModbusRegisterPatch>) {
        synchronized(lock) {
            for (patch in patches) {
                val registers = banks.getValue(patch.bank)
                patch.values.forEachIndexed { index, value -> registers[patch.address + index] = value }
            }
        }
    }
}

/**
 * CONNECTED is set when a client is accepted. It falls back to LISTENING once the last client
 * leaves, unless the server has been stopped.
 */
enum class TcpState { STOPPED, LISTENING, CONNECTED, FAILED }

class TcpStatus(val state: TcpState, val error: String?)
class TransportStatus(val tcp: TcpStatus, val localIpAddresses: List<String>)

class TransportState {
    @Volatile var modbusState: ModbusState? = null

    fun status(): TransportStatus {
        val server = ModbusRuntime.server
        // With no server, the transport reports STOPPED and no error.
        val tcp = server?.let { TcpStatus(it.state, it.error) } ?: TcpStatus(TcpState.STOPPED, null)
        return TransportStatus(tcp, localIpAddresses())
    }

    /**
     * Only IPv4 addresses of interfaces that are up and not loopback are listed. Any failure while
     * enumerating gives an empty list.
     */
    private fun localIpAddresses(): List<String> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
    }.getOrDefault(emptyList())
}

object TransportController {
    private val state = TransportState()

    @JvmStatic
    fun init(context: Context) {
        ModbusRuntime.attach(context)
    }

    @JvmStatic
    fun supplier(): TransportState = state

    /** Keeps the register banks across configurations and (re)starts the server with the options. */
    @JvmStatic
    fun configure(config: ConfigureModbusArgs) {
        // The state is created once under the monitor, so concurrent configures share one
        // ModbusState and the registers survive reconfiguration.
        val modbus = synchronized(state) { state.modbusState ?: ModbusState().also { state.modbusState = it } }
        ModbusRuntime.configure(
            ServerOptions(config.bindAddress, config.port, config.unitId, config.service.keepAwake),
            modbus,
            config.service.foregroundEnabled
        )
    }

    /** Answers the pending command; false when the ticket is not the current one. */
    @JvmStatic
    fun completeCommand(ticket: String, result: ModbusCommandResult): Boolean = synchronized(state) {
        // Locks state and then modbus.lock. Returns false when nothing was configured or when the
        // ticket no longer matches, for example after the server's timeout has cleared it.
        val modbus = state.modbusState ?: return false
        synchronized(modbus.lock) {
            if (ticket != modbus.pendingTicket) return false
            val pending = modbus.pendingResult
            modbus.pendingTicket = null
            modbus.pendingValues = null
            // The pending fields are cleared before the future completes, so the next write can
            // become pending as soon as the waiting client thread resumes.
            modbus.pendingResult = null
            pending?.complete(result)
            true
        }
    }
}

class ServerOptions(
    @JvmField val bindAddress: String,
    @JvmField val port: Int,
    @JvmField val unitId: Int,
    @JvmField val keepAwake: Boolean
)

/** The process's server and the foreground service's view of it. */
object ModbusRuntime {
    @JvmField val lock = Any()
    /**
     * While this is true, FutureCanceller leaves the server running.
     */
    @JvmField var running = false
    @JvmField var generation = 0L
    /**
     * Counts connected clients across servers: each accept adds one and each closed client takes
     * one off, never below zero.
     */
    @JvmField var activeCount = 0
    @JvmField val executor: ExecutorService = Executors.newCachedThreadPool()
    @JvmField @Volatile var server: ModbusServer? = null
    private var options: ServerOptions? = null
    private var modbus: ModbusState? = null
    private var context: Context? = null

    @JvmStatic
    fun attach(context: Context) {
        // Only the application context is kept.
        synchronized(lock) { this.context = context.applicationContext }
    }

    fun configure(options: ServerOptions, modbus: ModbusState, foreground: Boolean) {
        synchronized(lock) {
            this.options = options
            this.modbus = modbus
        }
        // Called outside the lock, since startServer takes the lock itself.
        startServer(foreground)
    }

    /** Replaces the running server with one on the configured options; without options it does nothing. */
    @JvmStatic
    fun startServer(foreground: Boolean) {
        val next = synchronized(lock) {
            val options = options ?: return
            val current = server
            // Options are compared by identity. TransportController.configure builds a fresh
            // ServerOptions on each call, so each of its calls replaces the server; only a
            // repeated startServer with the same options reuses the server, updating just its
            // foreground flag. A FAILED server is replaced.
            if (current != null && current.options === options && current.state != TcpState.FAILED) {
                current.foreground = foreground
                return
            }
            // The old server is stopped under the lock, waiting up to a second for its accept
            // loop, so its port is free before the new server binds.
            current?.stop()
            ModbusServer(options, modbus!!, foreground).also { server = it }
        }
        // Binding happens outside the lock. A bind failure leaves the new server FAILED rather
        // than throwing.
        next.start(executor)
    }
}

/** Cancels its future; given the Modbus runtime, stops the foreground server once the service that ran it is gone. */
class FutureCanceller(private val target: Any, kind: Byte) : Runnable {
    /**
     * A target that is not a Future cannot be cancelled and gives false.
     */
    fun cancel(mayInterruptIfRunning: Boolean): Boolean = (target as? Future<*>)?.cancel(mayInterruptIfRunning) ?: false

    override fun run() {
        val runtime = target as? ModbusRuntime
        if (runtime == null) {
            cancel(false)
            return
        }
        synchronized(runtime.lock) {
            val server = runtime.server
            // The server is stopped only when the runtime is not running and the current server is
            // a foreground one. Clearing server first makes status report STOPPED.
            if (runtime.running || server == null || !server.foreground) return
            runtime.server = null
            server.stop()
        }
    }
}

class ModbusServer(@JvmField val options: ServerOptions, private val modbus: ModbusState, @Volatile var foreground: Boolean) {
    @Volatile var state = TcpState.STOPPED
    @Volatile var error: String? = null
    private var serverSocket: ServerSocket? = null
    private val clients = Collections.synchronizedSet(HashSet<Socket>())
    @Volatile private var stopped = false
    @Volatile private var acceptTask: Future<*>? = null

    fun start(executor: ExecutorService) {
        try {
            val socket = ServerSocket()
            // Address reuse is enabled before binding, so a restart can bind a port whose old
            // connections are still closing.
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(InetAddress.getByName(options.bindAddress), options.port))
            serverSocket = socket
            state = TcpState.LISTENING
            // The accept loop runs on the shared executor; stop waits on this future.
            acceptTask = executor.submit { acceptLoop(socket, executor) }
        } catch (e: Exception) {
            state = TcpState.FAILED
            // An exception with no message is reported by its class name, so error is set for
            // every failed start.
            error = e.message ?: e.javaClass.simpleName
        }
    }

    fun stop() {
        // stopped is set first so that the accept error caused by closing the socket is not
        // recorded as FAILED, and so that the serving loops and their cleanup see the stop.
        stopped = true
        runCatching { serverSocket?.close() }
        // The port is released once the accept loop has left accept(), so a new server can bind it.
        runCatching { acceptTask?.get(1, TimeUnit.SECONDS) }
        // Closing each client socket ends its serve loop, either through the read error or through
        // the stopped check.
        synchronized(clients) { clients.forEach { runCatching { it.close() } } }
        state = TcpState.STOPPED
    }

    private fun acceptLoop(socket: ServerSocket, executor: ExecutorService) {
        while (!stopped) {
            val client = try { socket.accept() } catch (e: Exception) {
                // An accept error while running marks the server FAILED, and the next startServer
                // call then replaces it.
                if (!stopped) { state = TcpState.FAILED; error = e.message }
                return
            }
            clients.add(client)
            state = TcpState.CONNECTED
            synchronized(ModbusRuntime.lock) { ModbusRuntime.activeCount++ }
            // Each client is served on its own executor thread.
            executor.execute { serve(client) }
        }
    }

    private fun serve(client: Socket) {
        try {
            val connection = SocketConnection(client)
            val input = DataInputStream(connection)
            val output = client.getOutputStream()
            while (!stopped) {
                // The MBAP header: transaction id, protocol id, then the byte count of the unit id
                // and PDU that follow.
                val transaction = input.readUnsignedShort()
                val protocol = input.readUnsignedShort()
                val length = input.readUnsignedShort()
                // The length must cover the unit id and at least a function code, and be at most
                // 254; outside that range the connection is closed. A read request gives length 6:
                // one unit byte and a 5-byte PDU.
                if (length !in 2..254) return
                val unit = input.readUnsignedByte()
                val pdu = ByteArray(length - 1)
                input.readFully(pdu)
                connection.flushFrameLog()
                // A frame of another protocol is consumed and gets no response.
                if (protocol != 0) continue
                val response = handle(pdu)
                val frame = ByteArrayOutputStream()
                frame.write(byteArrayOf((transaction shr 8).toByte(), transaction.toByte(), 0, 0))
                // The reply echoes the transaction and unit ids with protocol 0. Its length counts
                // the unit byte, so a two-register read reply of 6 PDU bytes carries length 7.
                frame.write(byteArrayOf(((response.size + 1) shr 8).toByte(), (response.size + 1).toByte(), unit.toByte()))
                frame.write(response)
                output.write(frame.toByteArray())
                output.flush()
            }
        } catch (_: EOFException) {
        } catch (_: Exception) {
        } finally {
            runCatching { client.close() }
            clients.remove(client)
            synchronized(ModbusRuntime.lock) { if (ModbusRuntime.activeCount > 0) ModbusRuntime.activeCount-- }
            // Only an unstopped server returns to LISTENING, and only when no other client is
            // still connected.
            if (!stopped && clients.isEmpty()) state = TcpState.LISTENING
        }
    }

    /**
     * Reads a big-endian 16-bit value: bytes 0x01 0x2C give 300.
     */
    private fun word(pdu: ByteArray, offset: Int) =
        ((pdu[offset].toInt() and 0xff) shl 8) or (pdu[offset + 1].toInt() and 0xff)

    /**
     * Sets the high bit of the function code: function 3 with code 2 gives 0x83 0x02.
     */
    private fun exception(function: Int, code: Int) = byteArrayOf((function or 0x80).toByte(), code.toByte())

    /**
     * Unknown function codes get exception 1 (illegal function). Malformed requests get 3 (illegal
     * data value), and ranges past the last register get 2 (illegal data address).
     */
    internal fun handle(pdu: ByteArray): ByteArray {
        val function = pdu[0].toInt() and 0xff
        return when (function) {
            3, 4 -> {
                if (pdu.size < 5) return exception(function, 3)
                val address = word(pdu, 1)
                val count = word(pdu, 3)
                // 125 registers is 250 data bytes, which still fits the one-byte byte count
                // written below.
                if (count !in 1..125) return exception(function, 3)
                // Address 65500 with count 40 reaches 65540, past the 65536 registers, and fails
                // with code 2.
                if (address + count > 65536) return exception(function, 2)
                val bank = if (function == 3) RegisterBank.HOLDING else RegisterBank.INPUT
                val out = ByteArrayOutputStream()
                out.write(function)
                out.write(count * 2)
                synchronized(modbus.lock) {
                    val registers = modbus.banks.getValue(bank)
                    for (i in 0 until count) {
                        // ByteArrayOutputStream.write keeps the low 8 bits, so each register goes
                        // out high byte then low byte.
                        out.write(registers[address + i] shr 8)
                        out.write(registers[address + i] and 0xff)
                    }
                }
                out.toByteArray()
            }
            6 -> {
                if (pdu.size < 5) return exception(function, 3)
                // Function 6 offers [address, value] as the command. On success the reply echoes
                // the request's first five bytes: function, address and value. The bank itself is
                // not written here.
                command(function, intArrayOf(word(pdu, 1), word(pdu, 3))) ?: pdu.copyOfRange(0, 5)
            }
            16 -> {
                if (pdu.size < 6) return exception(function, 3)
                val address = word(pdu, 1)
                val count = word(pdu, 3)
                // The byte count must equal twice the register count, and the data must be
                // present: two registers need byte count 4 and a PDU of at least 10 bytes.
                if (count !in 1..123 || pdu[5].toInt() and 0xff != count * 2 || pdu.size < 6 + count * 2) {
                    return exception(function, 3)
                }
                if (address + count > 65536) return exception(function, 2)
                // Address 100 with values 7 and 8 gives [100, 7, 8].
                val values = IntArray(count + 1)
                values[0] = address
                for (i in 0 until count) values[i + 1] = word(pdu, 6 + i * 2)
                // A successful multiple write replies with function, address and count, which are
                // the first five request bytes.
                command(function, values) ?: pdu.copyOfRange(0, 5)
            }
            else -> exception(function, 1)
        }
    }

    /**
     * Offers a write (its address, then its values) as the pending command and waits for the
     * page's answer; null means success. A command already pending answers busy (6), and one the
     * page leaves unanswered fails (4).
     */
    private fun command(function: Int, values: IntArray): ByteArray? {
        val result = CompletableFuture<ModbusCommandResult>()
        val ticket: String
        synchronized(modbus.lock) {
            // One command can be pending across every connection sharing this state. A second
            // write gets exception 6 (server device busy) at once.
            if (modbus.pendingTicket != null) return exception(function, 6)
            // Tickets run modbus-1, modbus-2 and so on. The counter is shared by every server in
            // the process, so no two commands get the same ticket.
            ticket = "modbus-" + TICKETS.incrementAndGet()
            modbus.pendingTicket = ticket
            modbus.pendingValues = values
            modbus.pendingResult = result
        }
        val answer = try {
            // The serving thread blocks here until the page's answer completes the future or the
            // timeout passes.
            result.get(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: Exception) {
            synchronized(modbus.lock) {
                // Cleared only when the ticket is still ours, so an answer or a newer command that
                // has already replaced it is left alone.
                if (modbus.pendingTicket == ticket) {
                    modbus.pendingTicket = null
                    modbus.pendingValues = null
                    modbus.pendingResult = null
                }
            }
            return exception(function, 4)
        }
        if (answer.success) return null
        // An error outside 1..8, such as 0 or 11, is answered as 4 (server device failure).
        return exception(function, if (answer.error in 1..8) answer.error else 4)
    }

    companion object {
        private val TICKETS = AtomicLong()
        /**
         * A client waits up to 10 seconds for the page's answer before getting exception 4.
         */
        const val COMMAND_TIMEOUT_SECONDS = 10L
    }
}

// The frame reader's parts: SocketConnection reads each frame through these.

abstract class FrameInputStream : InputStream()

class CaptureStream : ByteArrayOutputStream()

class FrameCapture(@JvmField val limit: Int) {
    @JvmField val buffer = CaptureStream()
    @JvmField val mirror = CaptureStream()
}

class SocketInput(@JvmField val socket: Socket) {
    private val stream = socket.getInputStream()
    /**
     * Reads go straight to the socket's input stream; -1 means the peer has closed it.
     */
    fun read(b: ByteArray, off: Int, len: Int): Int = stream.read(b, off, len)
    fun read(): Int = stream.read()
}

object TransportLog {
    @JvmField val logger: java.util.logging.Logger = java.util.logging.Logger.getLogger("TmsModbus")
    /**
     * True when the TmsModbus logger is set to log FINE messages.
     */
    @JvmStatic fun isTraceEnabled(): Boolean = logger.isLoggable(java.util.logging.Level.FINE)
}

object ByteStrings {
    /**
     * Writes two lowercase hex digits per byte: 0x0A 0xFF gives 0aff.
     */
    @JvmStatic fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

object ErrorReporter {
    /**
     * Always throws, so callers can use it where a value is expected.
     */
    @JvmStatic fun raise(): Nothing = throw IllegalStateException("Frame capture still has open keys.")
}
