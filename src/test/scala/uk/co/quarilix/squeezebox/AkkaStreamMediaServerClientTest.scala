package uk.co.quarilix.squeezebox

import akka.stream.StreamTcpException
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.{AfterAll, Test}
import uk.co.quarilix.squeezebox.SqueezeboxProgram._
import uk.co.quarilix.squeezebox.models._
import uk.co.quarilix.squeezebox.stubs.StandInMediaServer

import java.net.{InetAddress, ServerSocket}

import scala.concurrent.duration.DurationInt

/**
 * Each job over TCP, against the stand-in serving stubs/library.tsv. Only the first player is
 * played on, so nothing plays on the second.
 */
class AkkaStreamMediaServerClientTest extends AkkaTest {
  private val standIn = new StandInMediaServer(StandInMediaServer.catalogue("stubs/library.tsv"), 0).start()
  private val server = MediaServer("127.0.0.1", standIn.port)
  private val client = new AkkaStreamMediaServerClient(server)
  private val kitchen = "00:04:20:12:34:56"
  private val study = "00:04:20:12:34:57"

  private def run[A](program: SqueezeboxProgram[A]): A = await(client.execute(program))

  /**
   * Chains the play and a nowPlaying query for the kitchen into one program, so the answer
   * reflects this play rather than one from an earlier test.
   */
  private def playThenAsk[A](play: SqueezeboxProgram[A]): (A, Option[NowPlaying]) =
    run(play.flatMap(played => nowPlaying(kitchen).map(played -> _)))

  @AfterAll
  def stopStandIn(): Unit = standIn.stop()

  @Test
  def pingSaysOk(): Unit = assertEquals("ok", await(SqueezeboxPing(server).apply()))

  @Test
  def pingFailsWhenNothingListens(): Unit = {
    // Binding and then closing a socket yields a loopback port on which nothing listens.
    val unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    unused.close()
    val failure = assertThrows(classOf[SqueezeboxException], () => await(SqueezeboxPing(MediaServer("127.0.0.1", unused.getLocalPort)).apply()))
    // The client wraps the TCP failure, keeping the stream error as the cause.
    assertEquals(classOf[StreamTcpException], failure.cause.getClass)
  }

  @Test
  def countsPlayersAlbumsAndArtists(): Unit =
    assertEquals((2, 3, 2), run(for { p <- countPlayers(); a <- countAlbums(); r <- countArtists() } yield (p, a, r)))

  @Test
  def listsPlayers(): Unit =
    assertEquals(Seq(Player(kitchen, "Kitchen", connected = true), Player(study, "Study", connected = false)), run(players()))

  @Test
  def looksUpAPlayerIdByIndexAndFailsForAnIndexWithNoPlayer(): Unit = {
    assertEquals(study, run(playerId(1)))
    assertThrows(classOf[SqueezeboxException], () => run(playerId(2)))
  }

  @Test
  def listsAlbums(): Unit = assertEquals(Seq("Blue Train", "Giant Steps", "Kind of Blue"), run(albums()).map(_.title))

  @Test
  def listsAudioFavourites(): Unit = assertEquals(Seq(Favourite("f.0", "Radio 3"), Favourite("f.2", "Jazz FM")), run(favourites()))

  @Test
  def listsPlaylists(): Unit =
    assertEquals(Playlist("11", "file:///music/playlists/road_trip.m3u", "Road trip"), run(playlists()).last)

  @Test
  def playsAnAlbumThenSaysWhatPlays(): Unit =
    assertEquals((PlayAlbum(kitchen, "Giant Steps", "John Coltrane"), Some(NowPlaying("Giant Steps", Some("John Coltrane"), None))),
      playThenAsk(playAlbum(kitchen, "Giant Steps", "John Coltrane")))

  @Test
  def playsAFavouriteThenSaysWhatPlays(): Unit =
    // A favourite's reply carries only a title, so both artist and remoteTitle come back empty.
    assertEquals((PlayFavourite(kitchen, "f.0"), Some(NowPlaying("Radio 3", None, None))), playThenAsk(playFavourite(kitchen, "f.0")))

  @Test
  def playsAPlaylistThenSaysWhatPlays(): Unit =
    assertEquals(Some(NowPlaying("Sunday", None, None)),
      playThenAsk(playPlaylist(kitchen, "file:///music/playlists/sunday.m3u", "Sunday"))._2)

  @Test
  def displaysAMessage(): Unit =
    assertEquals(DisplayMessage(kitchen, "Dinner", "is ready", 5.seconds), run(displayMessage(kitchen, "Dinner", "is ready", 5.seconds)))

  @Test
  def rescans(): Unit = run(rescan())

  @Test
  def rebuildsTheCache(): Unit = run(rebuildCache())

  @Test
  def runsAStepForEachPlayerInTurnOrWhenAFlagHoldsAndExposesTheRequests(): Unit = {
    val program = forEachPlayer(player => for {
      shown <- filter(displayMessage(player.playerId, "Hello", player.name, 1.second), player.connected)
      playing <- flatFilter(nowPlaying(player.playerId), !player.connected)
    } yield (shown, playing))
    // Players are fetched first. For the connected kitchen, the message is sent and the
    // now-playing query is skipped. For the unconnected study, only the query is sent, and it
    // gives None. The requests keep that order, and Exit closes them.
    assertEquals((
      Map(kitchen -> (Some(DisplayMessage(kitchen, "Hello", "Kitchen", 1.second)), None), study -> (None, None)),
      Seq(SqueezeboxRequest.Players, SqueezeboxRequest.DisplayMessage(kitchen, "Hello", "Kitchen", 1.second),
        SqueezeboxRequest.NowPlaying(study), SqueezeboxRequest.Exit)),
      await(client.executeAndExposeRequests(program)))
  }
}
