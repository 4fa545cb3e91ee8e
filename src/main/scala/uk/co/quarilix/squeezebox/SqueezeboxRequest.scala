/*
 * Models each command sent to a Squeezebox server as a sealed value whose `request` holds its
 * command-line text, built once at construction. Requests with parameters run player ids, names
 * and other text through Encoder.encode before building the string. Fixed requests are singleton
 * objects with constant strings.
 */
package uk.co.quarilix.squeezebox

import uk.co.quarilix.squeezebox.Encoder.encode

import scala.concurrent.duration.FiniteDuration

sealed abstract class SqueezeboxRequest(val request: String)

object SqueezeboxRequest {

  /**
   * Plain objects get no readable default toString, so each one supplies a readable name.
   */
  object Exit extends SqueezeboxRequest("exit") {
    override def toString: String = "Exit()"
  }

  object RebuildCache extends SqueezeboxRequest("wipecache") {
    override def toString: String = "WipeCache()"
  }

  object Rescan extends SqueezeboxRequest("rescan") {
    override def toString: String = "Rescan()"
  }

  /**
   * The trailing ? asks the server for the value; index is an Int, so it is not encoded.
   */
  case class PlayerId(index: Int) extends SqueezeboxRequest(s"player id $index ?")

  case class DisplayMessage(playerId: String, topLine: String, bottomLine: String, duration: FiniteDuration)
      extends SqueezeboxRequest(s"${encode(playerId)} display ${encode(topLine)} ${encode(bottomLine)} ${duration.toSeconds}")
  
  object DisplayMessage {
    // Shows the same message on both lines of the display.
    def apply(playerId: String, message: String, duration: FiniteDuration): DisplayMessage = {
      DisplayMessage(playerId, message, message, duration)
    }
  }
  
  case class PlayAlbum(playerId: String, album: String, artist: String) 
      extends SqueezeboxRequest(s"${encode(playerId)} playlist loadalbum * ${encode(artist)} ${encode(album)}")
  
  case class PlayPlaylist(playerId: String, playlistUrl: String, playlistName: String) 
      extends SqueezeboxRequest(s"${encode(playerId)} playlist play ${encode(playlistUrl)} ${encode(playlistName)}")

  case class PlayFavourite(playerId: String, favouriteId: String) 
      extends SqueezeboxRequest(s"${encode(playerId)} favorites playlist play item_id:${encode(favouriteId)}")

  case class NowPlaying(playerId: String) 
      extends SqueezeboxRequest(s"${encode(playerId)} status - 1 tags:Na")

  case object CountAlbums extends SqueezeboxRequest(s"albums")
  case object CountArtists extends SqueezeboxRequest(s"artists")
  case object CountPlayers extends SqueezeboxRequest(s"player count ?")
  case object Players extends SqueezeboxRequest(s"players 0")
  /**
   * Start 0 with a count of 99999999 asks for items from the first one onward in a single reply.
   */
  object Albums extends SqueezeboxRequest(s"albums 0 99999999 tags:la")
  object Favourites extends SqueezeboxRequest(s"favorites items 0 99999999 tags:name")
  object Playlists extends SqueezeboxRequest(s"playlists 0 99999999 tags:u")
}
