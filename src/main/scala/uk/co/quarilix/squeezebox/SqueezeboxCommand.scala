package uk.co.quarilix.squeezebox

import akka.Done
import uk.co.quarilix.squeezebox.models.{Album, DisplayMessage, Favourite, NowPlaying, PlayAlbum, PlayFavourite, PlayPlaylist, Player, Playlist}

import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}

/**
  * Commands that can be executed to retrieve data from or send commands to a Squeezebox server. Like 
  * [[SqueezeboxRequest]]s, each command comes in two flavours. A user friendly flavour such as 
  * [[SqueezeboxCommand$.albums]] and [[SqueezeboxCommand$.playAlbum]] and a lower level flavour such as 
  * [[SqueezeboxCommand$.countAlbums]].
  * Calling [[SqueezeboxCommand.result]] will convert responses in the form of [[SqueezeboxResponse]]s into 
  * a usable form.
  * @tparam R the type that will be returned once the command has been executed.
  */
sealed abstract private[squeezebox] case class SqueezeboxCommand[R](request: SqueezeboxRequest) {

  /**
   * Any response this partial function does not match becomes a Failure in result. Each command
   * therefore accepts only the response case that pairs with its own request.
   */
  protected def parse: PartialFunction[SqueezeboxResponse, R]

  /**
    * Map a response into an object associated with this command or a failure saying this response is not
    * valid for this command.
    * @param response The response to this command's request.
    * @return [[scala.util.Success Success]] of the companion object of this command if the response is valid
    * for this command or [[scala.util.Failure Failure]] otherwise.
    */
  def result(response: SqueezeboxResponse): Try[R] = {
    // Lifting turns a non-matching response into None instead of a MatchError, so result always
    // returns a Try and never throws for the wrong response type.
    parse.lift(response) match {
      case Some(validResponse) => Success(validResponse)
      // The message includes both the response and the request, so a mismatched reply can be
      // traced to the command that sent it.
      case None                => Failure(new IllegalStateException(s"response $response is not a valid response to $request"))
    }
  }
}

/**
 * Each factory builds a new anonymous subclass that joins one request to one parse case. If the
 * request and the parse case stop matching, every result for that command fails.
 */
