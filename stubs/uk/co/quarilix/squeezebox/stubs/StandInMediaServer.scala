/*
 * A stand-in for the Squeezebox server's command-line interface, not the server itself: it answers
 * the requests that this library sends, from a catalogue file and from what has been played on it,
 * in the form that the library's parsers read. It plays nothing and drives no player.
 */
package uk.co.quarilix.squeezebox.stubs

import java.io.{BufferedReader, InputStreamReader, OutputStreamWriter}
import java.net.{InetAddress, ServerSocket, Socket, SocketException}
import java.nio.charset.StandardCharsets.UTF_8

import uk.co.quarilix.squeezebox.Encoder.{decode, encode}

import scala.collection.concurrent.TrieMap
import scala.io.Source

/**
 * Serves a catalogue on 127.0.0.1, each connection on its own thread until it sends exit.
 * @param catalogue The catalogue's rows grouped by kind: player, album, favourite or playlist.
 * @param requestedPort The port to listen on; 0 picks a free one, which [[port]] then gives.
 */
class StandInMediaServer(catalogue: Map[String, Seq[Array[String]]], requestedPort: Int) extends Runnable {
  private val serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress)
  // The fields of what plays on each player, by player id.
  private val playing = TrieMap.empty[String, Seq[String]]

  /**
   * The port the stand-in listens on.
   */
  val port: Int = serverSocket.getLocalPort

  /**
   * Accepts connections until the stand-in is stopped.
   */
  override def run(): Unit =
    try while (true) { val socket = serverSocket.accept(); new Thread(() => serve(socket)).start() }
    catch { case _: SocketException if serverSocket.isClosed => () }

  /**
   * Accepts connections on a daemon thread.
   */
  def start(): StandInMediaServer = { val thread = new Thread(this); thread.setDaemon(true); thread.start(); this }

  /**
   * Stops accepting connections.
   */
  def stop(): Unit = serverSocket.close()

  private def serve(socket: Socket): Unit = try {
    val in = new BufferedReader(new InputStreamReader(socket.getInputStream, UTF_8))
    val out = new OutputStreamWriter(socket.getOutputStream, UTF_8)
    var line = in.readLine()
    while (line != null) {
      out.write(answer(line) + "\n")
      out.flush()
      line = if (line == "exit") null else in.readLine()
    }
  } finally socket.close()

  private def rows(kind: String): Seq[Array[String]] = catalogue.getOrElse(kind, Seq.empty)

  private def count(rows: Seq[_]): String = s"count:${rows.size}"

  // Each row of a kind as key:value fields, the keys naming the row's columns in turn.
  private def fields(kind: String, keys: String*): Seq[String] =
    rows(kind).flatMap(row => keys.zip(row.tail).map { case (key, value) => s"$key:$value" })

  /**
   * The reply to one request line: the request's words decoded and encoded again, with results.
   */
  def answer(line: String): String = {
    val words = line.split(" ").toSeq.map(decode)
    def reply(words: Seq[String]): String = words.map(encode).mkString(" ")
    def play(player: String, found: Option[Seq[String]]): String = { found.foreach(playing.put(player, _)); reply(words) }
    words match {
      case Seq("player", "count", "?") => reply(words.init :+ rows("player").size.toString)
      case Seq("player", "id", index, "?") =>
        index.toIntOption.flatMap(rows("player").lift).fold(reply(words))(player => reply(words.init :+ player(1)))
      case Seq("albums") => reply(words :+ count(rows("album")))
      case Seq("artists") => reply(words :+ count(rows("album").map(_(3)).distinct))
      case Seq("players", "0") => reply(words ++ (count(rows("player")) +: fields("player", "playerid", "name", "connected")))
      case Seq("albums", _, _, "tags:la") => reply(words ++ fields("album", "id", "album", "artist") :+ count(rows("album")))
      case Seq("favorites", "items", _, _, "tags:name") =>
        reply(words ++ ("title:Favorites" +: fields("favourite", "id", "name", "isaudio")) :+ count(rows("favourite")))
      case Seq("playlists", _, _, "tags:u") => reply(words ++ fields("playlist", "id", "url", "playlist") :+ count(rows("playlist")))
      case Seq(player, "status", "-", "1", "tags:Na") =>
        reply(words ++ rows("player").filter(_(1) == player).map(row => s"player_name:${row(2)}") ++ playing.getOrElse(player, Nil))
      case Seq(player, "playlist", "loadalbum", "*", artist, album) =>
        play(player, rows("album").find(row => row(2) == album && row(3) == artist).map(row => Seq(s"title:${row(2)}", s"artist:${row(3)}")))
      case Seq(player, "favorites", "playlist", "play", item) =>
        play(player, rows("favourite").find(row => s"item_id:${row(1)}" == item).map(row => Seq(s"title:${row(2)}")))
      case Seq(player, "playlist", "play", url, _) => play(player, rows("playlist").find(_(2) == url).map(row => Seq(s"title:${row(3)}")))
      case Seq(_, "display", _, _, _) | Seq("rescan") | Seq("wipecache") | Seq("exit") => reply(words)
      case _ => line
    }
  }
}

object StandInMediaServer {

  /**
   * Reads a tab-separated catalogue file, its rows grouped by their first column.
   */
  def catalogue(path: String): Map[String, Seq[Array[String]]] = {
    val source = Source.fromFile(path, UTF_8.name)
    try source.getLines().filter(_.nonEmpty).map(_.split("\t")).toSeq.groupBy(_.head) finally source.close()
  }

  /**
   * Takes PORT CATALOGUE and serves the catalogue until stopped.
   */
  def main(args: Array[String]): Unit = {
    val server = new StandInMediaServer(catalogue(args(1)), args(0).toInt)
    println(s"Stand-in media server listening on 127.0.0.1:${server.port}")
    server.run()
  }
}
