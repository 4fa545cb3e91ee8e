package uk.co.quarilix.squeezebox.models

/**
 * A class used to transfer what a player is playing.
 * @param title The title of what is playing.
 * @param artist The artist, when the server gives one.
 * @param remoteTitle The title of a remote stream, when the server gives one.
 */
case class NowPlaying(title: String, artist: Option[String], remoteTitle: Option[String])
