/*
 * Reads exactly two arguments, a host and a port, and builds one program as a for-comprehension
 * that collects counts, players, albums, favourites and playlists, then asks each listed player
 * what it plays. Nothing is sent while the program is built. A ping runs first; the program is
 * then executed through a stream client and each resulting line is printed. The actor system is
 * terminated in the finally block whether or not either step fails.
 */
package uk.co.quarilix.squeezebox.example

import akka.actor.ActorSystem
import uk.co.quarilix.squeezebox.{AkkaStreamMediaServerClient, MediaServer, SqueezeboxPing}
import uk.co.quarilix.squeezebox.SqueezeboxProgram._

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/**
 * Takes HOST PORT, pings the server there, then prints its counts, players, albums, favourites,
 * playlists and what each player is playing.
 */
object Example {
  def main(args: Array[String]): Unit = {
    // The pattern throws a MatchError unless exactly two arguments are given.
    val Array(host, port) = args
    implicit val system: ActorSystem = ActorSystem("example")
    import system.dispatcher
    val server = MediaServer(host, port.toInt)
    val program = for {
      playerCount <- countPlayers()
      albumCount <- countAlbums()
      artistCount <- countArtists()
      playerList <- players()
      albumList <- albums()
      favouriteList <- favourites()
      playlistList <- playlists()
      playing <- forEachPlayer(playerList, player => nowPlaying(player.playerId))
    } yield s"$playerCount players, $albumCount albums, $artistCount artists" +:
      (playerList ++ albumList ++ favouriteList ++ playlistList ++ playing.map { case (id, now) => s"$id plays $now" })
    try {
      // Waits at most ten seconds, so a ping that fails or stalls throws before the program runs.
      println(s"Ping: ${Await.result(SqueezeboxPing(server).apply(), 10.seconds)}")
      Await.result(new AkkaStreamMediaServerClient(server).execute(program), 10.seconds).foreach(println)
    } finally Await.result(system.terminate(), 10.seconds)
  }
}