private[squeezebox] object SqueezeboxCommand {

  // Low level

  /**
    * A low level command corresponding to [[SqueezeboxRequest.CountPlayers]].
    */
  def countPlayers(): SqueezeboxCommand[Int] = {
    // The class is sealed, so subclasses can only be declared in this file. Its equality comes
    // from the case class, so two commands with equal requests compare equal even if their parse
    // functions differ.
    new SqueezeboxCommand[Int](SqueezeboxRequest.CountPlayers) {
      override protected def parse: PartialFunction[SqueezeboxResponse, Int] = {
        case SqueezeboxResponse.CountPlayers(count) => count
      }
    }
  }

  /**
    * A low level command corresponding to [[SqueezeboxRequest.CountAlbums]].
    */
  def countAlbums(): SqueezeboxCommand[Int] =
    new SqueezeboxCommand[Int](SqueezeboxRequest.CountAlbums) {
      override protected def parse: PartialFunction[SqueezeboxResponse, Int] = {
        case SqueezeboxResponse.CountAlbums(count) => count
      }
    }

  /**
    * A low level command corresponding to [[SqueezeboxRequest.CountArtists]].
    */
  def countArtists(): SqueezeboxCommand[Int] =
    new SqueezeboxCommand[Int](SqueezeboxRequest.CountArtists) {
      override protected def parse: PartialFunction[SqueezeboxResponse, Int] = {
        case SqueezeboxResponse.CountArtists(count) => count
      }
    }

  /**
    * A low level command corresponding to [[SqueezeboxRequest.NowPlaying]].
    */
  def nowPlaying(playerId: String): SqueezeboxCommand[Option[NowPlaying]] =
    new SqueezeboxCommand[Option[NowPlaying]](SqueezeboxRequest.NowPlaying(playerId)) {
      override protected def parse: PartialFunction[SqueezeboxResponse, Option[NowPlaying]] = {
        // An empty Option is passed through as a Success. A player with nothing playing is a valid
        // answer, not a failure.
        case SqueezeboxResponse.NowPlaying(maybeNowPlaying) => maybeNowPlaying
      }
    }

  /**
    * A low level command corresponding to [[SqueezeboxRequest.Players]].
    */
  def players(): SqueezeboxCommand[Seq[Player]] =
    new SqueezeboxCommand[Seq[Player]](SqueezeboxRequest.Players) {
      override protected def parse: PartialFunction[SqueezeboxResponse, Seq[Player]] = {
        case SqueezeboxResponse.Players(players) => players
      }
    }

  /**
    * A low level command corresponding to [[SqueezeboxRequest.Rescan]].
    */
  def rescan(): SqueezeboxCommand[Unit] =
    new SqueezeboxCommand[Unit](SqueezeboxRequest.Rescan) {
      override protected def parse: PartialFunction[SqueezeboxResponse, Unit] = {
        // The Rescan response carries no payload, so matching the object itself is enough to
        // report success as Unit.
        case SqueezeboxResponse.Rescan => ()
      }
    }

  /**
    * A low level command corresponding to [[SqueezeboxRequest.RebuildCache]].
    */
  def rebuildCache(): SqueezeboxCommand[Unit] =
    new SqueezeboxCommand[Unit](SqueezeboxRequest.RebuildCache) {
      override protected def parse: PartialFunction[SqueezeboxResponse, Unit] = {
        case SqueezeboxResponse.RebuildCache => ()
      }
    }

  /**
    * A low level command corresponding to [[SqueezeboxRequest.PlayerId]].
    */
  def playerId(index: Int): SqueezeboxCommand[String] =
    new SqueezeboxCommand[String](SqueezeboxRequest.PlayerId(index)) {
      override protected def parse: PartialFunction[SqueezeboxResponse, String] = {
        case SqueezeboxResponse.PlayerId(id) => id
      }
    }

  // High level

  /**
    * A high level command corresponding to [[SqueezeboxRequest.Albums]].
    */
  def albums(): SqueezeboxCommand[Seq[Album]] =
    new SqueezeboxCommand[Seq[Album]](SqueezeboxRequest.Albums) {
      override protected def parse: PartialFunction[SqueezeboxResponse, Seq[Album]] = {
        case SqueezeboxResponse.Albums(albums) => albums
      }
    }

  /**
    * A high level command corresponding to [[SqueezeboxRequest.Favourites]].
    */
  def favourites(): SqueezeboxCommand[Seq[Favourite]] =
    new SqueezeboxCommand[Seq[Favourite]](SqueezeboxRequest.Favourites) {
      override protected def parse: PartialFunction[SqueezeboxResponse, Seq[Favourite]] = {
        case SqueezeboxResponse.Favourites(favourites) => favourites
      }
    }

  /**
    * A high level command corresponding to [[SqueezeboxRequest.Playlists]].
    */
  def playlists(): SqueezeboxCommand[Seq[Playlist]] =
    new SqueezeboxCommand[Seq[Playlist]](SqueezeboxRequest.Playlists) {
      override protected def parse: PartialFunction[SqueezeboxResponse, Seq[Playlist]] = {
        case SqueezeboxResponse.Playlists(playlists) => playlists
      }
    }

  /**
    * A high level command corresponding to [[SqueezeboxRequest.PlayAlbum]].
    */
  def playAlbum(playerId: String, album: String, artist: String): SqueezeboxCommand[PlayAlbum] =
    new SqueezeboxCommand[PlayAlbum](SqueezeboxRequest.PlayAlbum(playerId, album, artist)) {
      override protected def parse: PartialFunction[SqueezeboxResponse, PlayAlbum] = {
        case SqueezeboxResponse.PlayAlbum(playAlbum) => playAlbum
      }
    }

  /**
    * A high level command corresponding to [[SqueezeboxRequest.PlayFavourite]].
    */
  def playFavourite(playerId: String, favouriteId: String): SqueezeboxCommand[PlayFavourite] =
    new SqueezeboxCommand[PlayFavourite](SqueezeboxRequest.PlayFavourite(playerId, favouriteId)) {
      override protected def parse: PartialFunction[SqueezeboxResponse, PlayFavourite] = {
        case SqueezeboxResponse.PlayFavourite(playFavourite) => playFavourite
      }
    }

  /**
    * A high level command corresponding to [[SqueezeboxRequest.PlayPlaylist]].
    */
  def playPlaylist(playerId: String, playlistUrl: String, playlistName: String): SqueezeboxCommand[PlayPlaylist] =
    new SqueezeboxCommand[PlayPlaylist](SqueezeboxRequest.PlayPlaylist(playerId, playlistUrl, playlistName)) {
      override protected def parse: PartialFunction[SqueezeboxResponse, PlayPlaylist] = {
        case SqueezeboxResponse.PlayPlaylist(playPlaylist) => playPlaylist
      }
    }

  /**
    * A command corresponding to [[SqueezeboxRequest.DisplayMessage]].
    */
  def displayMessage(
      playerId: String,
      topLine: String,
      bottomLine: String,
      duration: FiniteDuration
  ): SqueezeboxCommand[DisplayMessage] =
    // The duration travels only in the request. The reply is checked only for being a
    // DisplayMessage response.
    new SqueezeboxCommand[DisplayMessage](SqueezeboxRequest.DisplayMessage(playerId, topLine, bottomLine, duration)) {
      override protected def parse: PartialFunction[SqueezeboxResponse, DisplayMessage] = {
        case SqueezeboxResponse.DisplayMessage(displayMessage) => displayMessage
      }
    }

  /**
    * A command corresponding to [[SqueezeboxRequest.Exit]].
    */
  def exit(): SqueezeboxCommand[Done] =
    new SqueezeboxCommand[Done](SqueezeboxRequest.Exit) {
      override protected def parse: PartialFunction[SqueezeboxResponse, Done] = {
        // Exit yields akka Done rather than Unit, unlike Rescan and RebuildCache.
        case SqueezeboxResponse.Exit => Done
      }
    }

}
