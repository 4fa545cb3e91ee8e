/*
 * Records a player's id, name and connected flag as an immutable case-class value.
 */
package uk.co.quarilix.squeezebox.models

case class Player(playerId: String, name: String, connected: Boolean)
