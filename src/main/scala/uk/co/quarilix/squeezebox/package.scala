/*
 * Defines SqueezeboxProgram as a Free monad over the SqueezeboxProgramA operations.
 */
package uk.co.quarilix

import cats.free.Free

package object squeezebox {

  type SqueezeboxProgram[A] = Free[SqueezeboxProgramA, A]
}
