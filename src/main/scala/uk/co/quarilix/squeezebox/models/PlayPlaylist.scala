/*
 * Carries a player id, playlist URL and playlist name, compared field by field.
 */
package uk.co.quarilix.squeezebox.models

case class PlayPlaylist(playerId: String, playlistUrl: String, playlistName: String)
