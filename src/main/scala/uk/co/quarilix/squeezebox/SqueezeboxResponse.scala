/*
 * Turns lines of text received from a Squeezebox-style server into typed responses. Each kind of
 * response has a companion object extending Parseable, which builds a regex from a base pattern
 * plus an optional RegexBuilder suffix and offers a partial function that must match the whole
 * line. apply tries these parsers in a fixed order and returns the first match, or Unknown if none
 * match. Listing responses pass their captured payload to parsePayload, which turns key:value
 * tokens into one map per entry and lets each caller build a model from each map.
 */
package uk.co.quarilix.squeezebox

import com.typesafe.scalalogging.StrictLogging
import uk.co.quarilix.squeezebox.models._

import scala.concurrent.duration.DurationInt
import scala.util.matching.Regex

sealed trait SqueezeboxResponse

object SqueezeboxResponse extends StrictLogging {

  case class CountPlayers(count: Int) extends SqueezeboxResponse

  object CountPlayers extends Parseable("player count ([0-9]+)") {
    override def parser: PartialFunction[String, SqueezeboxResponse] = { case re(count) => CountPlayers(count.toInt) }
  }

  case class CountAlbums(count: Int) extends SqueezeboxResponse

  /**
   * With Counting, the line must be "albums", whitespace, then count%3A and digits, and that
   * single group becomes the count.
   */
  object CountAlbums extends Parseable("albums", RegexBuilder.Counting) {
    override def parser: PartialFunction[String, SqueezeboxResponse] = { case re(count) => CountAlbums(count.toInt) }
  }

  case class CountArtists(count: Int) extends SqueezeboxResponse

  object CountArtists extends Parseable("artists", RegexBuilder.Counting) {
    override def parser: PartialFunction[String, SqueezeboxResponse] = { case re(count) => CountArtists(count.toInt) }
  }

  case class NowPlaying(maybeNowPlaying: Option[models.NowPlaying]) extends SqueezeboxResponse

  /**
   * The first group, the player id, is ignored. parsePayload drops entries without a title, so
   * headOption takes the first entry that has one, and the result is None if no entry does.
   */
  object NowPlaying extends Parseable("([0-9a-fA-F%]+) status - 1 tags%3ANa (.+)") {
    override def parser: PartialFunction[String, SqueezeboxResponse] = {
      case re(_, payload) =>
        val maybeNowPlaying = parsePayload(payload) {fields =>
          for {
            title <- fields.get("title")
          } yield models.NowPlaying(title, fields.get("artist"), fields.get("remote_title"))
        }.headOption
        NowPlaying(maybeNowPlaying)
    }
  }

  case class PlayerId(playerId: String) extends SqueezeboxResponse

  object PlayerId extends Parseable("player id ([0-9]+) ([0-9a-fA-F%]+)") {
    // The request's "?" (%3F) echoed back, for an index that no player has, is not an id.
    override def parser: PartialFunction[String, SqueezeboxResponse] = { case re(_, id) if id != "%3F" => PlayerId(Encoder.decode(id)) }
  }

  case class DisplayMessage(displayMessage: models.DisplayMessage) extends SqueezeboxResponse

  /**
   * Each \S+ group excludes spaces, so both text lines arrive encoded and are decoded here. The
   * duration digits are read as seconds.
   */
  object DisplayMessage extends Parseable("([0-9a-fA-F%]+) display (\\S+) (\\S+) ([0-9]+)") {
    override def parser: PartialFunction[String, SqueezeboxResponse] = {
      case re(id, topLine, bottomLine, duration) =>
        DisplayMessage(
          models.DisplayMessage(
            Encoder.decode(id),
            Encoder.decode(topLine),
            Encoder.decode(bottomLine),
            duration.toInt.seconds))
    }
  }

  case class Albums(albums: Seq[Album]) extends SqueezeboxResponse

  /**
   * ListingCountLast puts the payload first and the count last, so the count must be the final
   * token. Entries missing id, album or artist are dropped.
   */
  object Albums extends Parseable("albums [0-9]+ [0-9]+ tags%3Ala", RegexBuilder.ListingCountLast) {
    override def parser: PartialFunction[String, SqueezeboxResponse] = {
      case re(payload, _) =>
        val albums = parsePayload(payload) { fields =>
          for {
            id <- fields.get("id")
            title <- fields.get("album")
            artist <- fields.get("artist")
          } yield Album(id, title, artist)
        }
        Albums(albums)
    }
  }

  case class Players(players: Seq[Player]) extends SqueezeboxResponse

