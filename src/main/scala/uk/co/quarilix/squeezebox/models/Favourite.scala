package uk.co.quarilix.squeezebox.models

/**
 * A class used to transfer favourites information.
 * @param id The squeezebox invariant id.
 * @param name The favourite name.
 */
case class Favourite(id: String, name: String)
