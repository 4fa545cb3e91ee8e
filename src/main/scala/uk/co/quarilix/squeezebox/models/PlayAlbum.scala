/*
 * Holds a player id with an album title and artist, all plain strings.
 */
package uk.co.quarilix.squeezebox.models

case class PlayAlbum(playerId: String, title: String, artist: String)
