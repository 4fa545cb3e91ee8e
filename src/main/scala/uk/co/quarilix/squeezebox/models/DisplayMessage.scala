/*
 * Carries a message id, top and bottom text lines, and a finite duration.
 */
package uk.co.quarilix.squeezebox.models

import scala.concurrent.duration.FiniteDuration

case class DisplayMessage(id: String, topLine: String, bottomLine: String, duration: FiniteDuration)
