/*
 * Describes each operation against a Squeezebox server as a value, typed by the result it yields.
 * Every case except Pure extends CommandBasedSqueezeboxProgramA and fixes, when it is built, the
 * SqueezeboxCommand that produces its result, so the step's arguments are baked into that command.
 * Pure holds a finished value instead, which lets code matching on the sealed hierarchy tell steps
 * that need the server from ones that need no request. The type parameter ties each step to its
 * command's result type: Int for the counts and Option for NowPlaying, for example.
 */
package uk.co.quarilix.squeezebox

import akka.Done
import uk.co.quarilix.squeezebox.models.{Album, Favourite, Player, Playlist, DisplayMessage => DM, NowPlaying => NP, PlayAlbum => PA, PlayFavourite => PF, PlayPlaylist => PP}

import scala.concurrent.duration.FiniteDuration

/**
 * Sealed, so every step is one of the cases in the companion below and a match over it can be
 * checked for completeness; A is the value the step produces.
 */
private[squeezebox] sealed trait SqueezeboxProgramA[A]

/**
  * A program step that is carried out by sending a single command to the server.
  */
private[squeezebox] sealed trait CommandBasedSqueezeboxProgramA[A] extends SqueezeboxProgramA[A] {
  /**
   * Each case overrides this with a val, so the command is built once per instance, and its result
   * type must match the step's A.
   */
  val command: SqueezeboxCommand[A]
}
private[squeezebox] object SqueezeboxProgramA {

  case object CountPlayers extends CommandBasedSqueezeboxProgramA[Int] {
    /**
     * Because this is a case object, its command is created on first access to CountPlayers and
     * then shared by every use.
     */
    override val command: SqueezeboxCommand[Int] = SqueezeboxCommand.countPlayers()
  }
  case object CountAlbums extends CommandBasedSqueezeboxProgramA[Int] {
    override val command: SqueezeboxCommand[Int] = SqueezeboxCommand.countAlbums()
  }
  case object CountArtists extends CommandBasedSqueezeboxProgramA[Int] {
    override val command: SqueezeboxCommand[Int] = SqueezeboxCommand.countArtists()
  }
  /**
   * The result is wrapped in Option, so whoever consumes this step must handle the empty case.
   */
  case class NowPlaying(playerId: String) extends CommandBasedSqueezeboxProgramA[Option[NP]] {
    override val command: SqueezeboxCommand[Option[NP]] = SqueezeboxCommand.nowPlaying(playerId)
  }
  case object Players extends CommandBasedSqueezeboxProgramA[Seq[Player]] {
    override val command: SqueezeboxCommand[Seq[Player]] = SqueezeboxCommand.players()
  }
  case object Rescan extends CommandBasedSqueezeboxProgramA[Unit] {
    override val command: SqueezeboxCommand[Unit] = SqueezeboxCommand.rescan()
  }
  case object RebuildCache extends CommandBasedSqueezeboxProgramA[Unit] {
    override val command: SqueezeboxCommand[Unit] = SqueezeboxCommand.rebuildCache()
  }
  /**
   * Asks for a player's id by its numeric index; the index is passed to the command with no range
   * check here.
   */
  case class PlayerId(index: Int) extends CommandBasedSqueezeboxProgramA[String] {
    override val command: SqueezeboxCommand[String] = SqueezeboxCommand.playerId(index)
  }
  case object Albums extends CommandBasedSqueezeboxProgramA[Seq[Album]] {
    override val command: SqueezeboxCommand[Seq[Album]] = SqueezeboxCommand.albums()
  }
  case object Favourites extends CommandBasedSqueezeboxProgramA[Seq[Favourite]] {
    override val command: SqueezeboxCommand[Seq[Favourite]] = SqueezeboxCommand.favourites()
  }
  case object Playlists extends CommandBasedSqueezeboxProgramA[Seq[Playlist]] {
    override val command: SqueezeboxCommand[Seq[Playlist]] = SqueezeboxCommand.playlists()
  }
  case class PlayAlbum(playerId: String, album: String, artist: String) extends CommandBasedSqueezeboxProgramA[PA] {
    override val command: SqueezeboxCommand[PA] = SqueezeboxCommand.playAlbum(playerId, album, artist)
  }
  case class PlayFavourite(playerId: String, favouriteId: String) extends CommandBasedSqueezeboxProgramA[PF] {
    override val command: SqueezeboxCommand[PF] = SqueezeboxCommand.playFavourite(playerId, favouriteId)
  }
  case class PlayPlaylist(playerId: String, playlistUrl: String, playlistName: String) extends CommandBasedSqueezeboxProgramA[PP] {
    override val command: SqueezeboxCommand[PP] = SqueezeboxCommand.playPlaylist(playerId, playlistUrl, playlistName)
  }
  case class DisplayMessage(playerId: String, topLine: String, bottomLine: String, duration: FiniteDuration) extends CommandBasedSqueezeboxProgramA[DM] {
    override val command: SqueezeboxCommand[DM] = SqueezeboxCommand.displayMessage(playerId, topLine, bottomLine, duration)
  }
  /**
   * Yields akka's Done rather than Unit, unlike the other steps without a payload, such as Rescan
   * and RebuildCache.
   */
  case object Exit extends CommandBasedSqueezeboxProgramA[Done] {
    override val command: SqueezeboxCommand[Done] = SqueezeboxCommand.exit()
  }

  // A step that yields a value without talking to the server.
  case class Pure[A](value: A) extends SqueezeboxProgramA[A]
}
