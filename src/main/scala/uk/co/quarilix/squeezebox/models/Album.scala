package uk.co.quarilix.squeezebox.models

/**
 * A class used to transfer album information.
 * @param id The squeezebox invariant id.
 * @param title The album title.
 * @param artist The album artist.
 */
case class Album(id: String, title: String, artist: String)
