/*
 * Immutable value of three strings; case-class equality compares all three fields.
 */
package uk.co.quarilix.squeezebox.models

case class Playlist(id: String, url: String, name: String)
