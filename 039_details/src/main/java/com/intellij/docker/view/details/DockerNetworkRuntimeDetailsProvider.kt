/*
 * Builds the details panel of a Docker network and keeps it in step with the engine. Each
 * getComponent call drops the cached inspection and fetches a new one. The result is applied on
 * the EDT, filling the property labels and the container table, or showing an error label instead.
 * Connect asks for a container, disconnect uses the selected row, and both show any error and then
 * reload once the engine's future completes.
 */
package com.intellij.docker.view.details

import com.github.dockerjava.api.model.Network
import com.intellij.docker.i18n.DockerBundle.message
import com.intellij.docker.runtimes.DockerNetworkRuntimeImpl
import com.intellij.docker.runtimes.DockerRuntimeDetailsProvider
import com.intellij.openapi.ui.Messages
import com.intellij.ui.components.JBLabel
import com.intellij.ui.table.JBTable
import com.intellij.util.concurrency.EdtExecutorService
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridLayout
import java.util.concurrent.CompletableFuture
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.table.DefaultTableModel

/**
 * The details of a network node: its inspection, and the containers on it, which are connected and
 * disconnected from here.
 */
class DockerNetworkRuntimeDetailsProvider(val runtime: DockerNetworkRuntimeImpl) : DockerRuntimeDetailsProvider {
  private val properties = JPanel(GridLayout(0, 1))
  /**
   * Starts with zero rows; cells are read-only, so membership changes only through the buttons.
   */
  private val containers = object : DefaultTableModel(arrayOf(message("DockerNetworkRuntimeDetails.column.container"),
                                                              message("DockerNetworkRuntimeDetails.column.address")), 0) {
    override fun isCellEditable(row: Int, column: Int): Boolean = false
  }
  private val containersTable = JBTable().apply { model = containers }
  private var containerIds: List<String> = emptyList()
  /**
   * Lazy, so the buttons and layout are built once, on the first getComponent.
   */
  private val panel by lazy { createPanel() }

  override fun getComponent(): JComponent {
    reload()
    return panel
  }

  private fun createPanel(): JComponent {
    val connect = JButton(message("DockerNetworkRuntimeDetails.connect")).apply { addActionListener { connect() } }
    val disconnect = JButton(message("DockerNetworkRuntimeDetails.disconnect")).apply { addActionListener { disconnect() } }
    val buttons = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
      add(connect)
      add(disconnect)
    }
    return JPanel(BorderLayout()).apply {
      add(properties, BorderLayout.NORTH)
      add(containersTable, BorderLayout.CENTER)
      add(buttons, BorderLayout.SOUTH)
    }
  }

  private fun connect() {
    val container = Messages.showInputDialog(null, message("DockerNetworkRuntimeDetails.connect.prompt"),
                                             message("DockerNetworkRuntimeDetails.connect.title"), null)
    // Cancel gives null, and a blank entry counts as cancel; neither sends a request.
    if (container.isNullOrBlank()) return
    afterChange(runtime.connectContainer(container.trim(), null), message("DockerNetworkRuntimeDetails.connect.title"))
  }

  private fun disconnect() {
    val row = containersTable.selectedRow
    // -1 means no row is selected.
    if (row < 0) return
    afterChange(runtime.disconnectContainer(containerIds[row]), message("DockerNetworkRuntimeDetails.disconnect"))
  }

  private fun afterChange(change: CompletableFuture<Boolean>, title: String) {
    // The handler runs on the EDT; the cause's message is preferred, which unwraps a
    // CompletionException, and the reload follows success and failure alike.
    change.whenCompleteAsync({ _, error ->
      if (error != null) Messages.showErrorDialog((error.cause ?: error).message, title)
      reload()
    }, EdtExecutorService.getInstance())
  }

  private fun reload() {
    runtime.forgetInspection()
    runtime.promiseInspection().whenCompleteAsync({ network, error ->
      if (error == null) show(network)
      else {
        // On failure the id list and the rows are both emptied, so no stale row can be picked for
        // disconnect.
        properties.removeAll()
        containerIds = emptyList()
        containers.rowCount = 0
        properties.add(JBLabel((error.cause ?: error).message ?: error.toString()))
        properties.revalidate()
      }
    }, EdtExecutorService.getInstance())
  }

  private fun show(network: Network) {
    val subnets = network.ipam?.config.orEmpty().joinToString(", ") { listOfNotNull(it.subnet, it.gateway).joinToString(" via ") }
    properties.removeAll()
    // Each key picks the message DockerNetworkRuntimeDetails.<key> with the value as its
    // parameter; a null internal or attachable shows as false, and the id is cut to 12 characters.
    for ((key, value) in listOf("name" to network.name, "id" to network.id.take(12), "driver" to network.driver, "scope" to network.scope,
                                "internal" to (network.internal == true), "attachable" to (network.isAttachable == true), "subnet" to subnets)) {
      properties.add(JBLabel(message("DockerNetworkRuntimeDetails.$key", value)))
    }
    val members = network.containers.orEmpty().entries.toList()
    // Ids take the same order as the rows added below, so a selected row index picks its container
    // in disconnect.
    containerIds = members.map { it.key }
    containers.rowCount = 0
    for ((id, config) in members) {
      // a container the tree does not hold yet shows by its short id
      val name = runtime.findRuntimeById(id)?.agentApplication?.uniqueName ?: id.take(12)
      containers.addRow(arrayOf(name, config.ipv4Address))
    }
  }
}