  /**
   * ListingCountFirst places the count before the payload, so here the payload is the second
   * group.
   */
  object Players extends Parseable("players 0", RegexBuilder.ListingCountFirst) {
    override def parser: PartialFunction[String, SqueezeboxResponse] = {
      case re(_, payload) =>
        val players = parsePayload(payload) { fields =>
          for {
            id <- fields.get("playerid")
            name <- fields.get("name")
            connected <- fields.get("connected")
          } yield Player(id, name, connected == "1")
        }
        Players(players)
    }
  }

  case class Favourites(favourites: Seq[Favourite]) extends SqueezeboxResponse

  object Favourites
      extends Parseable("favorites items 0 99999999 tags%3Aname title%3AFavorites", RegexBuilder.ListingCountLast) {
    override def parser: PartialFunction[String, SqueezeboxResponse] = {
      case re(payload, _) =>
        val favourites = parsePayload(payload) { fields =>
          for {
            id <- fields.get("id")
            name <- fields.get("name")
            isAudio <- fields.get("isaudio")
            // Entries without isaudio, or with any value other than "1", yield None and are left
            // out.
            if isAudio == "1"
          } yield Favourite(id, name)
        }
        Favourites(favourites)
    }
  }

  case class Playlists(playlists: Seq[Playlist]) extends SqueezeboxResponse

  object Playlists extends Parseable("playlists 0 99999999 tags%3Au", RegexBuilder.ListingCountLast) {
    override def parser: PartialFunction[String, SqueezeboxResponse] = {
      case re(payload, _) =>
        val playlists = parsePayload(payload) { fields =>
          for {
            id <- fields.get("id")
            url <- fields.get("url")
            name <- fields.get("playlist")
          } yield Playlist(id, url, name)
        }
        Playlists(playlists)
    }
  }

  case class PlayAlbum(playAlbum: models.PlayAlbum) extends SqueezeboxResponse

  /**
   * The second capture is passed as the artist and the third as the title.
   */
  object PlayAlbum extends Parseable("([0-9a-fA-F%]+) playlist loadalbum \\* (\\S+) (\\S+)") {
    override def parser: PartialFunction[String, SqueezeboxResponse] = {
      case re(id, artist, title) =>
        PlayAlbum(models.PlayAlbum(Encoder.decode(id), Encoder.decode(title), Encoder.decode(artist)))
    }
  }

  case class PlayFavourite(playFavourite: models.PlayFavourite) extends SqueezeboxResponse

  object PlayFavourite extends Parseable("([0-9a-fA-F%]+) favorites playlist play item_id%3A(\\S+)") {
    override def parser: PartialFunction[String, SqueezeboxResponse] = {
      case re(id, favouriteId) => PlayFavourite(models.PlayFavourite(Encoder.decode(id), Encoder.decode(favouriteId)))
    }
  }

  case class PlayPlaylist(playPlaylist: models.PlayPlaylist) extends SqueezeboxResponse

  object PlayPlaylist extends Parseable("([0-9a-fA-F%]+) playlist play (\\S+) (\\S+)") {
    override def parser: PartialFunction[String, SqueezeboxResponse] = {
      case re(id, url, name) => PlayPlaylist(models.PlayPlaylist(Encoder.decode(id), Encoder.decode(url), Encoder.decode(name)))
    }
  }

  /**
   * The object is itself the response. The regex has no groups, so re() matches only the exact
   * text "rescan".
   */
  object Rescan extends Parseable("rescan") with SqueezeboxResponse {
    override def parser: PartialFunction[String, SqueezeboxResponse] = { case re() => Rescan }

    override def toString(): String = "response.Rescan()"
  }

  object RebuildCache extends Parseable("wipecache") with SqueezeboxResponse {
    override def parser: PartialFunction[String, SqueezeboxResponse] = { case re() => RebuildCache }

    override def toString(): String = "response.RebuildCache()"
  }

  object Exit extends Parseable("exit") with SqueezeboxResponse {
    override def parser: PartialFunction[String, SqueezeboxResponse] = { case re() => Exit }

    override def toString(): String = "response.Exit()"
  }

  /**
   * Each partial function is lifted to return an Option. Putting them in a Stream lets apply stop
   * at the first parser that matches, so when two patterns could both match, the one listed
   * earlier wins.
   */
  private val parsers: Stream[String => Option[SqueezeboxResponse]] =
    Seq[PartialFunction[String, SqueezeboxResponse]](
      CountPlayers.parser,
      CountAlbums.parser,
      CountArtists.parser,
      NowPlaying.parser,
      PlayerId.parser,
      DisplayMessage.parser,
      Albums.parser,
      Players.parser,
      Favourites.parser,
      Playlists.parser,
      PlayAlbum.parser,
      PlayFavourite.parser,
      PlayPlaylist.parser,
      Rescan.parser,
      RebuildCache.parser,
      Exit.parser
    ).map(_.lift).toStream

