/*
 * Builds Squeezebox commands as values by lifting each SqueezeboxProgramA operation into the Free
 * monad, so callers compose them in for-comprehensions and nothing runs until an interpreter
 * executes the program. The import hides the operation names that clash with the models types, so
 * unqualified result types such as NowPlaying or PlayAlbum mean the models types. The constructors
 * needing those names use the qualified operation instead. The combinators chain commands across
 * all players or skip a step depending on a flag.
 */
package uk.co.quarilix.squeezebox

import scala.concurrent.duration._

import cats.free.Free
import cats.free.Free.liftF
import uk.co.quarilix.squeezebox.models._
import uk.co.quarilix.squeezebox.SqueezeboxProgramA.{DisplayMessage => _, NowPlaying => _, PlayAlbum => _, PlayFavourite => _, PlayPlaylist => _, _}

import scala.collection.immutable.Seq

object SqueezeboxProgram {

  /**
   * Each constructor only wraps one operation with liftF; the type argument fixes the result type
   * the interpreter must hand back for that operation.
   */
  def countPlayers(): SqueezeboxProgram[Int] = liftF[SqueezeboxProgramA, Int](CountPlayers)

  def countAlbums(): SqueezeboxProgram[Int] = liftF[SqueezeboxProgramA, Int](CountAlbums)

  def countArtists(): SqueezeboxProgram[Int] = liftF[SqueezeboxProgramA, Int](CountArtists)

  def nowPlaying(playerId: String): SqueezeboxProgram[Option[NowPlaying]] = liftF[SqueezeboxProgramA, Option[NowPlaying]](SqueezeboxProgramA.NowPlaying(playerId))

  def players(): SqueezeboxProgram[Seq[Player]] = liftF[SqueezeboxProgramA, Seq[Player]](Players)

  def rescan(): SqueezeboxProgram[Unit] = liftF[SqueezeboxProgramA, Unit](Rescan)

  def rebuildCache(): SqueezeboxProgram[Unit] = liftF[SqueezeboxProgramA, Unit](RebuildCache)

  def playerId(index: Int): SqueezeboxProgram[String] = liftF[SqueezeboxProgramA, String](PlayerId(index))

  def albums(): SqueezeboxProgram[Seq[Album]] = liftF[SqueezeboxProgramA, Seq[Album]](Albums)

  def favourites(): SqueezeboxProgram[Seq[Favourite]] = liftF[SqueezeboxProgramA, Seq[Favourite]](Favourites)

  def playlists(): SqueezeboxProgram[Seq[Playlist]] = liftF[SqueezeboxProgramA, Seq[Playlist]](Playlists)

  def playAlbum(playerId: String, album: String, artist: String): SqueezeboxProgram[PlayAlbum] =
    liftF[SqueezeboxProgramA, PlayAlbum](SqueezeboxProgramA.PlayAlbum(playerId, album, artist))

  def playFavourite(playerId: String, favouriteId: String): SqueezeboxProgram[PlayFavourite] =
    liftF[SqueezeboxProgramA, PlayFavourite](SqueezeboxProgramA.PlayFavourite(playerId, favouriteId))

  def playPlaylist(playerId: String, playlistUrl: String, playlistName: String): SqueezeboxProgram[PlayPlaylist] =
    liftF[SqueezeboxProgramA, PlayPlaylist](SqueezeboxProgramA.PlayPlaylist(playerId, playlistUrl, playlistName))

  def displayMessage(
    playerId: String,
    topLine: String,
    bottomLine: String,
    duration: FiniteDuration): SqueezeboxProgram[DisplayMessage] =
    liftF[SqueezeboxProgramA, DisplayMessage](SqueezeboxProgramA.DisplayMessage(playerId, topLine, bottomLine, duration))

  def exit(): SqueezeboxProgram[akka.Done] = liftF[SqueezeboxProgramA, akka.Done](Exit)

  // Runs the built command against every known player, keyed by player ID.
  def forEachPlayer[A](commandBuilder: Player => SqueezeboxProgram[A]): SqueezeboxProgram[Map[String, A]] =
    for {
      players <- players()
      result <- forEachPlayer(players, commandBuilder)
    } yield result
  
  // Sequences the built commands one player after another, collecting each response under its player ID.
  def forEachPlayer[A](players: Seq[Player], commandBuilder: Player => SqueezeboxProgram[A]): SqueezeboxProgram[Map[String, A]] = {
    // Starting from a pure empty map means an empty player list yields Map.empty without issuing
    // any command.
    val empty: SqueezeboxProgram[Map[String, A]] = Free.pure(Map.empty)
    // Each step flatMaps on the program built so far, so commands run in list order. Players p1
    // and p2 build Map(p1 -> a1), then Map(p1 -> a1, p2 -> a2). A repeated playerId keeps the
    // later response.
    players.foldLeft(empty) { case (free, player) =>
      free.flatMap { map =>
        val response: SqueezeboxProgram[A] = commandBuilder(player)
        response.map { a => map + (player.playerId -> a) }
      }
    }
  }
  
  // Only runs the program when the flag holds, otherwise yields None.
  def filter[A](program: SqueezeboxProgram[A], flag: => Boolean): SqueezeboxProgram[Option[A]] = {
    // The by-name flag is read once, when filter is called while the program is being built, not
    // when it is interpreted.
    if (flag) {
      program.map(Some(_))
    }
    else {
      Free.pure(None)
    }
  } 
  
  /**
   * Same as filter, but for programs already yielding Option, so the result stays Option[A] rather
   * than Option[Option[A]].
   */
  def flatFilter[A](program: SqueezeboxProgram[Option[A]], flag: => Boolean): SqueezeboxProgram[Option[A]] = {
    if (flag) {
      program
    }
    else {
      Free.pure(None)
    }
  } 
}
