// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ide.rpc

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent

/** Names a backend component that a frontend shows in place. */
class ComponentDirectTransferId(val component: JComponent) {
  companion object {
    private val IDS = ConcurrentHashMap<Int, ComponentDirectTransferId>()
    private val NEXT = AtomicInteger()

    /** On the wire the component is a number; frontend and backend share the process here. */
    fun serializer(): KSerializer<ComponentDirectTransferId> = object : KSerializer<ComponentDirectTransferId> {
      override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ComponentDirectTransferId", PrimitiveKind.INT)
      override fun serialize(encoder: Encoder, value: ComponentDirectTransferId) =
        encoder.encodeInt(NEXT.incrementAndGet().also { IDS[it] = value })
      override fun deserialize(decoder: Decoder): ComponentDirectTransferId = IDS.remove(decoder.decodeInt())!!
    }
  }
}
