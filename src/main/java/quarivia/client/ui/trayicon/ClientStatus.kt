/*
 * Status values that decide whether the tray icon is lit, dark or blinking.
 */
package quarivia.client.ui.trayicon

enum class ClientStatus {
    OFF,
    READY,
    WORKING,
}
