/*
 * An exception that pairs a failure cause with a Future of Squeezebox requests.
 */
package uk.co.quarilix.squeezebox

import scala.concurrent.Future

class SqueezeboxException(val eventualExpectedRequests: Future[Seq[SqueezeboxRequest]], val cause: Throwable) extends Exception(cause) {

}