  def apply(str: String): SqueezeboxResponse =
    // For example, "rescan" is matched by Rescan.parser and returns Rescan, while text that no
    // pattern matches in full becomes Unknown with that text.
    parsers.flatMap(parser  => parser(str)).headOption.getOrElse(Unknown(str))

  case class Unknown(text: String) extends SqueezeboxResponse

  // The regex is compiled once per object when it is created. The Regex extractor used in each
  // parser needs the whole string to match, not just a substring.
  private [squeezebox] abstract class Parseable(regex: String, regexBuilder: RegexBuilder = RegexBuilder.None) {
    val re: Regex = regexBuilder(regex)

    def parser: PartialFunction[String, SqueezeboxResponse]

    // Splits the payload on whitespace, decodes each token, keeps those holding a colon as
    // key/value pairs, groups them into entries, and keeps each Some that the caller's function
    // returns.
    def parsePayload[I](payload: String) (parser: Map[String, String] => Option[I]): Seq[I] = {

      def splitByColon(str: String): Option[(String, String)] = {
        // indexOf gives -1 when there is no colon, so such tokens produce None and are dropped.
        val maybeFirstColonPosition = Some(str.indexOf(':')).filter(_ != -1)
        maybeFirstColonPosition.map { firstColonPosition =>
          // Only the first colon separates, so "a:b:c" gives ("a", "b:c").
          val (key, valueWithColon) = str.splitAt(firstColonPosition)
          (key, valueWithColon.drop(1))
        }
      }

      // maybeDelimitingKey is the first key seen, subLists holds the finished entries, and
      // currentPartition is the entry being filled.
      case class State(
        maybeDelimitingKey: Option[String] = None,
        subLists: Seq[Map[String, String]] = Seq.empty,
        currentPartition: Map[String, String] = Map.empty)

      // The first key seen delimits entries: each time it reappears a new map is started.
      def toMaps(response: Seq[(String, String)]): Seq[Map[String, String]] = {
        val finalState = response.foldLeft(State()) { (state, kv) =>
          val (key, value) = kv
          val (subLists, currentPartition) =
            // Example: keys id, album, id, album. The first id becomes the delimiter, and the
            // second id closes {id, album} and starts an empty map.
            if (state.maybeDelimitingKey.contains(key)) {
              (state.subLists :+ state.currentPartition, Map.empty[String, String])
            }
            else {
              (state.subLists, state.currentPartition)
            }
          // A key repeated within one entry, other than the delimiter, replaces its earlier value.
          State(state.maybeDelimitingKey.orElse(Some(key)), subLists, currentPartition + (key -> value))
        }
        // The open entry is always appended. A payload with no pairs therefore yields one empty
        // map, which every caller's for-comprehension turns into no result.
        finalState.subLists :+ finalState.currentPartition
      }

      // Decoding happens before the colon split, so an encoded separator such as "id%3A12" still
      // splits into id and 12.
      val fieldSequence: Seq[(String, String)] = payload.trim.split("\\s+").flatMap { encodedSegment =>
        for {
          segment <- Some(Encoder.decode(encodedSegment))
          pair <- splitByColon(segment)
        } yield pair
      }
      val fieldMap: Seq[Map[String, String]] = toMaps(fieldSequence)

      fieldMap.flatMap(parser(_).toSeq)
    }
  }

  private [squeezebox] class RegexBuilder(suffix: String) {
    // The suffix is appended to the base pattern before compiling, so its groups follow any groups
    // in the base pattern.
    def apply(re: String): Regex = (re + suffix).r
  }

  object RegexBuilder {
    object None extends RegexBuilder("")
    object Counting extends RegexBuilder("\\s+count%3A([0-9]+)")
    /**
     * Groups: the count, then everything after it as the payload.
     */
    object ListingCountFirst extends RegexBuilder("\\s+count%3A([0-9]+)\\s+(.+)")
    /**
     * Groups: the payload, then the count. The lazy .+? combined with whole-line matching leaves
     * the count as the last token.
     */
    object ListingCountLast extends RegexBuilder("\\s+(.+?)\\s+count%3A([0-9]+)")
  }
}
