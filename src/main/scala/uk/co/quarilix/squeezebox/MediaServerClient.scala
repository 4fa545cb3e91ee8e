/*
 * Runs a SqueezeboxProgram and returns its result of type A in a Future.
 */
package uk.co.quarilix.squeezebox

import scala.concurrent.Future

trait MediaServerClient {
  def execute[A](program: SqueezeboxProgram[A]): Future[A]
}
