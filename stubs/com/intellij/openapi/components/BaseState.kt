// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Settings kept as properties with defaults; a value equal to its default is not stored. */
abstract class BaseState {
  private val properties = mutableListOf<StoredPropertyBase<*>>()

  protected fun <T> property(defaultValue: T): StoredPropertyBase<T> = property(defaultValue) { it == defaultValue }

  protected fun <T> property(defaultValue: T, isDefault: (T) -> Boolean): StoredPropertyBase<T> =
    StoredPropertyBase(defaultValue, isDefault).also { properties.add(it) }

  protected fun string(defaultValue: String? = null): StoredPropertyBase<String?> = property(defaultValue)

  fun copyFrom(state: BaseState) {
    properties.forEachIndexed { i, p -> @Suppress("UNCHECKED_CAST") (p as StoredPropertyBase<Any?>).value = state.properties[i].value }
  }

  /** The stored values, as the settings file would hold them: name="value", nested states in braces. */
  override fun toString(): String =
    properties.filter { !it.isDefaultValue() || it.value is BaseState }.joinToString(" ") {
      if (it.value is BaseState) "${it.name}={${it.value}}" else "${it.name}=\"${it.value}\""
    }
}

open class StoredPropertyBase<T>(defaultValue: T, private val isDefault: (T) -> Boolean) : ReadWriteProperty<BaseState, T> {
  var name: String = ""
  var value: T = defaultValue

  fun isDefaultValue(): Boolean = isDefault(value)

  operator fun provideDelegate(thisRef: BaseState, property: KProperty<*>): StoredPropertyBase<T> = also { name = property.name }

  override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

  override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
    this.value = value
  }
}
