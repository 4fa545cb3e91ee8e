/*
 * Pairs a player id string with a favourite id string as one immutable value.
 */
package uk.co.quarilix.squeezebox.models

case class PlayFavourite(playerId: String, favouriteId: String)
